/*
 * Extends Restaurant with an overall average rating and a list of per-diet averages, and is
 * Parcelable. writeToParcel writes the Restaurant fields through super, then the average, then the
 * list. The private Parcel constructor reads them back in that order. The list holds
 * DietRatingPair parcelables, so reading it needs DietRatingPair's class loader.
 */
package gr.brimeza.databases.flavours.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class RestaurantUserView extends Restaurant {
    private double averageRating;
    private ArrayList<DietRatingPair> averageRatingPerDiet;


    public RestaurantUserView(int id, String name, String type, double longitude, double latitude, String openingTime,
                              String closingTime, boolean isAccepted, double averageRating, ArrayList<DietRatingPair> averageRatingPerDiet) {
        super(id, name, type, longitude, latitude, openingTime, closingTime, isAccepted);
        this.averageRating = averageRating;
        this.averageRatingPerDiet = averageRatingPerDiet;
    }


    public double getAverageRating() {
        return averageRating;
    }


    /**
     * Returns the stored list itself, so changes made by a caller show up in this object.
     */
    public ArrayList<DietRatingPair> getAverageRatingPerDiet() {
        return averageRatingPerDiet;
    }


    // Parcelable implementation
    public static final Parcelable.Creator<RestaurantUserView> CREATOR = new Parcelable.Creator<RestaurantUserView>() {
        @Override
        public RestaurantUserView createFromParcel(Parcel in) {
            return new RestaurantUserView(in);
        }

        @Override
        public RestaurantUserView[] newArray(int size) {
            return new RestaurantUserView[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass fields go first because the Parcel constructor reads them first through
        // super(in).
        super.writeToParcel(dest, flags);
        dest.writeDouble(averageRating);
        // writeList writes each DietRatingPair element through its own Parcelable writeToParcel.
        dest.writeList(averageRatingPerDiet);
    }



    private RestaurantUserView(Parcel in) {
        super(in);
        averageRating = in.readDouble();
        // The class loader lets the parcel find DietRatingPair's CREATOR to rebuild each list
        // entry.
        averageRatingPerDiet = in.readArrayList(DietRatingPair.class.getClassLoader());
    }
}
