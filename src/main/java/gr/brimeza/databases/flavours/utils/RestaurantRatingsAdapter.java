/*
 * Feeds a list of RestaurantRating objects to a RecyclerView. It inflates one
 * restaurant_rating_row per rating and fills in username, date, grade, accessibility, diet and
 * text. When a listener is given, tapping a username reports that rating's user id and username
 * through ProfileRestaurantRatingsAdapterInteractionListener. A null list counts as empty, and the
 * accessibility, diet and text views are hidden when their values are missing.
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
import gr.brimeza.databases.flavours.model.RestaurantRating;

import java.util.ArrayList;

public class RestaurantRatingsAdapter extends RecyclerView.Adapter<RestaurantRatingsAdapter.RatingViewHolder> {
    private Context context;
    private ArrayList<RestaurantRating> ratings;
    /**
     * May be null, in which case usernames get no click handler.
     */
    private ProfileRestaurantRatingsAdapterInteractionListener profileRestaurantRatingsAdapterInteractionListener;


    public RestaurantRatingsAdapter(@NonNull Context context, ArrayList<RestaurantRating> ratings,
                                    ProfileRestaurantRatingsAdapterInteractionListener profileRestaurantRatingsAdapterInteractionListener) {
        this.context = context;
        this.ratings = ratings;
        this.profileRestaurantRatingsAdapterInteractionListener = profileRestaurantRatingsAdapterInteractionListener;
    }


    @NonNull
    @Override
    public RatingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing false lets RecyclerView attach the row itself while keeping the parent's layout
        // params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.restaurant_rating_row, parent, false);
        return new RatingViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull RatingViewHolder holder, int position) {
        holder.username.setText(ratings.get(position).getUsername());

        // Without a listener no click handler is set, so tapping a username does nothing.
        if (profileRestaurantRatingsAdapterInteractionListener != null) {
            holder.username.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the holder's position at click time rather than the bound position, so
                    // the reported author matches the row even after items shift.
                    profileRestaurantRatingsAdapterInteractionListener.onProfileRestaurantRatingsAdapterInteraction(ratings.get(holder.getAdapterPosition()).getUserID(),
                            ratings.get(holder.getAdapterPosition()).getUsername());
                }
            });
        }

        holder.date.setText(ratings.get(position).getDate());
        // Formats the grade into a string resource placeholder.
        holder.grade.setText(context.getString(R.string.restaurant_ratings_row_grade_placeholder, ratings.get(position).getGrade()));

        // Both null and UNSUPPORTED hide accessibility, so only EASY, MODERATE or HARD reach the
        // screen.
        if ((ratings.get(position).getAccessibility() != null) && ratings.get(position).getAccessibility() != RestaurantRating.Accessibility.UNSUPPORTED) {
            holder.accessibility.setVisibility(View.VISIBLE);
            // Shows the enum constant name, e.g. HARD, inside the placeholder string.
            holder.accessibility.setText(context.getString(R.string.restaurant_ratings_row_accessibility_placeholder, ratings.get(position).getAccessibility().toString()));
        } else {
            holder.accessibility.setVisibility(View.GONE);
        }

        // A diet equal to the four-letter string "null" counts as no diet, and the view is removed
        // from layout.
        if (!ratings.get(position).getDiet().equals("null")) {
            holder.diet.setVisibility(View.VISIBLE);
            // The diet text is shown as stored, through a placeholder string.
            holder.diet.setText(context.getString(R.string.restaurant_ratings_row_diet_placeholder, ratings.get(position).getDiet()));
        } else {
            holder.diet.setVisibility(View.GONE);
        }

        // Text equal to the string "null" counts as no review text.
        if (!ratings.get(position).getText().equals("null")) {
            holder.text.setVisibility(View.VISIBLE);
            holder.text.setText(ratings.get(position).getText());
        } else {
            holder.text.setVisibility(View.GONE);
        }
    }


    @Override
    public int getItemCount() {
        // A null list gives zero rows, so onBindViewHolder is never reached.
        return ratings == null ? 0 : ratings.size();
    }


    /**
     * Receives the author's user id and username when a username is tapped.
     */
    public interface ProfileRestaurantRatingsAdapterInteractionListener {
        void onProfileRestaurantRatingsAdapterInteraction(int id, String username);
    }


    /**
     * Caches the six text views per row so binds skip repeated findViewById lookups.
     */
    static class RatingViewHolder extends RecyclerView.ViewHolder {
        TextView username, date, grade, accessibility, diet, text;


        RatingViewHolder(View itemView) {
            super(itemView);

            username = itemView.findViewById(R.id.restaurant_rating_username);
            date = itemView.findViewById(R.id.restaurant_rating_date);
            grade = itemView.findViewById(R.id.restaurant_rating_grade);
            accessibility = itemView.findViewById(R.id.restaurant_rating_accessibility);
            diet = itemView.findViewById(R.id.restaurant_rating_diet);
            text = itemView.findViewById(R.id.restaurant_rating_text);
        }
    }
}
