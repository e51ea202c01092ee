/*
 * Holds a food and the name of its serving restaurant, and can be carried in intents as a
 * Parcelable. writeToParcel writes id, name, restaurant name, description, calories as an int and
 * rating as a double, and the private constructor reads them back in the same order.
 */
package gr.brimeza.databases.flavours.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A food with its serving restaurant, as the food page shows it. -1 calories or rating means unknown.
 */
public class Food implements Parcelable {
    /**
     * The id and name are parcelled but have no getters in this class.
     */
    private int id;
    private String name;
    private String restaurantName;
    private String description;
    private int calories;
    private double rating;


    public Food(int id, String name, String restaurantName, String description, int calories, double rating) {
        this.id = id;
        this.name = name;
        this.restaurantName = restaurantName;
        this.description = description;
        this.calories = calories;
        this.rating = rating;
    }


    public String getRestaurantName() {
        return restaurantName;
    }


    public String getDescription() {
        return description;
    }


    public int getCalories() {
        return calories;
    }


    public double getRating() {
        return rating;
    }


    // Parcelable implementation
    public static final Parcelable.Creator<Food> CREATOR = new Parcelable.Creator<Food>() {
        @Override
        public Food createFromParcel(Parcel in) {
            return new Food(in);
        }

        @Override
        public Food[] newArray(int size) {
            return new Food[size];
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
        dest.writeInt(calories);
        dest.writeDouble(rating);
    }


    /**
     * The reads mirror writeToParcel one for one; swapping the int and double reads would misread
     * both values.
     */
    private Food(Parcel in) {
        id = in.readInt();
        name = in.readString();
        restaurantName = in.readString();
        description = in.readString();
        calories = in.readInt();
        rating = in.readDouble();
    }
}
