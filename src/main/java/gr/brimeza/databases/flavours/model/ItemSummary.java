/*
 * Summarizes a food or drink item by name, id, type and accepted flag, and carries it between
 * Android components as a Parcelable. writeToParcel and the private Parcel constructor share one
 * field order: id, name, type id, accepted byte. The type crosses the parcel as its int id and is
 * rebuilt through ItemType.getEnumTypeFromId. The accepted flag is the only field that can change
 * after construction, via setAccepted.
 */
package gr.brimeza.databases.flavours.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

public class ItemSummary implements Parcelable {
    private String itemName;
    private int id;
    private ItemType type;
    private boolean isAccepted;


    public ItemSummary(String itemName, int id, ItemType type, boolean isAccepted) {
        this.itemName = itemName;
        this.id = id;
        this.type = type;
        this.isAccepted = isAccepted;
    }


    public String getItemName() {
        return itemName;
    }


    public int getId() {
        return id;
    }


    public ItemType getType() {
        return type;
    }


    public boolean isAccepted() {
        return isAccepted;
    }


    /**
     * The only setter, so acceptance is the sole state that can change on an existing summary.
     */
    public void setAccepted(boolean isAccepted) {
        this.isAccepted = isAccepted;
    }


    public enum ItemType {
        FOOD(0),
        DRINK(1),
        /**
         * The id -1 stands for any id that is neither food nor drink.
         */
        UNSUPPORTED(-1);


        private int id;


        ItemType(int id) {
            this.id = id;
        }


        public int getId() {
            return id;
        }


        /**
         * Unknown ids give UNSUPPORTED, so an unexpected id read from a parcel still produces a
         * non-null type; e.g. 1 gives DRINK, 3 gives UNSUPPORTED.
         */
        public static ItemType getEnumTypeFromId(int id) {
            switch (id) {
                case 0:
                    return FOOD;
                case 1:
                    return DRINK;
                default:
                    return UNSUPPORTED;
            }
        }


        /**
         * Returns a capitalized label for ids 0 and 1 and null for every other id.
         */
        @Nullable
        public static String getWorkingTypeFromId(int id) {
            switch (id) {
                case 0:
                    return "Food";
                case 1:
                    return "Drink";
                default:
                    return null;
            }
        }
    }



    // Parcelable implementation
    public static final Parcelable.Creator<ItemSummary> CREATOR = new Parcelable.Creator<ItemSummary>() {
        @Override
        public ItemSummary createFromParcel(Parcel in) {
            return new ItemSummary(in);
        }

        @Override
        public ItemSummary[] newArray(int size) {
            return new ItemSummary[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the reads in the Parcel constructor: id, name, type id, accepted
        // flag.
        dest.writeInt(id);
        dest.writeString(itemName);
        // The enum goes over as its int id, e.g. DRINK as 1, and is turned back into an enum on
        // read.
        dest.writeInt(type.getId());
        // The boolean is written as one byte, 1 for true and 0 for false.
        dest.writeByte(isAccepted ? (byte) 1 : 0);
    }



    private ItemSummary(Parcel in) {
        id = in.readInt();
        itemName = in.readString();
        // Converts the stored id back to an enum, e.g. 0 gives FOOD.
        type = ItemType.getEnumTypeFromId(in.readInt());
        // Any nonzero byte reads back as accepted.
        isAccepted = in.readByte() != 0;
    }
}
