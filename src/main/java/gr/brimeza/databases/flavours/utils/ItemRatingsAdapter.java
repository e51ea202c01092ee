/*
 * Feeds a list of ItemRating objects to a RecyclerView. It inflates one item_rating_row per rating
 * and fills in username, date, grade, portion size and text. When a listener is given, tapping a
 * username reports that rating's user id and username through
 * ProfileItemRatingsAdapterInteractionListener. With a null listener, usernames get no click
 * handler. A null list counts as empty, and the optional fields are hidden under the conditions in
 * onBindViewHolder.
 */
package gr.brimeza.databases.flavours.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import gr.brimeza.databases.flavours.R;
import gr.brimeza.databases.flavours.model.ItemRating;

import java.util.ArrayList;

public class ItemRatingsAdapter extends RecyclerView.Adapter<ItemRatingsAdapter.RatingViewHolder> {
    private Context context;
    private ArrayList<ItemRating> ratings;
    /**
     * May be null, in which case usernames stay unclickable.
     */
    private ProfileItemRatingsAdapterInteractionListener profileItemRatingsAdapterInteractionListener;


    public ItemRatingsAdapter(@NonNull Context context, ArrayList<ItemRating> ratings, ProfileItemRatingsAdapterInteractionListener profileItemRatingsAdapterInteractionListener) {
        this.context = context;
        this.ratings = ratings;
        this.profileItemRatingsAdapterInteractionListener = profileItemRatingsAdapterInteractionListener;
    }


    @NonNull
    @Override
    public RatingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing false lets RecyclerView attach the row itself; it still uses the parent's layout
        // params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rating_row, parent, false);
        return new RatingViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull RatingViewHolder holder, int position) {
        holder.authorUsername.setText(ratings.get(position).getUsername());

        // Recycled holders keep a listener set during an earlier bind, and this check only adds
        // one when a listener exists.
        if (profileItemRatingsAdapterInteractionListener != null) {
            holder.authorUsername.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the holder's current adapter position at click time rather than the
                    // bound position, so the reported user matches the row even after items move.
                    profileItemRatingsAdapterInteractionListener.onProfileItemRatingsAdapterInteraction(ratings.get(holder.getAdapterPosition()).getUserID(),
                            ratings.get(holder.getAdapterPosition()).getUsername());
                }
            });
        }

        holder.date.setText(ratings.get(position).getDate());
        // Fills the grade into a formatted string resource placeholder.
        holder.grade.setText(context.getString(R.string.item_ratings_row_grade_placeholder, ratings.get(position).getGrade()));

        // Only a null portion size hides the row; any enum value, UNSUPPORTED included, is shown
        // by its constant name, e.g. MEDIUM.
        if (ratings.get(position).getPortionSize() != null) {
            holder.portionSize.setVisibility(View.VISIBLE);
            holder.portionSize.setText(context.getString(R.string.item_ratings_row_accessibility_placeholder, ratings.get(position).getPortionSize()
                    .toString()));
        } else {
            holder.portionSize.setVisibility(View.GONE);
        }

        // A text equal to the four-letter string "null" counts as no text, and GONE removes the
        // view from layout so it takes no space.
        if (!ratings.get(position).getText().equals("null")) {
            holder.text.setVisibility(View.VISIBLE);
            holder.text.setText(ratings.get(position).getText());
        } else {
            holder.text.setVisibility(View.GONE);
        }
    }


    @Override
    public int getItemCount() {
        // A null list reports zero rows, so no bind is attempted.
        return ratings == null ? 0 : ratings.size();
    }


    /**
     * Receives the user id and username of the tapped rating's author.
     */
    public interface ProfileItemRatingsAdapterInteractionListener {
        void onProfileItemRatingsAdapterInteraction(int id, String username);
    }


    /**
     * Looks up the row's views once when the holder is created, so binds reuse the references
     * instead of calling findViewById each time.
     */
    static class RatingViewHolder extends RecyclerView.ViewHolder {
        TextView authorUsername, date, grade, portionSize, text;


        RatingViewHolder(View itemView) {
            super(itemView);

            authorUsername = itemView.findViewById(R.id.item__rating_author_username);
            date = itemView.findViewById(R.id.item__rating_date);
            grade = itemView.findViewById(R.id.item__rating_grade);
            portionSize = itemView.findViewById(R.id.item__rating_portion_size);
            text = itemView.findViewById(R.id.item__rating_text);
        }
    }
}
