/*
 * Binds a restaurant's foods or drinks to rows that show a name and an accept button, and routes
 * row taps and accepts to listeners. The constructor keeps only one of the two tap listeners,
 * chosen by item type. It stores the caller's list itself, so accept flags set here are seen by
 * the fragment that owns the list. onBindViewHolder shows the accept button only to moderators on
 * items not yet accepted. A click reports the item to AcceptItemAdapterInteractionListener, flags
 * it and hides the button.
 */
package gr.brimeza.databases.flavours.activities.restaurant.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import gr.brimeza.databases.flavours.R;
import gr.brimeza.databases.flavours.base.BaseActivity;
import gr.brimeza.databases.flavours.base.BaseFragment;
import gr.brimeza.databases.flavours.model.ItemSummary;
import gr.brimeza.databases.flavours.session.SessionManager;

import java.util.ArrayList;

/**
 * {@link RecyclerView.Adapter} that can update Restaurant's Foods or Drinks.
 */
public class RestaurantItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The underlying Foods or Drinks.
     */
    private final ArrayList<ItemSummary> items;
    private RestaurantFoodsFragment.RestaurantFoodsFragmentInteractionListener foodInteractionListener;
    private RestaurantDrinksFragment.RestaurantDrinksFragmentInteractionListener drinkInteractionListener;
    private AcceptItemAdapterInteractionListener acceptItemAdapterInteractionListener;

    RestaurantItemAdapter(BaseFragment.FragmentInteractionListener interactionListener, ItemSummary.ItemType type, ArrayList<ItemSummary> items, AcceptItemAdapterInteractionListener acceptItemAdapterInteractionListener) {
        // The cast matches the type, so the given listener must implement the food or drink
        // interface; the other listener stays null.
        if (type == ItemSummary.ItemType.FOOD)
            this.foodInteractionListener = (RestaurantFoodsFragment.RestaurantFoodsFragmentInteractionListener) interactionListener;
        else if (type == ItemSummary.ItemType.DRINK)
            this.drinkInteractionListener = (RestaurantDrinksFragment.RestaurantDrinksFragmentInteractionListener) interactionListener;
        this.items = items;
        this.acceptItemAdapterInteractionListener = acceptItemAdapterInteractionListener;
    }

    // Create new views (invoked by the layout managers)
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.restaurant_item_row, parent, false);

        return new ItemViewHolder(view);
    }

    // Replace the contents of a view (invoked by the layout managers)
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final ItemSummary item = items.get(position);
        final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

        itemViewHolder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time rather than taken from the bound position,
                // because rows can move after binding. The item's own type picks the listener, and
                // a type whose listener is null is ignored.
                if (items.get(holder.getAdapterPosition()).getType() == ItemSummary.ItemType.FOOD && foodInteractionListener != null)
                    foodInteractionListener.onRestaurantFoodsFragmentInteraction(items.get(holder.getAdapterPosition()));
                else if (items.get(holder.getAdapterPosition()).getType() == ItemSummary.ItemType.DRINK && drinkInteractionListener != null)
                    drinkInteractionListener.onRestaurantDrinksFragmentInteraction(items.get(holder.getAdapterPosition()));
            }
        });

        itemViewHolder.item.setText(item.getItemName());

        // Both conditions must hold: an item that is already accepted, or a user who is not a
        // moderator, gets no button.
        if (!items.get(position).isAccepted() && BaseActivity.getSessionManager().getUserType() == SessionManager.UserType.MODERATOR) {
            itemViewHolder.acceptItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (acceptItemAdapterInteractionListener != null) {
                        acceptItemAdapterInteractionListener.onAcceptItemAdapterInteraction(items.get(holder.getAdapterPosition()));
                        // The list is flagged here as well, so that a later rebind of this row
                        // hides the button.
                        items.get(holder.getAdapterPosition()).setAccepted(true);
                        itemViewHolder.acceptItem.setVisibility(View.GONE);
                    }
                }
            });
            itemViewHolder.acceptItem.setVisibility(View.VISIBLE);
        }
        else {
            // Handle item recycling.
            itemViewHolder.acceptItem.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than throwing.
        return (items == null) ? 0 : items.size();
    }

    /**
     * Looks up the three views once for each inflated row, so binding doesn't search the view tree
     * again.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        CardView card;
        TextView item;
        AppCompatImageButton acceptItem;

        ItemViewHolder(View view) {
            super(view);
            card = view.findViewById(R.id.restaurant_item_row_card);
            item = view.findViewById(R.id.restaurant_item_row_item);
            acceptItem = view.findViewById(R.id.restaurant_item_row_accept_btn);
        }

    }

    /**
     * The foods and drinks fragments implement this to send the accept request and update their
     * list.
     */
    public interface AcceptItemAdapterInteractionListener {
        void onAcceptItemAdapterInteraction(ItemSummary subject);
    }
}
