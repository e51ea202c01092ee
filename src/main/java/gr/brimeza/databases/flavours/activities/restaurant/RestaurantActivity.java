/*
 * Shows one restaurant: it reads a Restaurant summary from the launching intent, sets up the
 * toolbar, drawer, floating button and pager, then starts RestaurantTask to fetch the restaurant's
 * full JSON view. The task fills the shared fields restaurant, foods, drinks and ratings in the
 * background. On success, onPostExecute builds the four-tab adapter from those fields and binds
 * the tab strip to it; on failure it shows a toast and closes the screen. The adapter is built
 * only after parsing, so each fragment gets filled data, and the tab order it creates is the same
 * order the floating-button and page listeners test by index.
 */
package gr.brimeza.databases.flavours.activities.restaurant;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import gr.brimeza.databases.flavours.R;
import gr.brimeza.databases.flavours.activities.AddItemActivity;
import gr.brimeza.databases.flavours.activities.RateRestaurantActivity;
import gr.brimeza.databases.flavours.activities.drink.DrinkActivity;
import gr.brimeza.databases.flavours.activities.food.FoodActivity;
import gr.brimeza.databases.flavours.activities.restaurant.fragments.RestaurantDrinksFragment;
import gr.brimeza.databases.flavours.activities.restaurant.fragments.RestaurantFoodsFragment;
import gr.brimeza.databases.flavours.activities.restaurant.fragments.RestaurantInfoFragment;
import gr.brimeza.databases.flavours.activities.restaurant.fragments.RestaurantRatingsFragment;
import gr.brimeza.databases.flavours.base.BaseActivity;
import gr.brimeza.databases.flavours.model.DietRatingPair;
import gr.brimeza.databases.flavours.model.ItemSummary;
import gr.brimeza.databases.flavours.model.Restaurant;
import gr.brimeza.databases.flavours.model.RestaurantRating;
import gr.brimeza.databases.flavours.model.RestaurantUserView;
import gr.brimeza.databases.flavours.session.SessionManager;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that describes a given restaurant by accessing the {@link Restaurant} object of
 * its caller. Gets a {@link RestaurantUserView} by accessing the Restaurant API and then uses
 * it to describe the restaurant to the user. Has four tabs:
 * <ul>
 *     <li>1st Tab: shows information about the restaurant, like location and opening hours</li>
 *     <li>2nd Tab: shows a scrollable list of foods offered by the restaurant</li>
 *     <li>3rd Tab: shows a scrollable list of drinks offered by the restaurant</li>
 *     <li>4th Tab: shows a scrollable list of ratings given to the restaurant; the floating
 *     action button opens the {@link gr.brimeza.databases.flavours.activities.RateRestaurantActivity}
 *     for the current restaurant</li>
 * </ul>
 *
 * Also contains a drawer with navigation actions.
 *
 * @see gr.brimeza.databases.flavours.model.RestaurantUserView
 */
public class RestaurantActivity extends BaseActivity
        implements RestaurantFoodsFragment.RestaurantFoodsFragmentInteractionListener,
        RestaurantDrinksFragment.RestaurantDrinksFragmentInteractionListener{

    /**
     * Extra key under which callers must put a Parcelable Restaurant; onCreate reads it without a
     * null check, so launching this screen without it fails at once.
     */
    public final static String BUNDLE_ARG_RESTAURANT = "BUNDLE_ARG_RESTAURANT";

    /**
     * Summary passed in by the caller; its id builds the request URL and is forwarded to the
     * add-item and rating screens, and its name titles the toolbar before any data arrives.
     */
    private Restaurant mRestaurant;
	
    /**
     * Assigned in onCreate after the button listener is registered; the listener reads it only on
     * click, by which time it is set.
     */
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private FloatingActionButton FAB;

    /**
     * Full view parsed by RestaurantTask; it stays null until a successful parse and is only read
     * after one, in setupViewPager.
     */
    private RestaurantUserView restaurant;
    /**
     * These three lists are created once and reused: the task clears and refills them, and
     * setupViewPager hands these same objects to the fragment factories.
     */
    private ArrayList<ItemSummary> foods = new ArrayList<>();
    private ArrayList<ItemSummary> drinks = new ArrayList<>();
    private ArrayList<RestaurantRating> ratings = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_restaurant);

        // Assign restaurant object
        Bundle extras = getIntent().getExtras();
        // getExtras() is dereferenced directly, so an intent with no extras throws here.
        mRestaurant = extras.getParcelable(BUNDLE_ARG_RESTAURANT);

        // Set toolbar
        Toolbar toolbar = findViewById(R.id.restaurant_toolbar);
        toolbar.setTitle(mRestaurant.getName());
        setSupportActionBar(toolbar);

        // Add menu button to the top bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show home button
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Set menu icon for the home button
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
        }

        // Construct and set the navigation drawer
        createDrawer();
        drawer.setSelection(-1L);

        // Setup FAB
        FAB = findViewById(R.id.restaurant_fab);
        // The pager opens on the info tab (index 0), where the button has no action, so it starts
        // hidden; the page listener shows it when another tab is chosen.
        FAB.hide();
        FAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Indices match the order of addFrag calls in setupViewPager (0 info, 1 food, 2
                // drinks, 3 ratings); reordering tabs there means updating these checks and
                // onPageSelected too.
                if (viewPager.getCurrentItem() == 1) { // Foods
						Intent intent = new Intent(v.getContext(), AddItemActivity.class);
						// Extra names are literal strings, so the receiving activity must read
						// exactly these names; renaming them here alone breaks the hand-off.
						intent.putExtra("BUNDLE_ADD_ITEM_ITEM_TYPE", ItemSummary.ItemType.FOOD);
						intent.putExtra("BUNDLE_ADD_ITEM_ITEM_RESTAURANT_ID", mRestaurant.getId());
						startActivity(intent);
                } else if (viewPager.getCurrentItem() == 2) { // Drinks
					Intent intent = new Intent(v.getContext(), AddItemActivity.class);
						intent.putExtra("BUNDLE_ADD_ITEM_ITEM_TYPE", ItemSummary.ItemType.DRINK);
						intent.putExtra("BUNDLE_ADD_ITEM_ITEM_RESTAURANT_ID", mRestaurant.getId());
						startActivity(intent);
                } else if (viewPager.getCurrentItem() == 3) { // Ratings
                    // Rate the restaurant
                    Intent intent = new Intent(v.getContext(), RateRestaurantActivity.class);
                    // Passes the whole Restaurant summary, not just its id, unlike the add-item
                    // branches.
                    intent.putExtra("BUNDLE_RATE_RESTAURANT", mRestaurant);
                    startActivity(intent);
                }
            }
        });

        // Setup ViewPager and its listener
        viewPager = findViewById(R.id.restaurant_pager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Only the info tab hides the button; tabs 1 to 3 each have an action in the click
                // listener above.
                if (position == 0) { // Show info
                    FAB.hide();
                } else {
                    FAB.show();
                }
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // Not used
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // Not used
            }
        });

        // Setup tab layout
        tabLayout = findViewById(R.id.restaurant_tabs);

        // Get restaurant details
        new RestaurantTask().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button shows a menu icon (set in onCreate), so pressing it opens the drawer
        // instead of navigating up.
        if (item.getItemId() == android.R.id.home) {
            // Open navigation drawer
            drawer.openDrawer();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // closed.
        if (drawer.isDrawerOpen()) { // If drawer is open close this drawer
            drawer.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Called by the foods fragment when an item is tapped; it opens the food detail screen with
     * that ItemSummary.
     */
    @Override
    public void onRestaurantFoodsFragmentInteraction(ItemSummary food) {
        Intent intent = new Intent(this, FoodActivity.class);
        intent.putExtra("BUNDLE_ARG_FOOD", food);
        startActivity(intent);
    }

    /**
     * Same as the foods callback, but opens the drink detail screen under its own extra key.
     */
    @Override
    public void onRestaurantDrinksFragmentInteraction(ItemSummary drink) {
        Intent intent = new Intent(this, DrinkActivity.class);
        intent.putExtra("BUNDLE_ARG_DRINK", drink);
        startActivity(intent);
    }

    /**
     * Called only from onPostExecute after a full parse, so restaurant is non-null and the lists
     * are filled when the fragments receive them.
     */
    private void setupViewPager(ViewPager viewPager) {
        RestaurantPagerAdapter adapter = new RestaurantPagerAdapter(getSupportFragmentManager());
        adapter.addFrag(RestaurantInfoFragment.newInstance(restaurant), "INFO");
        adapter.addFrag(RestaurantFoodsFragment.newInstance(foods), "FOOD");
        adapter.addFrag(RestaurantDrinksFragment.newInstance(drinks), "DRINKS");
        adapter.addFrag(RestaurantRatingsFragment.newInstance(ratings), "RATINGS");
        viewPager.setAdapter(adapter);
    }

    /**
     * Holds two parallel lists kept in step by addFrag, so index i in each refers to the same tab;
     * getItem returns the pre-built fragment instead of creating one.
     */
    private class RestaurantPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        RestaurantPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        @NonNull
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        void addFrag(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * Loads the restaurant view off the main thread and reports 1 or 2 to onPostExecute, which
     * decides whether to show the tabs or close.
     */
    private class RestaurantTask extends AsyncTask<Void, Void, Integer> {

        // JSON Node names
        private static final String JSON_TAG_RESTAURANT_INFO = "restaurantInfo";
        private static final String JSON_TAG_RESTAURANT_AVG_RATING_OBJ = "averageRating";
        /**
         * Key inside the averageRating object, not at the top level of the response.
         */
        private static final String JSON_TAG_RESTAURANT_AVG_RATING = "rating_grade__avg";
        private static final String JSON_TAG_RESTAURANT_RATINGS_PER_DIET = "avgRatingPerDiet";
        private static final String JSON_TAG_RESTAURANT_FOODS = "foods";
        private static final String JSON_TAG_RESTAURANT_DRINKS = "drinks";
        private static final String JSON_TAG_RESTAURANT_RATINGS = "ratings";

        /**
         * The per-diet entries and the rating entries both use "diet_name", but in different
         * objects, so the two constants do not clash.
         */
        private static final String JSON_TAG_RESTAURANT_RATINGS_PER_DIET_NAME = "diet_name";
        private static final String JSON_TAG_RESTAURANT_RATINGS_PER_DIET_RATING = "average_rating";

        private static final String JSON_TAG_RESTAURANT_RATING_USER_ID = "user_id";
        private static final String JSON_TAG_RESTAURANT_RATING_USERNAME = "username";
        private static final String JSON_TAG_RESTAURANT_RATING_GRADE = "rating_grade";
        private static final String JSON_TAG_RESTAURANT_RATING_TEXT = "rating_text";
        private static final String JSON_TAG_RESTAURANT_RATING_DIET = "diet_name";
        private static final String JSON_TAG_RESTAURANT_RATING_ACCESSIBILITY = "rating_accessibility";
        private static final String JSON_TAG_RESTAURANT_RATING_DATE = "rating_date";

        private static final String JSON_TAG_RESTAURANT_ID = "restaurant_id";
        private static final String JSON_TAG_RESTAURANT_NAME = "restaurant_name";
        private static final String JSON_TAG_RESTAURANT_CATEGORY = "restaurant_category";
        private static final String JSON_TAG_RESTAURANT_LONGITUDE = "restaurant_longitude";
        private static final String JSON_TAG_RESTAURANT_LATITUDE = "restaurant_latitude";
        private static final String JSON_TAG_RESTAURANT_OPENING = "restaurant_opening";
        private static final String JSON_TAG_RESTAURANT_CLOSING = "restaurant_closing";
        /**
         * Field names say accepted while the JSON keys say approved; the flag is read straight
         * into the model.
         */
        private static final String JSON_TAG_RESTAURANT_IS_ACCEPTED = "restaurant_is_approved";

        private static final String JSON_TAG_RESTAURANT_FOOD_NAME = "food_name";
        private static final String JSON_TAG_RESTAURANT_FOOD_ID = "food_id";
        private static final String JSON_TAG_RESTAURANT_FOOD_IS_ACCEPTED = "food_is_approved";

        private static final String JSON_TAG_RESTAURANT_DRINK_NAME = "drink_name";
        private static final String JSON_TAG_RESTAURANT_DRINK_ID = "drink_id";
        private static final String JSON_TAG_RESTAURANT_DRINK_IS_ACCEPTED = "drink_is_approved";

        /**
         * Runs on the main thread before doInBackground; clearing first means that if the task ran
         * again, the items would not be added twice.
         */
        @Override
        protected void onPreExecute() {

            // Clear previous elements
            foods.clear();
            drinks.clear();
            ratings.clear();
        }

        @Override
        protected Integer doInBackground(Void... voids) {

            // The id is placed between the base URL and a trailing slash, so for id 7 the URL is
            // the base followed by "7/".
            String requestURL = SessionManager.restaurantsUserViewUrl + mRestaurant.getId() + "/";
            Request request = new Request.Builder().url(requestURL).build();

            try {
                // Blocking call, which is allowed because this runs on the background thread; any
                // failure here or in parsing below falls to the catch and yields 2.
                String jsonData = client.newCall(request).execute().body().string();
                JSONObject jsonObject = new JSONObject(jsonData);

                // Get the restaurant details
                JSONObject restaurantInfo = jsonObject.getJSONObject(JSON_TAG_RESTAURANT_INFO);


                // Get the diets JSONArray
                JSONArray dietsPerRestaurantJson = jsonObject.getJSONArray(JSON_TAG_RESTAURANT_RATINGS_PER_DIET);
                ArrayList<DietRatingPair> dietRatingPairList = new ArrayList<>();
                JSONObject dietObject;
                // Add each diet's average rating to the list
                for (int i = 0; i < dietsPerRestaurantJson.length(); i++) {
                    // The cast assumes every array entry is an object; a non-object entry throws
                    // ClassCastException, which the catch also turns into 2.
                    dietObject = (JSONObject) dietsPerRestaurantJson.get(i);
                    dietRatingPairList.add(new DietRatingPair(dietObject.getString(JSON_TAG_RESTAURANT_RATINGS_PER_DIET_NAME),
                            dietObject.getDouble(JSON_TAG_RESTAURANT_RATINGS_PER_DIET_RATING)));
                }

                // -1 when the restaurant has no ratings yet
                double avgRating = !jsonObject.getJSONObject(JSON_TAG_RESTAURANT_AVG_RATING_OBJ).isNull(JSON_TAG_RESTAURANT_AVG_RATING) ?
                        jsonObject.getJSONObject(JSON_TAG_RESTAURANT_AVG_RATING_OBJ).getDouble(JSON_TAG_RESTAURANT_AVG_RATING) :
                        -1;

                // Opening and closing times may be JSON null and become Java null; every other
                // field is required, and a missing one throws and fails the load.
                restaurant = new RestaurantUserView(restaurantInfo.getInt(JSON_TAG_RESTAURANT_ID),
                        restaurantInfo.getString(JSON_TAG_RESTAURANT_NAME),
                        restaurantInfo.getString(JSON_TAG_RESTAURANT_CATEGORY),
                        restaurantInfo.getDouble(JSON_TAG_RESTAURANT_LONGITUDE),
                        restaurantInfo.getDouble(JSON_TAG_RESTAURANT_LATITUDE),
                        restaurantInfo.isNull(JSON_TAG_RESTAURANT_OPENING) ? null : restaurantInfo.getString(JSON_TAG_RESTAURANT_OPENING),
                        restaurantInfo.isNull(JSON_TAG_RESTAURANT_CLOSING) ? null : restaurantInfo.getString(JSON_TAG_RESTAURANT_CLOSING),
                        restaurantInfo.getBoolean(JSON_TAG_RESTAURANT_IS_ACCEPTED),
                        avgRating,
                        dietRatingPairList);

                // Foods array
                JSONArray foodsJson = jsonObject.getJSONArray(JSON_TAG_RESTAURANT_FOODS);
                // Populate foods ArrayList
                for (int i = 0; i < foodsJson.length(); i++) {
                    JSONObject jsonObj = foodsJson.getJSONObject(i);
                    // Each food becomes an ItemSummary of type FOOD carrying its name, id and
                    // approved flag, in the server's order.
                    foods.add(new ItemSummary(jsonObj.getString(JSON_TAG_RESTAURANT_FOOD_NAME),
                            jsonObj.getInt(JSON_TAG_RESTAURANT_FOOD_ID),
                            ItemSummary.ItemType.FOOD, jsonObj.getBoolean(JSON_TAG_RESTAURANT_FOOD_IS_ACCEPTED)));
                }

                // Drinks array
                JSONArray drinksJson = jsonObject.getJSONArray(JSON_TAG_RESTAURANT_DRINKS);
                // Populate drinks ArrayList
                for (int i = 0; i < drinksJson.length(); i++) {
                    JSONObject jsonObj = drinksJson.getJSONObject(i);
                    // Drinks mirror the food loop, but use the drink_* keys and type DRINK.
                    drinks.add(new ItemSummary(jsonObj.getString(JSON_TAG_RESTAURANT_DRINK_NAME),
                            jsonObj.getInt(JSON_TAG_RESTAURANT_DRINK_ID),
                            ItemSummary.ItemType.DRINK, jsonObj.getBoolean(JSON_TAG_RESTAURANT_DRINK_IS_ACCEPTED)));
                }

                // Ratings array
                JSONArray ratingsJson = jsonObject.getJSONArray(JSON_TAG_RESTAURANT_RATINGS);
                // Populate ratings ArrayList
                JSONObject ratingObject;
                for (int i = 0; i < ratingsJson.length(); i++) {
                    ratingObject = ratingsJson.getJSONObject(i);
                    // Accessibility comes from
                    // RestaurantRating.Accessibility.getEnumTypeFromString applied to the raw
                    // string; the date and diet stay as plain strings.
                    ratings.add(new RestaurantRating(ratingObject.getInt(JSON_TAG_RESTAURANT_RATING_GRADE),
                            ratingObject.getInt(JSON_TAG_RESTAURANT_RATING_USER_ID),
                            ratingObject.getString(JSON_TAG_RESTAURANT_RATING_USERNAME),
                            ratingObject.getString(JSON_TAG_RESTAURANT_RATING_TEXT),
                            ratingObject.getString(JSON_TAG_RESTAURANT_RATING_DATE),
                            RestaurantRating.Accessibility.getEnumTypeFromString(ratingObject.getString(JSON_TAG_RESTAURANT_RATING_ACCESSIBILITY)),
                            ratingObject.getString(JSON_TAG_RESTAURANT_RATING_DIET))
                    );
                }

                // 1 marks a full parse and 2 any failure. onPostExecute closes the screen on 2.
                return 1;

            } catch (Exception e) {
                e.printStackTrace();
                return 2;
            }
        }

        @Override
        protected void onPostExecute(Integer results) {

            // After a failed request the lists hold only the items parsed before the error, and
            // restaurant may still be null, so the screen closes instead.
            if (results != 1) {
                Toast.makeText(RestaurantActivity.this, "Could not load the restaurant.", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            // The adapter must be set before setupWithViewPager, because the tab layout builds its
            // tabs from the adapter's page titles.
            setupViewPager(viewPager);
            tabLayout.setupWithViewPager(viewPager);
        }
    }
}
