/*
 * Holds a drink and the name of its serving restaurant, and can be carried in intents as a
 * Parcelable. writeToParcel writes id, name, restaurant name, description, the alcohol flag as a
 * byte and the rating, and the private constructor reads them back in the same order.
 */
package gr.brimeza.databases.flavours.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A drink with its serving restaurant, as the drink page shows it. A rating of -1 means none yet.
 */
public class Drink implements Parcelable {
    /**
     * The id and name are parcelled but have no getters in this class.
     */
    private int id;
    private String name;
    private String restaurantName;
    private String description;
    /**
     * Read through hasAlcohol(); the parcel stores it as 1 or 0.
     */
    private boolean hasAlcohol;
    private double rating;


    public Drink(int id, String name, String restaurantName, String description, boolean hasAlcohol, double rating) {
        this.id = id;
        this.name = name;
        this.restaurantName = restaurantName;
        this.description = description;
        this.hasAlcohol = hasAlcohol;
        this.rating = rating;
    }


    public String getRestaurantName() {
        return restaurantName;
    }


    public String getDescription() {
        return description;
    }


    public boolean hasAlcohol() {
        return hasAlcohol;
    }


    public double getRating() {
        return rating;
    }


    // Parcelable implementation
    public static final Parcelable.Creator<Drink> CREATOR = new Parcelable.Creator<Drink>() {
        @Override
        public Drink createFromParcel(Parcel in) {
            return new Drink(in);
        }

        @Override
        public Drink[] newArray(int size) {
            return new Drink[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any added field must be written and read at the same position here and in the private
        // constructor.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(restaurantName);
        dest.writeString(description);
        // true is written as 1 and false as 0; on reading, any nonzero byte counts as true.
        dest.writeByte(hasAlcohol ? (byte) 1 : 0);
        dest.writeDouble(rating);
    }


    private Drink(Parcel in) {
        id = in.readInt();
        name = in.readString();
        restaurantName = in.readString();
        description = in.readString();
        hasAlcohol = in.readByte() != 0;
        rating = in.readDouble();
    }
}
