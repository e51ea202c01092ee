/*
 * Shows a drink's restaurant, alcohol flag, average rating and description from the Drink given to
 * newInstance. newInstance stores the drink in the fragment arguments, and onCreate reads it back
 * into a field. onCreateView fills the text views from that field and hides the rating and
 * description when they have no value.
 */
package gr.brimeza.databases.flavours.activities.drink.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import gr.brimeza.databases.flavours.R;
import gr.brimeza.databases.flavours.model.Drink;

public class DrinkInfoFragment extends Fragment {

    private Drink drink;

    private static final String DRINK_INFO = "DRINK_INFO";

    public static DrinkInfoFragment newInstance(Drink drink) {
        DrinkInfoFragment fragment = new DrinkInfoFragment();
        Bundle args = new Bundle();
        // Kept in the arguments rather than only in a field, so the system can recreate the
        // fragment with the same drink.
        args.putParcelable(DRINK_INFO, drink);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        drink = getArguments().getParcelable(DRINK_INFO);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_drink_info, container, false);

        TextView drinkServingRestaurant = mView.findViewById(R.id.drink_serving_restaurant);
        drinkServingRestaurant.setText(getString(R.string.drink_serving_restaurant_placeholder, drink.getRestaurantName()));

        TextView drinkContainsAlcohol = mView.findViewById(R.id.drink_contains_alcohol);
        drinkContainsAlcohol.setText(getString(R.string.drink_has_alcohol_placeholder, drink.hasAlcohol() ? "YES" : "NO"));

        TextView drinkRating = mView.findViewById(R.id.drink_rating);
        // -1 is the value DrinkActivity stores when the server's average rating is null, and in
        // that case the rating line is hidden.
        if (drink.getRating() != -1) {
            drinkRating.setText(getString(R.string.drink_rating_placeholder, drink.getRating()));
        } else {
            drinkRating.setVisibility(View.GONE);
        }

        TextView drinkDesc = mView.findViewById(R.id.drink_description);

        // A JSON null read with getString arrives as the text "null", which is treated here as no
        // description.
        if (!drink.getDescription().equals("null")) {
            drinkDesc.setText(drink.getDescription());
        } else {
            drinkDesc.setVisibility(View.GONE);
        }

        return mView;
    }
}
