/*
 * Holds one diet name paired with a rating value and lets Android pass the pair between components
 * through a Parcel. writeToParcel writes the name and then the rating, and the private Parcel
 * constructor reads them back in that same order, so the two must change together.
 */
package gr.brimeza.databases.flavours.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DietRatingPair implements Parcelable {
    private String dietName;
    private double rating;


    public DietRatingPair(String dietName, double rating) {
        this.dietName = dietName;
        this.rating = rating;
    }


    public String getDietName() {
        return dietName;
    }


    public double getRating() {
        return rating;
    }


    // Parcelable implementation
    public static final Parcelable.Creator<DietRatingPair> CREATOR = new Parcelable.Creator<DietRatingPair>() {
        @Override
        public DietRatingPair createFromParcel(Parcel in) {
            // Delegates to the private Parcel constructor, which reads the fields in write order.
            return new DietRatingPair(in);
        }

        @Override
        public DietRatingPair[] newArray(int size) {
            return new DietRatingPair[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(dietName);
        dest.writeDouble(rating);
    }



    /**
     * Reads string then double, mirroring writeToParcel; swapping the reads would misread the
     * parcel's bytes.
     */
    private DietRatingPair(Parcel in) {
        dietName = in.readString();
        rating = in.readDouble();
    }

}
