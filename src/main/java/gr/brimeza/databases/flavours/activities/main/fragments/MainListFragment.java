/*
 * Shows the Restaurant list passed to newInstance as a RecyclerView with one row per restaurant
 * name. The list is stored in the fragment arguments and read back in onCreate, and both the
 * adapter and the click handler read that same field. Tapping a row starts RestaurantActivity with
 * the restaurant under that row as an extra.
 */
package gr.brimeza.databases.flavours.activities.main.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gr.brimeza.databases.flavours.R;
import gr.brimeza.databases.flavours.activities.restaurant.RestaurantActivity;
import gr.brimeza.databases.flavours.model.Restaurant;

import java.util.ArrayList;

/**
 * Lists the restaurants it was given, by name; a tap opens that restaurant's page.
 */
public class MainListFragment extends Fragment {

    /**
     * The same key is used to put the list in newInstance and to get it in onCreate.
     */
    private static final String RESTAURANTS_TAG = "RESTAURANTS_TAG";

    /**
     * Set in onCreate; the inner adapter reads it for both row count and click targets.
     */
    private ArrayList<Restaurant> restaurants;

    /**
     * As in MainMapFragment, the list travels in the arguments so a re-created fragment keeps it.
     */
    public static MainListFragment newInstance(ArrayList<Restaurant> restaurants) {
        // Callers should create the fragment here, because onCreate needs the arguments this
        // method sets.
        MainListFragment mainListFragment = new MainListFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(RESTAURANTS_TAG, restaurants);
        mainListFragment.setArguments(args);
        return mainListFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null for a fragment built with the constructor and no setArguments,
        // and this line then throws.
        restaurants = getArguments().getParcelableArrayList(RESTAURANTS_TAG);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.reusable_recycler_list, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // A new adapter is made each time the view is created; it reads the outer restaurants
        // field, so it holds no copy of the list.
        recyclerView.setAdapter(new RestaurantsAdapter());
        return rootView;
    }

    private class RestaurantsAdapter extends RecyclerView.Adapter<RestaurantViewHolder> {

        @NonNull
        @Override
        public RestaurantViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RestaurantViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.restaurant_item_row, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final RestaurantViewHolder holder, int position) {
            holder.name.setText(restaurants.get(position).getName());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(view.getContext(), RestaurantActivity.class);
                    // The position is read at tap time, so the restaurant sent is the one under
                    // the row now, not the one at bind time.
                    intent.putExtra(RestaurantActivity.BUNDLE_ARG_RESTAURANT, restaurants.get(holder.getAdapterPosition()));
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return restaurants.size();
        }
    }

    /**
     * Caches the name view for binding.
     */
    private static class RestaurantViewHolder extends RecyclerView.ViewHolder {
        TextView name;

        RestaurantViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.restaurant_item_row_item);
        }
    }
}
