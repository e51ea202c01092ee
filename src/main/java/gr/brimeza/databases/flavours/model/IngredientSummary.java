/*
 * A single name wrapped as a Parcelable, so that Profile can parcel its prohibited ingredients
 * with writeTypedList and IngredientSummary.CREATOR.
 */
package gr.brimeza.databases.flavours.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An ingredient a profile prohibits, by name.
 */
public class IngredientSummary implements Parcelable {
    private String name;


    public IngredientSummary(String name) {
        this.name = name;
    }


    public String getName() {
        return name;
    }


    // Parcelable implementation
    public static final Parcelable.Creator<IngredientSummary> CREATOR = new Parcelable.Creator<IngredientSummary>() {
        @Override
        public IngredientSummary createFromParcel(Parcel in) {
            return new IngredientSummary(in);
        }

        @Override
        public IngredientSummary[] newArray(int size) {
            return new IngredientSummary[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The name is the only field, so one string is written and the private constructor reads
        // one back.
        dest.writeString(name);
    }


    private IngredientSummary(Parcel in) {
        name = in.readString();
    }
}
