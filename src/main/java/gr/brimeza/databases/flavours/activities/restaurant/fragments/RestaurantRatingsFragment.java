/*
 * Lists a restaurant's ratings and opens the rating user's profile when the adapter reports a tap.
 * newInstance stores the ratings in the arguments, onCreate reads them, and onCreateView hands
 * them to a RestaurantRatingsAdapter with this fragment as its listener. The list is vertical,
 * with dividers between rows. onProfileRestaurantRatingsAdapterInteraction starts ProfileActivity
 * with the user's id and name as extras.
 */
package gr.brimeza.databases.flavours.activities.restaurant.fragments;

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
import gr.brimeza.databases.flavours.model.RestaurantRating;
import gr.brimeza.databases.flavours.utils.RestaurantRatingsAdapter;

import java.util.ArrayList;

/**
 * This extends plain Fragment, unlike the sibling fragments here that extend BaseFragment, so it
 * takes no host interaction listener.
 */
public class RestaurantRatingsFragment extends Fragment implements RestaurantRatingsAdapter.ProfileRestaurantRatingsAdapterInteractionListener {

    private static final String RESTAURANT_RATINGS = "RESTAURANT_RATINGS";

    private ArrayList<RestaurantRating> ratings;

    public static RestaurantRatingsFragment newInstance(ArrayList<RestaurantRating> ratings) {
        RestaurantRatingsFragment fragment = new RestaurantRatingsFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(RESTAURANT_RATINGS, ratings);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This needs the arguments set by newInstance; without them getArguments returns null and
        // this line throws.
        ratings = getArguments().getParcelableArrayList(RESTAURANT_RATINGS);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.reusable_recycler_list, container, false);

        Context context = getContext();
        RestaurantRatingsAdapter adapter = new RestaurantRatingsAdapter(context, ratings, this);

        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_list);
        recyclerView.setAdapter(adapter);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        // The divider follows the layout manager's orientation, which is vertical by default, so
        // the lines fall between rows.
        DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation());
        recyclerView.addItemDecoration(itemDecoration);

        return rootView;
    }

    @Override
    public void onProfileRestaurantRatingsAdapterInteraction(int userId, String userName) {
        // The extras travel under literal keys, so whatever reads them in ProfileActivity must use
        // the same strings.
        Intent intent = new Intent(getActivity(), ProfileActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("BUNDLE_USER_ID", userId);
        bundle.putString("BUNDLE_USER_NAME", userName);
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
