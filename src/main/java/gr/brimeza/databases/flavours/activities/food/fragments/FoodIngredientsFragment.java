/*
 * Lists a food's ingredients in a vertical RecyclerView with dividers. newInstance stores the list
 * in the arguments bundle, onCreate reads it back, and onCreateView hands it to an
 * IngredientItemAdapter. It uses the same reusable_recycler_list layout as the ratings tab.
 */
package gr.brimeza.databases.flavours.activities.food.fragments;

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
import gr.brimeza.databases.flavours.model.Ingredient;
import gr.brimeza.databases.flavours.utils.IngredientItemAdapter;

import java.util.ArrayList;

public class FoodIngredientsFragment extends Fragment {

    private static final String FOOD_INGREDIENTS = "FOOD_INGREDIENTS";
    private ArrayList<Ingredient> ingredients;

    public FoodIngredientsFragment() {
    }

    public static FoodIngredientsFragment newInstance(ArrayList<Ingredient> ingredients) {
        FoodIngredientsFragment fragment = new FoodIngredientsFragment();
        Bundle args = new Bundle();
        // Ingredient must be Parcelable to go into the bundle.
        args.putParcelableArrayList(FOOD_INGREDIENTS, ingredients);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ingredients = getArguments().getParcelableArrayList(FOOD_INGREDIENTS);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reusable_recycler_list, container, false);
        Context context = getContext();
        // A new adapter is built each time the view is created, over the list read in onCreate.
        IngredientItemAdapter rAdapter = new IngredientItemAdapter(context, ingredients);

        // Init Recycler
        RecyclerView recyclerView = view.findViewById(R.id.recycler_list);
        recyclerView.setAdapter(rAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // The divider takes the layout manager's orientation (vertical by default), so the lines
        // fall between rows.
        recyclerView.addItemDecoration(
                new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));
        return view;
    }
}
