/*
 * Lists the ratings of a food in a vertical RecyclerView and opens a rater's profile on request
 * from the adapter. newInstance stores the ratings in the arguments bundle, onCreate reads them
 * back, and onCreateView builds an ItemRatingsAdapter. The fragment passes itself to that adapter
 * as its listener. The adapter's callback lands in onProfileItemRatingsAdapterInteraction, which
 * starts ProfileActivity with the user's id and name.
 */
package gr.brimeza.databases.flavours.activities.food.fragments;

import android.content.Context;
import android.content.Intent;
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
import gr.brimeza.databases.flavours.activities.profile.ProfileActivity;
import gr.brimeza.databases.flavours.model.ItemRating;
import gr.brimeza.databases.flavours.utils.ItemRatingsAdapter;

import java.util.ArrayList;

public class FoodRatingsFragment extends Fragment implements ItemRatingsAdapter.ProfileItemRatingsAdapterInteractionListener {

    private static final String FOOD_RATINGS = "FOOD_RATINGS";
    private ArrayList<ItemRating> ratings;

    public FoodRatingsFragment() {
    }

    public static FoodRatingsFragment newInstance(ArrayList<ItemRating> ratings) {
        FoodRatingsFragment fragment = new FoodRatingsFragment();
        Bundle args = new Bundle();
        // ItemRating must be Parcelable to go into the bundle.
        args.putParcelableArrayList(FOOD_RATINGS, ratings);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ratings = getArguments().getParcelableArrayList(FOOD_RATINGS);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reusable_recycler_list, container, false);
        Context context = getContext();
        // Passing this fragment as the listener routes the adapter's profile callback to
        // onProfileItemRatingsAdapterInteraction below.
        ItemRatingsAdapter rAdapter = new ItemRatingsAdapter(context, ratings, this);

        // Init Recycler
        RecyclerView recyclerView = view.findViewById(R.id.recycler_list);
        recyclerView.setAdapter(rAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // The divider takes the layout manager's orientation, so the lines fall between rows.
        recyclerView.addItemDecoration(
                new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));
        return view;
    }

    /**
     * Builds the intent from the hosting activity, with the user id and name under the
     * BUNDLE_USER_ID and BUNDLE_USER_NAME keys.
     */
    @Override
    public void onProfileItemRatingsAdapterInteraction(int id, String name) {
        Intent intent = new Intent(FoodRatingsFragment.this.getActivity(), ProfileActivity.class);

        Bundle bundle = new Bundle();
        bundle.putInt("BUNDLE_USER_ID", id);
        bundle.putString("BUNDLE_USER_NAME", name);
        intent.putExtras(bundle);

        startActivity(intent);
    }
}
