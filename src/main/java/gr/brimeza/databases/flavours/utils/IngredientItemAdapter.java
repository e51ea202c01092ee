/*
 * Shows a list of ingredients as plain one-line rows, one ingredient name per row. Each row is the
 * platform's single-TextView layout, and the holder keeps that text view for binding.
 */
package gr.brimeza.databases.flavours.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import gr.brimeza.databases.flavours.model.Ingredient;

import java.util.ArrayList;

/**
 * Lists a food's or a drink's ingredients by name.
 */
public class IngredientItemAdapter extends RecyclerView.Adapter<IngredientItemAdapter.IngredientViewHolder> {
    private final Context context;
    private final ArrayList<Ingredient> ingredients;

    public IngredientItemAdapter(@NonNull Context context, ArrayList<Ingredient> ingredients) {
        this.context = context;
        // The caller's list object is kept, not copied, so after the caller changes it the rows
        // follow once the adapter is notified.
        this.ingredients = ingredients;
    }

    @NonNull
    @Override
    public IngredientViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The platform's one-line layout holds one TextView with id text1, which the holder looks
        // up.
        View view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        return new IngredientViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull IngredientViewHolder holder, int position) {
        holder.name.setText(ingredients.get(position).getName());
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the view asks for no rows and onBindViewHolder never
        // indexes into null.
        return ingredients == null ? 0 : ingredients.size();
    }

    static class IngredientViewHolder extends RecyclerView.ViewHolder {
        TextView name;

        IngredientViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(android.R.id.text1);
        }
    }
}
