/*
 * Lists a drink's ingredients in a vertical RecyclerView with dividers between rows. newInstance
 * puts the list in the fragment arguments as Parcelables, and onCreate reads it back into a field.
 * onCreateView then binds that list to an IngredientItemAdapter.
 */
package gr.brimeza.databases.flavours.activities.drink.fragments;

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

public class DrinkIngredientsFragment extends Fragment {

    private ArrayList<Ingredient> ingredients;

    private static final String DRINK_INGREDIENTS = "DRINK_INGREDIENTS";

    public static DrinkIngredientsFragment newInstance(ArrayList<Ingredient> ingredients) {
        DrinkIngredientsFragment fragment = new DrinkIngredientsFragment();
        Bundle args = new Bundle();
        // Storing the list in the arguments lets it survive when the system recreates the
        // fragment.
        args.putParcelableArrayList(DRINK_INGREDIENTS, ingredients);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ingredients = getArguments().getParcelableArrayList(DRINK_INGREDIENTS);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.reusable_recycler_list, container, false);

        // The fragment's context is passed to the adapter, which uses it for the list rows.
        Context mContext = getContext();
        // create ingredient adapter
        IngredientItemAdapter adapter = new IngredientItemAdapter(mContext, ingredients);
        // setup the list, adapter and layout manager
        RecyclerView list = mView.findViewById(R.id.recycler_list);
        list.setAdapter(adapter);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        list.setLayoutManager(mLayoutManager);
        // The divider follows the layout manager's orientation, which is vertical by default.
        list.addItemDecoration(new DividerItemDecoration(list.getContext(), mLayoutManager.getOrientation()));

        return mView;
    }
}
