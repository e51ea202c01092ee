/*
 * Lists a drink's ratings and opens the rater's profile when the adapter reports an interaction
 * with one. Ratings go through newInstance into the fragment arguments, and onCreate reads them
 * back into a field. onCreateView binds them to an ItemRatingsAdapter with this fragment as its
 * listener. The listener callback starts ProfileActivity with the user's id and name.
 */
package gr.brimeza.databases.flavours.activities.drink.fragments;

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

public class DrinkRatingsFragment extends Fragment implements ItemRatingsAdapter.ProfileItemRatingsAdapterInteractionListener {

    private static final String DRINK_RATINGS = "DRINK_RATINGS";
    private ArrayList<ItemRating> ratings;

    public static DrinkRatingsFragment newInstance(ArrayList<ItemRating> ratings) {
        DrinkRatingsFragment fragment = new DrinkRatingsFragment();
        Bundle args = new Bundle();
        // Storing the list in the arguments lets it survive when the system recreates the
        // fragment.
        args.putParcelableArrayList(DRINK_RATINGS, ratings);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ratings = getArguments().getParcelableArrayList(DRINK_RATINGS);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.reusable_recycler_list, container, false);

        Context mContext = getContext();
        // create ratings adapter
        ItemRatingsAdapter adapter = new ItemRatingsAdapter(mContext, ratings, this);
        // setup the list, adapter and layout manager
        RecyclerView list = mView.findViewById(R.id.recycler_list);
        list.setAdapter(adapter);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        list.setLayoutManager(mLayoutManager);
        // A divider line is drawn between rating rows, in the layout manager's orientation.
        list.addItemDecoration(new DividerItemDecoration(list.getContext(), mLayoutManager.getOrientation()));

        return mView;
    }

    @Override
    public void onProfileItemRatingsAdapterInteraction(int userId, String userName) {
        // Builds the profile Intent from the rating's user id and name, under the BUNDLE_USER_ID
        // and BUNDLE_USER_NAME keys.
        Intent intent = new Intent(getActivity(), ProfileActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("BUNDLE_USER_ID", userId);
        bundle.putString("BUNDLE_USER_NAME", userName);
        intent.putExtras(bundle);
        startActivity(intent);
    }

}
