/*
 * Shared grade, user id, username, text and date for the rating subclasses. The protected parcel
 * constructor reads the five fields in the order writeToParcel writes them. The class declares no
 * CREATOR, so each subclass must provide its own.
 */
package gr.brimeza.databases.flavours.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of ItemRating and RestaurantRating: the grade, who gave it, the text and the date. The
 * subclasses write these fields first and read them back through Rating(Parcel).
 */
public abstract class Rating implements Parcelable {
    private int grade;
    private int userID;
    private String username;
    private String text;
    private String date;


    /**
     * The date is kept as the string given; it is not parsed.
     */
    public Rating(int grade, int userID, String username, String text, String date) {
        this.grade = grade;
        this.userID = userID;
        this.username = username;
        this.text = text;
        this.date = date;
    }


    /**
     * Reads grade, user id, username, text and date, in the same order that writeToParcel writes
     * them.
     */
    protected Rating(Parcel in) {
        grade = in.readInt();
        userID = in.readInt();
        username = in.readString();
        text = in.readString();
        date = in.readString();
    }


    public int getGrade() {
        return grade;
    }


    public int getUserID() {
        return userID;
    }


    public String getUsername() {
        return username;
    }


    public String getText() {
        return text;
    }


    public String getDate() {
        return date;
    }


    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Writes only the base fields; any subclass fields must come after these, in the order the
     * subclass reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(grade);
        dest.writeInt(userID);
        dest.writeString(username);
        dest.writeString(text);
        dest.writeString(date);
    }
}
