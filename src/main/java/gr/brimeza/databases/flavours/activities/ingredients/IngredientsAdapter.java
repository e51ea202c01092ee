/*
 * Binds a list of Ingredient objects to rows showing the name, plus a prohibited label that is
 * visible when the name is in prohibitedIngredients. The tap handler is chosen on each tap: the
 * pick listener if set, otherwise the prohibit listener. The prohibit path also toggles the name
 * in the adapter's list and rebinds that row, so the label follows the change without a reload.
 * Marks are matched by name with String.equals, so ingredients that share a name share the mark.
 */
package gr.brimeza.databases.flavours.activities.ingredients;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import gr.brimeza.databases.flavours.R;
import gr.brimeza.databases.flavours.model.Ingredient;

import java.util.ArrayList;

/**
 * One row per ingredient, the user's prohibited ones marked. A tap goes to whichever listener is
 * set: the pick listener in picker mode, else the prohibit listener, whose tap also flips the mark.
 */
public class IngredientsAdapter extends RecyclerView.Adapter<IngredientsAdapter.IngredientViewHolder> {
    /**
     * Used only to inflate row layouts.
     */
    private final Context context;
    /**
     * Held as given, not copied; any outside change to it needs a notify call before the rows
     * reflect it.
     */
    private final ArrayList<Ingredient> ingredients;
    /**
     * Names of the prohibited ingredients; null when they could not be loaded, read as none.
     */
    private final ArrayList<String> prohibitedIngredients;
    private final SubscribeIngredientsAdapterInteractionListener subscribeIngredientsAdapterInteractionListener;
    private final IngredientsAdapterInteractionListener ingredientsAdapterInteractionListener;

    IngredientsAdapter(Context context, ArrayList<Ingredient> ingredients, ArrayList<String> prohibitedIngredients,
                       SubscribeIngredientsAdapterInteractionListener subscribeIngredientsAdapterInteractionListener,
                       IngredientsAdapterInteractionListener ingredientsAdapterInteractionListener) {
        this.context = context;
        this.ingredients = ingredients;
        // A null list is replaced so that contains, remove and add need no null checks; a list
        // that was passed in is the same one that taps change.
        this.prohibitedIngredients = prohibitedIngredients == null ? new ArrayList<>() : prohibitedIngredients;
        this.subscribeIngredientsAdapterInteractionListener = subscribeIngredientsAdapterInteractionListener;
        this.ingredientsAdapterInteractionListener = ingredientsAdapterInteractionListener;
    }

    @NonNull
    @Override
    public IngredientViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.ingredients_row, parent, false);
        return new IngredientViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final IngredientViewHolder holder, int position) {
        final Ingredient ingredient = ingredients.get(position);
        holder.name.setText(ingredient.getName());
        // Visibility is set on every bind, so a recycled row never keeps the label from a previous
        // ingredient.
        holder.prohibited.setVisibility(prohibitedIngredients.contains(ingredient.getName()) ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When both listeners are set, the pick listener wins and the prohibited marks
                // stay unchanged.
                if (ingredientsAdapterInteractionListener != null) {
                    ingredientsAdapterInteractionListener.onIngredientsAdapterInteraction(ingredient);
                } else if (subscribeIngredientsAdapterInteractionListener != null) {
                    subscribeIngredientsAdapterInteractionListener.onSubscribeIngredientsAdapterInteraction(ingredient);
                    // remove returns false when the name is absent, and the name is then added;
                    // for example, a first tap on "salt" adds it and a second tap removes it.
                    if (!prohibitedIngredients.remove(ingredient.getName()))
                        prohibitedIngredients.add(ingredient.getName());
                    // Uses the holder's position at tap time rather than the bound position, so
                    // the row that is redrawn is the one now showing this ingredient.
                    notifyItemChanged(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return ingredients.size();
    }

    /**
     * Told when the user taps an ingredient to prohibit it, or to lift its prohibition.
     */
    public interface SubscribeIngredientsAdapterInteractionListener {
        void onSubscribeIngredientsAdapterInteraction(Ingredient ingredient);
    }

    /**
     * Told when the user picks an ingredient.
     */
    public interface IngredientsAdapterInteractionListener {
        void onIngredientsAdapterInteraction(Ingredient ingredient);
    }

    /**
     * Caches the name and label views so binding does no view lookups.
     */
    static class IngredientViewHolder extends RecyclerView.ViewHolder {
        TextView name, prohibited;

        IngredientViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.ingredients_row_name);
            prohibited = itemView.findViewById(R.id.ingredients_row_prohibited);
        }
    }
}
