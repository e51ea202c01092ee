/*
 * Immutable id-and-name pair that can travel in intents and bundles as a Parcelable; writeToParcel
 * and the private parcel constructor use the same field order, the int id first and then the name.
 */
package gr.brimeza.databases.flavours.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A diet a profile follows: its id and name.
 */
public class DietSummary implements Parcelable {
    private int id;
    private String name;


    /**
     * Built from the diet_id and diet_name of each profile entry by FollowedDietsTask in
     * RateRestaurantActivity.
     */
    public DietSummary(int id, String name) {
        this.id = id;
        this.name = name;
    }


    public int getId() {
        return id;
    }


    public String getName() {
        return name;
    }


    // Parcelable implementation
    public static final Parcelable.Creator<DietSummary> CREATOR = new Parcelable.Creator<DietSummary>() {
        @Override
        public DietSummary createFromParcel(Parcel in) {
            return new DietSummary(in);
        }

        @Override
        public DietSummary[] newArray(int size) {
            return new DietSummary[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the private constructor, or the id and name come
        // back misread.
        dest.writeInt(id);
        dest.writeString(name);
    }


    private DietSummary(Parcel in) {
        id = in.readInt();
        name = in.readString();
    }
}
