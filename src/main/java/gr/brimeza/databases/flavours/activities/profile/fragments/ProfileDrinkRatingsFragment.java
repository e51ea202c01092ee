/*
 * Shows a profile's drink ratings as a vertical list with a divider between rows. newInstance
 * packs the ratings into the fragment's argument Bundle, and onCreate reads them back into
 * drinkRatings. onCreateView then binds that list, through an ItemRatingsAdapter, to the recycler
 * view of the shared list layout.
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

public class ProfileDrinkRatingsFragment extends Fragment {

    /**
     * Bundle key that newInstance writes under and onCreate reads from, so both sides must use the
     * same key.
     */
    private static final String PROFILE_DRINK_RATINGS = "PROFILE_DRINK_RATINGS";

    private ArrayList<ItemRating> drinkRatings;

    /**
     * Left empty because the platform recreates fragments through the no-argument constructor and
     * restores the arguments Bundle, which is where the ratings live.
     */
    public ProfileDrinkRatingsFragment() {
    }

    public static ProfileDrinkRatingsFragment newInstance(ArrayList<ItemRating> drinkRatings) {
        ProfileDrinkRatingsFragment fragment = new ProfileDrinkRatingsFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(PROFILE_DRINK_RATINGS, drinkRatings);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires creation through newInstance: with no arguments set, getArguments() returns
        // null and this line throws.
        drinkRatings = getArguments().getParcelableArrayList(PROFILE_DRINK_RATINGS);
    }

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate recycler view layout
        View fragmentLayout = inflater.inflate(R.layout.reusable_recycler_list, container, false);
        Context context = getContext();

        // Initialize recycler adapter
        ItemRatingsAdapter adapter = new ItemRatingsAdapter(context, drinkRatings, null);

        // Initialize recycler view
        RecyclerView recyclerView = fragmentLayout.findViewById(R.id.recycler_list);
        // The adapter wraps the list read in onCreate and receives null as its third argument.
        recyclerView.setAdapter(adapter);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        // Uses the layout manager's orientation, which is vertical by default, so the lines fall
        // between rows.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                linearLayoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);

        return fragmentLayout;
    }
}
