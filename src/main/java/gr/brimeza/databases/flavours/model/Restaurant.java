/*
 * A restaurant record as the restaurant list gives it, handed between screens as a Parcelable. The
 * constructor and the getters expose the record. The nested enum maps positions of the
 * restaurant-type array to display labels. CREATOR rebuilds an instance through the protected
 * Parcel constructor, which reads the fields in the order writeToParcel wrote them.
 */
package gr.brimeza.databases.flavours.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A restaurant as the list returns it. The field order in writeToParcel must match the Parcel
 * constructor, which RestaurantUserView also reads through.
 */
public class Restaurant implements Parcelable {
    private int id;
    private String name;
    private String type;
    private double longitude;
    private double latitude;
    private String openingTime;
    private String closingTime;
    private boolean isAccepted;


    public Restaurant(int id, String name, String type, double longitude, double latitude, String openingTime,
                      String closingTime, boolean isAccepted) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.longitude = longitude;
        this.latitude = latitude;
        this.openingTime = openingTime;
        this.closingTime = closingTime;
        this.isAccepted = isAccepted;
    }


    public int getId() {
        return id;
    }


    public String getName() {
        return name;
    }


    public String getType() {
        return type;
    }


    public double getLongitude() {
        return longitude;
    }


    public double getLatitude() {
        return latitude;
    }


    public String getOpeningTime() {
        return openingTime;
    }


    public String getClosingTime() {
        return closingTime;
    }


    /**
     * The positions of R.array.restaurant_type, as the spinner and the filter dialog list them.
     */
    public enum RestaurantType {
        CAFETERIA, RESTAURANT, BAR, PUB, FAST_FOOD, ETHNIC;


        /**
         * Gives the type for a position of R.array.restaurant_type, or null for any other id.
         */
        public static String getWorkingTypeFromId(int id) {
            // The switch keys on the raw position, not on the constants' ordinal(), so reordering
            // the constants would not change what comes back; position 4 gives "Fast Food" with a
            // space, unlike the constant name FAST_FOOD.
            switch (id) {
                case 0:
                    return "Cafeteria";
                case 1:
                    return "Restaurant";
                case 2:
                    return "Bar";
                case 3:
                    return "Pub";
                case 4:
                    return "Fast Food";
                case 5:
                    return "Ethnic";
                default:
                    return null;
            }
        }
    }


    // Parcelable implementation
    public static final Parcelable.Creator<Restaurant> CREATOR = new Parcelable.Creator<Restaurant>() {
        @Override
        public Restaurant createFromParcel(Parcel in) {
            // Delegates to the protected Parcel constructor, so each parcel this creator reads
            // must have been written by writeToParcel.
            return new Restaurant(in);
        }

        @Override
        public Restaurant[] newArray(int size) {
            return new Restaurant[size];
        }
    };


    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel, so no content flags are reported.
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id goes first because the Parcel constructor reads an int before anything else;
        // changing this order misaligns every later read.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeDouble(longitude);
        dest.writeDouble(latitude);
        dest.writeString(openingTime);
        dest.writeString(closingTime);
        // The boolean travels as one byte, 1 for true and 0 for false; the constructor reads any
        // nonzero byte back as true.
        dest.writeByte(isAccepted ? (byte) 1 : 0);
    }


    /**
     * Protected rather than private, so a subclass can restore these fields from the same parcel
     * before reading its own.
     */
    protected Restaurant(Parcel in) {
        id = in.readInt();
        name = in.readString();
        type = in.readString();
        longitude = in.readDouble();
        latitude = in.readDouble();
        openingTime = in.readString();
        closingTime = in.readString();
        isAccepted = in.readByte() != 0;
    }
}
