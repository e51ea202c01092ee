/*
 * Builds a rating form for the Restaurant passed in the launching intent, with spinners for grade,
 * accessibility and diet, a free-text field and a rate button. All three spinners report to
 * onItemSelected, which turns the chosen position into a field value. onCreate fills the diet
 * spinner with "no diet" and then starts FollowedDietsTask, which appends the names of the diets
 * the user follows and keeps the matching DietSummary list. The rate button starts
 * RateRestaurantTask, which posts the current field values as a form, shows a toast with the
 * outcome and closes the screen only when the server accepts the rating.
 */
package gr.brimeza.databases.flavours.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import gr.brimeza.databases.flavours.R;
import gr.brimeza.databases.flavours.base.BaseActivity;
import gr.brimeza.databases.flavours.model.DietSummary;
import gr.brimeza.databases.flavours.model.Restaurant;
import gr.brimeza.databases.flavours.model.RestaurantRating;
import gr.brimeza.databases.flavours.session.SessionManager;

import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lets the user grade a restaurant, with its accessibility, optionally one of the diets the user
 * follows, and an optional text, and posts the rating in the background.
 */
public class RateRestaurantActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Extra key under which RestaurantActivity passes the Restaurant to rate.
     */
    public static final String BUNDLE_RATE_RESTAURANT = "BUNDLE_RATE_RESTAURANT";

    /**
     * Read from the intent extras in onCreate; its id is the only restaurant value sent with the
     * rating.
     */
    private Restaurant restaurant;
    /**
     * Grade from 1 up, one more than the spinner position; it stays 0 until the grade spinner
     * reports a selection.
     */
    private int ratingGrade;
    /**
     * Null until the accessibility spinner reports a selection; while null, the post leaves the
     * accessibility field out.
     */
    private RestaurantRating.Accessibility ratingAccessibility;
    /**
     * Position 0 of the diet spinner is "no diet"; position i is diets.get(i - 1).
     */
    private ArrayList<DietSummary> diets = new ArrayList<>();
    /**
     * Null means "no diet", and the post then leaves the diet field out.
     */
    private DietSummary ratingDiet;
    /**
     * Kept as a field so FollowedDietsTask can append names to it after the diets load.
     */
    private ArrayAdapter<String> dietSpinnerAdapter;
    /**
     * Its text is read when the post is built, so the text sent is whatever the field holds at the
     * moment of the tap.
     */
    private EditText ratingText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_restaurant);

        // getExtras() returns null for an intent with no extras, and this line then throws, so the
        // caller must always supply the restaurant.
        restaurant = getIntent().getExtras().getParcelable(BUNDLE_RATE_RESTAURANT);

        Toolbar toolbar = findViewById(R.id.rate_restaurant_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
        }

        // The grade and accessibility entries come from array resources; onItemSelected tells the
        // spinners apart only by view id.
        setupSpinner(R.id.rate_restaurant_grade, ArrayAdapter.createFromResource(this,
                R.array.rating_grade, android.R.layout.simple_spinner_item));
        setupSpinner(R.id.rate_restaurant_accessibility, ArrayAdapter.createFromResource(this,
                R.array.rating_accessibility, android.R.layout.simple_spinner_item));
        // The adapter starts with just the "no diet" entry, so position 0 is fixed before any
        // followed diet is appended.
        dietSpinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        dietSpinnerAdapter.add(getString(R.string.rate_no_diet));
        setupSpinner(R.id.rate_restaurant_diet, dietSpinnerAdapter);

        ratingText = findViewById(R.id.rate_restaurant_text);

        AppCompatButton rateButton = findViewById(R.id.rate_restaurant_rate_btn);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap starts a new post using the field values held at that moment.
                new RateRestaurantTask().execute();
            }
        });

        // The drawer must exist before onBackPressed or the home button uses it.
        createDrawer();
        drawer.setSelection(-1L);

        // Started last, after dietSpinnerAdapter exists, because its onPostExecute adds to that
        // adapter.
        new FollowedDietsTask().execute();
    }

    /**
     * Sets the dropdown layout and the adapter, and routes selections to this activity, so every
     * spinner set up here shares onItemSelected.
     */
    private void setupSpinner(int id, ArrayAdapter<? extends CharSequence> adapter) {
        Spinner spinner = findViewById(id);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only leaves the screen when the drawer is already
        // closed.
        if (drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home icon opens the drawer instead of navigating up.
        if (item.getItemId() == android.R.id.home) {
            drawer.openDrawer();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        if (adapterView.getId() == R.id.rate_restaurant_grade) {
            // Example: position 0 gives grade 1 and position 4 gives grade 5.
            ratingGrade = i + 1;
        } else if (adapterView.getId() == R.id.rate_restaurant_accessibility) {
            // The spinner position is passed as the accessibility id, so the order of the array
            // resource must match the enum ids.
            ratingAccessibility = RestaurantRating.Accessibility.getEnumTypeFromId(i);
        } else if (adapterView.getId() == R.id.rate_restaurant_diet) {
            // Example: position 2 gives diets.get(1), the second followed diet; position 0 clears
            // the diet.
            ratingDiet = (i == 0) ? null : diets.get(i - 1);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) { /* Do nothing */ }

    /**
     * Loads the diets the user follows, from the user's own profile, into the diet spinner.
     */
    private class FollowedDietsTask extends AsyncTask<Void, Void, ArrayList<DietSummary>> {

        @Override
        protected ArrayList<DietSummary> doInBackground(Void... voids) {
            // Any failure returns this list as far as it was filled, so the spinner can end up
            // with only the "no diet" entry.
            ArrayList<DietSummary> followed = new ArrayList<>();
            // URL is the profile URL, the user id, then a slash; for example, user 7 gives
            // "...7/".
            Request request = new Request.Builder()
                    .url(SessionManager.profileUserViewUrl + sessionManager.getUserId() + "/")
                    .build();
            try (Response response = client.newCall(request).execute()) {
                // Reads userInfo.diets; each element needs diet_id and diet_name, and a missing
                // key throws, keeping the diets parsed before it.
                JSONArray dietsJson = new JSONObject(response.body().string())
                        .getJSONObject("userInfo").getJSONArray("diets");
                for (int i = 0; i < dietsJson.length(); i++) {
                    followed.add(new DietSummary(dietsJson.getJSONObject(i).getInt("diet_id"),
                            dietsJson.getJSONObject(i).getString("diet_name")));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return followed;
        }

        @Override
        protected void onPostExecute(ArrayList<DietSummary> followed) {
            // Names are appended in the same order as the list, so spinner position i stays paired
            // with diets.get(i - 1).
            diets = followed;
            for (DietSummary diet : followed)
                dietSpinnerAdapter.add(diet.getName());
        }
    }

    /**
     * Posts the rating; returns 0 when the server takes it, 1 when it refuses it and 2 when the
     * call throws.
     */
    private class RateRestaurantTask extends AsyncTask<Void, Void, Integer> {

        private static final String REQ_RATE_RESTAURANT_ID = "restaurant";
        private static final String REQ_RATE_RESTAURANT_GRADE = "rating_grade";
        private static final String REQ_RATE_RESTAURANT_ACCESSIBILITY = "rating_accessibility";
        private static final String REQ_RATE_RESTAURANT_DIET = "diet";
        private static final String REQ_RATE_RESTAURANT_TEXT = "rating_text";

        @Override
        protected Integer doInBackground(Void... voids) {
            // Restaurant id, grade and text are always sent; the grade is 0 if none was chosen and
            // the text may be empty.
            FormBody.Builder formBodyBuilder = new FormBody.Builder()
                    .add(REQ_RATE_RESTAURANT_ID, restaurant.getId() + "")
                    .add(REQ_RATE_RESTAURANT_GRADE, ratingGrade + "")
                    .add(REQ_RATE_RESTAURANT_TEXT, ratingText.getText().toString());
            // The accessibility value is converted through getWorkingTypeFromId on the enum's id
            // and sent as a string.
            if (ratingAccessibility != null)
                formBodyBuilder.add(REQ_RATE_RESTAURANT_ACCESSIBILITY,
                        "" + RestaurantRating.Accessibility.getWorkingTypeFromId(ratingAccessibility.getId()));
            if (ratingDiet != null)
                formBodyBuilder.add(REQ_RATE_RESTAURANT_DIET, ratingDiet.getId() + "");
            Request request = new Request.Builder()
                    .url(SessionManager.rateRestaurantUrl)
                    .post(formBodyBuilder.build())
                    .build();
            // try-with-resources closes the response; a non-2xx status gives 1, and any exception,
            // including a network failure, gives 2.
            try (Response response = client.newCall(request).execute()) {
                return response.isSuccessful() ? 0 : 1;
            } catch (Exception e) {
                return 2;
            }
        }

        @Override
        protected void onPostExecute(Integer returnVal) {
            // Results 1 and 2 show the same toast and keep the screen open so the user can try
            // again.
            if (returnVal != 0) {
                Toast.makeText(RateRestaurantActivity.this, "Rating was not added.", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(RateRestaurantActivity.this, "Rating added!", Toast.LENGTH_SHORT).show();
            // Finishing returns to the screen that opened this one.
            finish();
        }
    }
}
