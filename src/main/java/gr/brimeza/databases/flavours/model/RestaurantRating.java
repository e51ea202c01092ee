/*
 * Extends Rating with an accessibility level and a diet name, and is Parcelable. writeToParcel
 * lets the superclass write the shared Rating fields first, then appends the accessibility id and
 * the diet. The private Parcel constructor calls super(in) before reading those two fields,
 * keeping reads in write order. The nested Accessibility enum converts between int ids,
 * case-insensitive text and capitalized labels, using UNSUPPORTED (id -1) or null for unrecognized
 * input.
 */
package gr.brimeza.databases.flavours.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

public class RestaurantRating extends Rating {
    private Accessibility accessibility;
    /**
     * A diet name held as plain text rather than an enum.
     */
    private String diet;


    public RestaurantRating(int grade, int userID, String username, String text, String date, Accessibility accessibility,
                            String diet) {
        super(grade, userID, username, text, date);
        this.accessibility = accessibility;
        this.diet = diet;
    }


    public Accessibility getAccessibility() {
        return accessibility;
    }


    public String getDiet() {
        return diet;
    }


    // Parcelable implementation
    public static final Parcelable.Creator<RestaurantRating> CREATOR = new Parcelable.Creator<RestaurantRating>() {
        @Override
        public RestaurantRating createFromParcel(Parcel in) {
            return new RestaurantRating(in);
        }

        @Override
        public RestaurantRating[] newArray(int size) {
            return new RestaurantRating[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass fields must go first because the Parcel constructor reads them first
        // through super(in).
        super.writeToParcel(dest, flags);
        // Stored as its int id, e.g. HARD as 2.
        dest.writeInt(accessibility.getId());
        dest.writeString(diet);
    }


    private RestaurantRating(Parcel in) {
        // Consumes the Rating fields so the next read starts at the accessibility id.
        super(in);
        // An id outside 0–2 comes back as UNSUPPORTED, e.g. 7 gives UNSUPPORTED.
        accessibility = Accessibility.getEnumTypeFromId(in.readInt());
        diet = in.readString();
    }


    public enum Accessibility {
        EASY(0),
        MODERATE(1),
        HARD(2),
        UNSUPPORTED(-1);


        private int id;


        Accessibility(int id) {
            this.id = id;
        }


        public int getId() {
            return id;
        }


        /**
         * Every id other than 0, 1 or 2 falls back to UNSUPPORTED instead of null.
         */
        public static Accessibility getEnumTypeFromId(int id) {
            switch (id) {
                case 0:
                    return EASY;
                case 1:
                    return MODERATE;
                case 2:
                    return HARD;
                default:
                    return UNSUPPORTED;
            }
        }



        /**
         * Lowercases before matching, so "Moderate" gives MODERATE and unmatched text gives
         * UNSUPPORTED; a null argument throws NullPointerException at toLowerCase.
         */
        public static Accessibility getEnumTypeFromString(String type) {
            switch (type.toLowerCase()) {
                case "easy":
                    return EASY;
                case "moderate":
                    return MODERATE;
                case "hard":
                    return HARD;
                default:
                    return UNSUPPORTED;
            }
        }



        /**
         * Unlike the enum lookups, an unknown id yields null, e.g. 0 gives "Easy" but -1 gives
         * null.
         */
        @Nullable
        public static String getWorkingTypeFromId(int id) {
            switch (id) {
                case 0:
                    return "Easy";
                case 1:
                    return "Moderate";
                case 2:
                    return "Hard";
                default:
                    return null;
            }
        }
    }
}
