/*
 * Shows a profile's food ratings as a divided vertical list. The ratings travel from newInstance
 * to onCreate inside the argument Bundle and land in foodRatings. onCreateView then hands that
 * list to an ItemRatingsAdapter attached to the recycler view of the shared list layout.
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
import gr.brimeza.databases.flavours.model.ItemRating;
import gr.brimeza.databases.flavours.utils.ItemRatingsAdapter;

import java.util.ArrayList;

public class ProfileFoodRatingsFragment extends Fragment {

    /**
     * Shared key for writing the ratings in newInstance and reading them in onCreate.
     */
    private static final String PROFILE_FOOD_RATINGS = "PROFILE_FOOD_RATINGS";

    private ArrayList<ItemRating> foodRatings;

    /**
     * Must stay public and argument-free because the platform recreates the fragment this way and
     * then restores its arguments Bundle.
     */
    public ProfileFoodRatingsFragment() {
    }

    public static ProfileFoodRatingsFragment newInstance(ArrayList<ItemRating> foodRatings) {
        ProfileFoodRatingsFragment fragment = new ProfileFoodRatingsFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(PROFILE_FOOD_RATINGS, foodRatings);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Throws if the fragment was created without newInstance, since getArguments() is then
        // null.
        foodRatings = getArguments().getParcelableArrayList(PROFILE_FOOD_RATINGS);
    }

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate recycler view layout
        View fragmentLayout = inflater.inflate(R.layout.reusable_recycler_list, container, false);
        Context context = getContext();

        // Initialize recycler adapter
        ItemRatingsAdapter adapter = new ItemRatingsAdapter(context, foodRatings, null);

        // Initialize recycler view
        RecyclerView recyclerView = fragmentLayout.findViewById(R.id.recycler_list);
        // The adapter gets the same list instance read in onCreate, with null as its third
        // argument.
        recyclerView.setAdapter(adapter);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        // Divider orientation follows the layout manager, which defaults to vertical, so one line
        // separates each pair of rows.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                linearLayoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);

        // Inflated with attachToRoot false, so the fragment manager attaches this view to the
        // container itself.
        return fragmentLayout;
    }
}
