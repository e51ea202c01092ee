/*
 * Renders a profile's details and lets the profile's owner drop followed diets and prohibited
 * ingredients. newInstance stores the Profile and an isMe flag in the argument Bundle, and
 * onCreate copies them into fields. onCreateView fills the layout from the profile, hiding the
 * email and age when they hold their missing-value markers, joining owned restaurant names into
 * one line and inflating one row per diet and per ingredient. Remove buttons are shown and wired
 * only when isMe is true, and each click starts a task through the application's shared client.
 */
package gr.brimeza.databases.flavours.activities.profile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;

import gr.brimeza.databases.flavours.R;
import gr.brimeza.databases.flavours.base.BaseApplication;
import gr.brimeza.databases.flavours.model.DietSummary;
import gr.brimeza.databases.flavours.model.IngredientSummary;
import gr.brimeza.databases.flavours.model.Profile;
import gr.brimeza.databases.flavours.utils.FollowDietStateTask;
import gr.brimeza.databases.flavours.utils.ProhibitIngredientStateTask;

public class ProfileInfoFragment extends Fragment {

    private static final String PROFILE_INFO = "PROFILE_INFO";
    private static final String PROFILE_IS_ME = "PROFILE_IS_ME";

    /**
     * Read from the arguments; the click handlers remove entries from its diet and ingredient
     * lists while the page is shown.
     */
    private Profile profileUserView;
    /**
     * True when the profile belongs to the viewing user; it decides whether the remove buttons
     * appear.
     */
    private boolean isMe = false;

    public ProfileInfoFragment() {
    }

    /**
     * Passing state through the Bundle rather than a constructor lets it survive the platform
     * recreating the fragment.
     */
    public static ProfileInfoFragment newInstance(Profile profile, boolean isMe) {
        ProfileInfoFragment fragment = new ProfileInfoFragment();
        Bundle args = new Bundle();
        args.putParcelable(PROFILE_INFO, profile);
        args.putBoolean(PROFILE_IS_ME, isMe);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires creation through newInstance; without arguments getArguments() is null and this
        // throws.
        profileUserView = getArguments().getParcelable(PROFILE_INFO);
        isMe = getArguments().getBoolean(PROFILE_IS_ME);
    }

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate profile info layout
        View fragmentLayout = inflater.inflate(R.layout.fragment_profile_info, container, false);

        // Set profile email
        TextView profileEmail = fragmentLayout.findViewById(R.id.profile_email);
        // An email equal to the literal string "null" counts as missing, and GONE hides the view
        // so it takes no space.
        if (!profileUserView.getEmail().equals("null")) {
            profileEmail.setText(getString(R.string.profile_email_placeholder, profileUserView.getEmail()));
        } else {
            profileEmail.setVisibility(View.GONE);
        }

        // Set profile age
        TextView profileAge = fragmentLayout.findViewById(R.id.profile_age);
        // An age of -1 counts as unknown, and the view is hidden the same way.
        if (profileUserView.getAge() != -1) {
            profileAge.setText(getString(R.string.profile_age_placeholder, profileUserView.getAge()));
        } else {
            profileAge.setVisibility(View.GONE);
        }

        //Set text for views regarding user reviews
        TextView profileReviewsCount = fragmentLayout.findViewById(R.id.profile_number_of_reviews);
        profileReviewsCount.setText(getString(R.string.profile_number_of_reviews_placeholder,
                profileUserView.getReviewsNumber()));

        //Set text for views regarding restaurants the user owns
        TextView profileRestOwned = fragmentLayout.findViewById(R.id.profile_owns_restaurant);
        // The view is made visible only when at least one restaurant is owned; otherwise it keeps
        // the visibility the layout gives it.
        if (!profileUserView.getRestaurantsOwned().isEmpty()) {
            StringBuilder restString = new StringBuilder();
            for (int i = 0; i < profileUserView.getRestaurantsOwned().size(); i++) {
                restString.append(profileUserView.getRestaurantsOwned().get(i).getName());
                // Skips the separator after the last name: for A, B, C, i=0 and i=1 append ", "
                // and i=2 does not, giving "A, B, C".
                if (i != profileUserView.getRestaurantsOwned().size() - 1) {
                    restString.append(", ");
                }
            }
            profileRestOwned.setText(getString(R.string.profile_owns_restaurant_placeholder, restString.toString()));
            profileRestOwned.setVisibility(View.VISIBLE);
        }

        // Set text for views regarding user diets
        if (!profileUserView.getDietsFollowed().isEmpty()) {
            // The title and the container are shown only when the profile follows at least one
            // diet.
            View profileDietsListTitle = fragmentLayout.findViewById(R.id.profile_diets_list_title);
            profileDietsListTitle.setVisibility(View.VISIBLE);
            LinearLayout profileDietslist = fragmentLayout.findViewById(R.id.profile_diets_list);
            profileDietslist.setVisibility(View.VISIBLE);
            for (DietSummary dietFollowed : profileUserView.getDietsFollowed()) {
                // Inflated with attachToRoot false and added at the end of the iteration, so each
                // row is attached once, in list order.
                View userDietRow = getLayoutInflater().inflate(R.layout.profile_diet_row, profileDietslist, false);

                TextView dietName = userDietRow.findViewById(R.id.profile_diet_name);
                dietName.setText(dietFollowed.getName());

                AppCompatImageButton dietRemoveButton = userDietRow.findViewById(R.id.profile_diet_remove);
                // On other users' profiles the button keeps its layout visibility and gets no
                // listener.
                if (isMe) {
                    dietRemoveButton.setVisibility(View.VISIBLE);
                    dietRemoveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            FollowDietStateTask followDietStateTask =
                                    new FollowDietStateTask(BaseApplication.getInstance().getClient());
                            // This task receives the diet's id, whereas the ingredient task below
                            // receives the ingredient's name.
                            followDietStateTask.execute(dietFollowed.getId());

                            // The row is removed right away, before the task finishes, and the
                            // diet leaves the profile's list so a rebuilt page doesn't show it.
                            profileDietslist.removeView(userDietRow);
                            profileUserView.getDietsFollowed().remove(dietFollowed);
                        }
                    });
                }

                profileDietslist.addView(userDietRow);
            }
        }

        // Mirrors the diet section for prohibited ingredients and shows it only if at least one
        // exists.
        if (!profileUserView.getIngredientsProhibited().isEmpty()) {
            View profileIngredientsListTitle = fragmentLayout.findViewById(R.id.profile_ingredients_list_title);
            profileIngredientsListTitle.setVisibility(View.VISIBLE);
            LinearLayout profileIngredientslist = fragmentLayout.findViewById(R.id.profile_ingredients_list);
            profileIngredientslist.setVisibility(View.VISIBLE);
            for (IngredientSummary ingredientProhibited : profileUserView.getIngredientsProhibited()) {
                View userIngredientRow = getLayoutInflater().inflate(R.layout.profile_ingredient_row, profileIngredientslist, false);

                TextView ingredientName = userIngredientRow.findViewById(R.id.profile_ingredient_name);
                ingredientName.setText(ingredientProhibited.getName());

                AppCompatImageButton ingredientProhibitButton = userIngredientRow.findViewById(R.id.profile_ingredient_remove);
                // Gated by isMe in the same way as the diet rows.
                if (isMe) {
                    ingredientProhibitButton.setVisibility(View.VISIBLE);
                    ingredientProhibitButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ProhibitIngredientStateTask prohibitIngredientStateTask =
                                    new ProhibitIngredientStateTask(BaseApplication.getInstance().getClient());
                            prohibitIngredientStateTask.execute(ingredientProhibited.getName());

                            // Removed from the view and the profile's list immediately, without
                            // waiting for the task.
                            profileIngredientslist.removeView(userIngredientRow);
                            profileUserView.getIngredientsProhibited().remove(ingredientProhibited);
                        }
                    });
                }

                profileIngredientslist.addView(userIngredientRow);
            }
        }

        // Returned unattached; the fragment manager adds it to the container.
        return fragmentLayout;
    }
}
