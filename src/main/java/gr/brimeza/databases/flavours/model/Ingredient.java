/*
 * An ingredient's name and alcohol flag, carried as a Parcelable with the name written first and
 * the flag as a byte.
 */
package gr.brimeza.databases.flavours.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An ingredient by name, and whether it contains alcohol.
 */
public class Ingredient implements Parcelable {
    /**
     * The name also serves as the ingredient's identity: IngredientsAdapter matches prohibited
     * marks by it.
     */
    private String name;
    private boolean hasAlcohol;


    public Ingredient(String name, boolean hasAlcohol) {
        this.name = name;
        this.hasAlcohol = hasAlcohol;
    }


    public String getName() {
        return name;
    }


    public boolean hasAlcohol() {
        return hasAlcohol;
    }


    /**
     * Only the alcohol flag can change after construction; the name is fixed.
     */
    public void setHasAlcohol(boolean hasAlcohol) {
        this.hasAlcohol = hasAlcohol;
    }


    // Parcelable implementation
    public static final Parcelable.Creator<Ingredient> CREATOR = new Parcelable.Creator<Ingredient>() {
        @Override
        public Ingredient createFromParcel(Parcel in) {
            return new Ingredient(in);
        }

        @Override
        public Ingredient[] newArray(int size) {
            return new Ingredient[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        // true is written as 1 and false as 0; any nonzero byte reads back as true.
        dest.writeByte(hasAlcohol ? (byte) 1 : 0);
    }


    private Ingredient(Parcel in) {
        name = in.readString();
        hasAlcohol = in.readByte() != 0;
    }
}
