/*
 * A restaurant's id and name, handed between screens as a Parcelable. writeToParcel writes the id
 * and then the name, and the private Parcel constructor reads them back in that order.
 */
package gr.brimeza.databases.flavours.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A restaurant a profile owns: its id and name.
 */
public class RestaurantSummary implements Parcelable {
    private int id;
    private String name;


    public RestaurantSummary(int id, String name) {
        this.id = id;
        this.name = name;
    }


    public String getName() {
        return name;
    }


    // Parcelable implementation
    public static final Parcelable.Creator<RestaurantSummary> CREATOR = new Parcelable.Creator<RestaurantSummary>() {
        @Override
        public RestaurantSummary createFromParcel(Parcel in) {
            return new RestaurantSummary(in);
        }

        @Override
        public RestaurantSummary[] newArray(int size) {
            return new RestaurantSummary[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The private constructor below reads the int first, so these two writes must stay in this
        // order.
        dest.writeInt(id);
        dest.writeString(name);
    }


    /**
     * Private, so parcels are read only through CREATOR.
     */
    private RestaurantSummary(Parcel in) {
        id = in.readInt();
        name = in.readString();
    }
}
