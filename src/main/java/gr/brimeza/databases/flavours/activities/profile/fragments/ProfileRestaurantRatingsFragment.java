/*
 * Shows a profile's restaurant ratings in a vertical list with dividers. newInstance stores the
 * ratings in the argument Bundle, and onCreate restores them into restaurantRatings. onCreateView
 * binds that list to the shared recycler layout through a RestaurantRatingsAdapter, following the
 * same steps as the drink and food rating fragments but with a different adapter type.
 */
package gr.brimeza.databases.flavours.activities.profile.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gr.brimeza.databases.flavours.R;
import gr.brimeza.databases.flavours.model.RestaurantRating;
import gr.brimeza.databases.flavours.utils.RestaurantRatingsAdapter;

import java.util.ArrayList;

public class ProfileRestaurantRatingsFragment extends Fragment {

    /**
     * Key used both to store the ratings in newInstance and to read them back in onCreate.
     */
    private static final String PROFILE_RESTAURANT_RATINGS = "PROFILE_RESTAURANT_RATINGS";

    private ArrayList<RestaurantRating> restaurantRatings;

    /**
     * Kept argument-free so the platform can recreate the fragment and restore its arguments
     * Bundle, which holds the ratings.
     */
    public ProfileRestaurantRatingsFragment() {
    }

    public static ProfileRestaurantRatingsFragment newInstance(ArrayList<RestaurantRating> restaurantRatings) {
        ProfileRestaurantRatingsFragment fragment = new ProfileRestaurantRatingsFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(PROFILE_RESTAURANT_RATINGS, restaurantRatings);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Throws when the fragment was created without newInstance, because getArguments() then
        // returns null.
        restaurantRatings = getArguments().getParcelableArrayList(PROFILE_RESTAURANT_RATINGS);
    }

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate recycler view layout
        View fragmentLayout = inflater.inflate(R.layout.reusable_recycler_list, container, false);
        Context context = getContext();

        // Initialize recycler adapter
        RestaurantRatingsAdapter adapter = new RestaurantRatingsAdapter(context, restaurantRatings, null);

        // Initialize recycler view
        RecyclerView recyclerView = fragmentLayout.findViewById(R.id.recycler_list);
        // The adapter is given the list read in onCreate, with null as its third argument.
        recyclerView.setAdapter(adapter);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        // The divider takes the layout manager's default vertical orientation, so lines separate
        // consecutive rows.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                linearLayoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);

        // Inflated with attachToRoot false, leaving attachment to the container to the fragment
        // manager.
        return fragmentLayout;
    }
}
