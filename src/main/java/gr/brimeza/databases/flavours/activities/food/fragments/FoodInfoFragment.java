/*
 * Shows a food's restaurant, calories, average rating and description. It hides each optional
 * field that holds the marker FoodTask sets when the server sent no value. newInstance stores the
 * Food in the arguments bundle, onCreate reads it back, and onCreateView fills the views from it.
 */
package gr.brimeza.databases.flavours.activities.food.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import gr.brimeza.databases.flavours.R;
import gr.brimeza.databases.flavours.model.Food;

public class FoodInfoFragment extends Fragment {

    private static final String FOOD_INFO = "FOOD_INFO";
    private Food food;

    public FoodInfoFragment() {
    }

    /**
     * Passing the Food through arguments instead of a constructor lets the system rebuild the
     * fragment with the same food.
     */
    public static FoodInfoFragment newInstance(Food food) {
        FoodInfoFragment fragment = new FoodInfoFragment();
        Bundle args = new Bundle();
        args.putParcelable(FOOD_INFO, food);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FoodActivity creates this fragment only after a successful load, so food is set by the
        // time onCreateView uses it.
        food = getArguments().getParcelable(FOOD_INFO);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_food_info, container, false);

        TextView serving_restaurant = view.findViewById(R.id.food_serving_restaurant);
        serving_restaurant.setText(getString(R.string.food_serving_restaurant_placeholder, food.getRestaurantName()));

        TextView calories = view.findViewById(R.id.food_calories);
        // -1 is what FoodTask stores when calories arrived as JSON null.
        if (food.getCalories() != -1) {
            calories.setText(getString(R.string.food_calories_placeholder, food.getCalories()));
        } else {
            calories.setVisibility(View.GONE);
        }

        TextView rating = view.findViewById(R.id.food_rating);
        // -1 means the average was JSON null; the exact comparison is reliable because -1 is
        // stored exactly, never computed.
        if (food.getRating() != -1) {
            rating.setText(getString(R.string.food_rating_placeholder, food.getRating()));
        } else {
            rating.setVisibility(View.GONE);
        }

        TextView description = view.findViewById(R.id.food_description);
        // The description is compared with the literal text "null" because org.json's getString
        // turns a JSON null into that text.
        if (!(food.getDescription()).equals("null")) {
            description.setText(food.getDescription());
        } else {
            description.setVisibility(View.GONE);
        }

        return view;
    }
}
