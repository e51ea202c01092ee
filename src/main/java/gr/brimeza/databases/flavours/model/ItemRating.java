/*
 * Extends Rating with a portion size, and its nested PortionSize enum converts between the stored
 * int ids, case-insensitive text and capitalized display labels, falling back to UNSUPPORTED or
 * null for anything unrecognized.
 */
package gr.brimeza.databases.flavours.model;

import androidx.annotation.Nullable;

public class ItemRating extends Rating {
    private PortionSize portionSize;


    public ItemRating(int grade, int userID, String username, String text, String date, PortionSize portionSize) {
        super(grade, userID, username, text, date);
        this.portionSize = portionSize;
    }


    public PortionSize getPortionSize() {
        return portionSize;
    }


    public enum PortionSize {
        SMALL(0),
        MEDIUM(1),
        BIG(2),
        /**
         * The id -1 marks a value that matched none of the known sizes.
         */
        UNSUPPORTED(-1);


        private int id;


        PortionSize(int id) {
            this.id = id;
        }


        public int getId() {
            return id;
        }


        /**
         * Any id outside 0–2 maps to UNSUPPORTED rather than null, e.g. 5 gives UNSUPPORTED.
         */
        public static PortionSize getEnumTypeFromId(int id) {
            switch (id) {
                case 0:
                    return SMALL;
                case 1:
                    return MEDIUM;
                case 2:
                    return BIG;
                default:
                    return UNSUPPORTED;
            }
        }


        /**
         * Lowercases before matching, so "Big" or "BIG" both give BIG, and other text gives
         * UNSUPPORTED; a null argument throws NullPointerException at toLowerCase.
         */
        public static PortionSize getEnumTypeFromString(String type) {
            switch (type.toLowerCase()) {
                case "small":
                    return SMALL;
                case "medium":
                    return MEDIUM;
                case "big":
                    return BIG;
                default:
                    return UNSUPPORTED;
            }
        }



        /**
         * Unlike getEnumTypeFromId, an unknown id yields null here, e.g. 1 gives "Medium" but -1
         * gives null.
         */
        @Nullable
        public static String getWorkingTypeFromId(int id) {
            switch (id) {
                case 0:
                    return "Small";
                case 1:
                    return "Medium";
                case 2:
                    return "Big";
                default:
                    return null;
            }
        }
    }
}
