/*
 * Holds a user's profile and can be carried in intents as a Parcelable. The scalar fields are
 * written first, in declaration order. The three lists follow, each written with writeTypedList
 * and read with createTypedArrayList using the CREATOR of its element type, so each element class
 * must parcel itself in a matching order.
 */
package gr.brimeza.databases.flavours.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A user's profile: age (-1 when unknown), number of reviews, email, and the restaurants owned, diets followed and ingredients prohibited.
 */
public class Profile implements Parcelable {
    /**
     * The id and username are parcelled but have no getters in this class.
     */
    private int id;
    private int age;
    private int reviewsNumber;
    private String username;
    private String email;
    private ArrayList<RestaurantSummary> restaurantsOwned;
    private ArrayList<DietSummary> dietsFollowed;
    private ArrayList<IngredientSummary> ingredientsProhibited;


    /**
     * The lists are stored as given, not copied, so later changes the caller makes to them show in
     * the profile.
     */
    public Profile(int id, int age, int reviewsNumber, String username, String email, ArrayList<RestaurantSummary> restaurantsOwned, ArrayList<DietSummary> dietsFollowed, ArrayList<IngredientSummary> ingredientsProhibited) {
        this.id = id;
        this.age = age;
        this.reviewsNumber = reviewsNumber;
        this.username = username;
        this.email = email;
        this.restaurantsOwned = restaurantsOwned;
        this.dietsFollowed = dietsFollowed;
        this.ingredientsProhibited = ingredientsProhibited;
    }


    public int getAge() {
        return age;
    }


    public int getReviewsNumber() {
        return reviewsNumber;
    }


    public String getEmail() {
        return email;
    }


    /**
     * Returns the stored list itself, so a caller that changes it also changes this profile.
     */
    public ArrayList<RestaurantSummary> getRestaurantsOwned() {
        return restaurantsOwned;
    }


    public ArrayList<DietSummary> getDietsFollowed() {
        return dietsFollowed;
    }


    public ArrayList<IngredientSummary> getIngredientsProhibited() {
        return ingredientsProhibited;
    }


    // Parcelable implementation
    public static final Parcelable.Creator<Profile> CREATOR = new Parcelable.Creator<Profile>() {
        @Override
        public Profile createFromParcel(Parcel in) {
            return new Profile(in);
        }

        @Override
        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(age);
        dest.writeInt(reviewsNumber);
        dest.writeString(username);
        dest.writeString(email);
        // The three lists must be written in the same order in which the private constructor reads
        // them back.
        dest.writeTypedList(restaurantsOwned);
        dest.writeTypedList(dietsFollowed);
        dest.writeTypedList(ingredientsProhibited);
    }


    /**
     * The reads mirror writeToParcel field for field.
     */
    private Profile(Parcel in) {
        id = in.readInt();
        age = in.readInt();
        reviewsNumber = in.readInt();
        username = in.readString();
        email = in.readString();
        // Each list needs the CREATOR of its own element type; a wrong CREATOR or order would
        // misread this list and every field after it.
        restaurantsOwned = in.createTypedArrayList(RestaurantSummary.CREATOR);
        dietsFollowed = in.createTypedArrayList(DietSummary.CREATOR);
        ingredientsProhibited = in.createTypedArrayList(IngredientSummary.CREATOR);
    }
}
