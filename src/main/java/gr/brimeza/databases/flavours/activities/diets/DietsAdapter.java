/*
 * Shows one row per diet with a follow toggle. For a moderator viewing an unapproved diet, an
 * approve button takes the toggle's place. The adapter keeps the caller's list by reference and
 * changes each Diet's followed and accepted flags itself when a button is tapped. The two listener
 * interfaces pass the tapped diet to the owning activity, which sends the server requests. Click
 * handlers are attached in onBindViewHolder and find their diet by the holder's current adapter
 * position at click time.
 */
package gr.brimeza.databases.flavours.activities.diets;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import gr.brimeza.databases.flavours.R;
import gr.brimeza.databases.flavours.base.BaseActivity;
import gr.brimeza.databases.flavours.model.Diet;
import gr.brimeza.databases.flavours.session.SessionManager;

import java.util.ArrayList;

public class DietsAdapter extends RecyclerView.Adapter<DietsAdapter.DietViewHolder> {

    private AcceptDietAdapterInteractionListener acceptDietAdapterInteractionListener;
    private SubscribeDietsAdapterInteractionListener subscribeDietsAdapterInteractionListener;
    private ArrayList<Diet> diets;

    /**
     * Adapter's constructor
     * @param dietsCollection   will hold the diets
     * @param acceptDietAdapterInteractionListener    is the listener who will react on the accept diet interaction.
     * @param subscribeDietsAdapterInteractionListener  is the listener who will react on the subscribe diet interaction
     */
    DietsAdapter(ArrayList<Diet> dietsCollection, AcceptDietAdapterInteractionListener acceptDietAdapterInteractionListener,
                 SubscribeDietsAdapterInteractionListener subscribeDietsAdapterInteractionListener) {
        // The list is not copied, so later changes made by the owner appear on the next bind.
        diets = dietsCollection;
        this.acceptDietAdapterInteractionListener = acceptDietAdapterInteractionListener;
        this.subscribeDietsAdapterInteractionListener = subscribeDietsAdapterInteractionListener;
    }

    @NonNull
    @Override
    public DietViewHolder onCreateViewHolder(@NonNull ViewGroup parent, final int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.diets_row,
                parent, false);
        return new DietViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final DietViewHolder holder, final int position) {
        holder.name.setText(diets.get(position).getName());
        holder.description.setText(diets.get(position).getDescription());
        // A delete icon marks a diet already followed, and an add icon marks one not yet followed.
        if (diets.get(position).isFollowedByUser()) {
            holder.addDietButton.setImageResource(R.drawable.ic_delete_black_18dp);
        } else {
            holder.addDietButton.setImageResource(R.drawable.ic_add_black_18dp);
        }
        // The approve button is offered only when both conditions hold; every other row goes
        // straight to the follow toggle.
        if (!diets.get(position).isAccepted() &&
                BaseActivity.getSessionManager().getUserType() == SessionManager.UserType.MODERATOR) {
            // Tapping approve notifies the activity, marks the diet accepted and swaps the approve
            // button for the follow button. Only then does the follow button get a click handler,
            // since it has none while hidden in this branch.
            holder.acceptDietBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (acceptDietAdapterInteractionListener != null) {
                        // getAdapterPosition is read at click time rather than using the bound
                        // position parameter, so the right diet is taken even if rows have shifted
                        // since binding.
                        acceptDietAdapterInteractionListener.onAcceptDietAdapterInteraction(diets.get(holder.getAdapterPosition()));
                        diets.get(holder.getAdapterPosition()).setAccepted(true);
                        holder.acceptDietBtn.setVisibility(View.GONE);
                        holder.addDietButton.setVisibility(View.VISIBLE);
                        holder.addDietButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Diet diet = diets.get(holder.getAdapterPosition());
                                // The activity is told first, then the local flag and icon are
                                // flipped: a followed diet switches to the add icon and becomes
                                // unfollowed, and the reverse.
                                subscribeDietsAdapterInteractionListener.
                                        onSubscribeDietsAdapterInteraction(diet);
                                if (diet.isFollowedByUser()) {
                                    holder.addDietButton.setImageResource(R.drawable.ic_add_black_18dp);
                                    diet.setFollowedByUser(!diet.isFollowedByUser());
                                } else {
                                    holder.addDietButton.setImageResource(R.drawable.ic_delete_black_18dp);
                                    diet.setFollowedByUser(!diet.isFollowedByUser());
                                }
                            }
                        });
                    }
                }
            });
            // Both visibilities are set in each branch because holders are recycled and may still
            // show another row's buttons.
            holder.acceptDietBtn.setVisibility(View.VISIBLE);
            holder.addDietButton.setVisibility(View.GONE);
        } else {
            holder.acceptDietBtn.setVisibility(View.GONE);
            holder.addDietButton.setVisibility(View.VISIBLE);
            // This is the same toggle that the approve branch attaches after approval.
            holder.addDietButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Diet diet = diets.get(holder.getAdapterPosition());
                    subscribeDietsAdapterInteractionListener.
                            onSubscribeDietsAdapterInteraction(diet);
                    if (diet.isFollowedByUser()) {
                        holder.addDietButton.setImageResource(R.drawable.ic_add_black_18dp);
                        diet.setFollowedByUser(!diet.isFollowedByUser());
                    } else {
                        holder.addDietButton.setImageResource(R.drawable.ic_delete_black_18dp);
                        diet.setFollowedByUser(!diet.isFollowedByUser());
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The size is read from the shared list on each call, so list changes reach the screen
        // only once the adapter is notified or rebound.
        return diets.size();
    }

    /**
     * This interface must be implemented by activities that contain this adapter to allow an interaction in this adapter to be communicated to the activity
    and potentially other fragments contained in that activity.
     */
    public interface AcceptDietAdapterInteractionListener {
        /**
         * Accepts the diet
         *
         * @param diet the diet
         */
        void onAcceptDietAdapterInteraction(Diet diet);
    }

    /**
     * This interface must be implemented by activities that contain this adapter to allow an interaction in this adapter to be communicated to the activity
     * and potentially other fragments contained in that activity
     */
    public interface SubscribeDietsAdapterInteractionListener {
        /**
         * Subscribes to a diet
         *
         * @param diet the diet
         */
        void onSubscribeDietsAdapterInteraction(Diet diet);
    }

    /**
     * This holds all the diet's info
     */
    static class DietViewHolder extends RecyclerView.ViewHolder {
        TextView name, description;
        AppCompatImageButton acceptDietBtn, addDietButton;

        /**
         * Each view is looked up once when the holder is created, so binding only sets text,
         * icons, visibility and listeners.
         */
        DietViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.diets_diet_name);
            description = view.findViewById(R.id.diets_diet_description);
            acceptDietBtn = view.findViewById(R.id.restaurant_item_row_accept_btn);
            addDietButton = view.findViewById(R.id.diets_diet_subscribe);
        }
    }
}
