/*
 * Shows one user's profile as a tabbed screen. onCreate reads the user id and name from the
 * launching Intent, sets up the toolbar and drawer, and starts ProfileTask. That task fetches the
 * profile as JSON on a background thread and fills the profile field and three rating-list fields.
 * When the task reports success, onPostExecute builds a ProfilePagerAdapter with four fragments
 * made from those fields and binds it to the ViewPager and tabs; on failure the screen closes with
 * a toast. Because the pager is set up only after the load, the tabs stay empty while the request
 * runs.
 */
package gr.brimeza.databases.flavours.activities.profile;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import gr.brimeza.databases.flavours.R;
import gr.brimeza.databases.flavours.activities.profile.fragments.ProfileDrinkRatingsFragment;
import gr.brimeza.databases.flavours.activities.profile.fragments.ProfileFoodRatingsFragment;
import gr.brimeza.databases.flavours.activities.profile.fragments.ProfileInfoFragment;
import gr.brimeza.databases.flavours.activities.profile.fragments.ProfileRestaurantRatingsFragment;
import gr.brimeza.databases.flavours.base.BaseActivity;
import gr.brimeza.databases.flavours.model.DietSummary;
import gr.brimeza.databases.flavours.model.IngredientSummary;
import gr.brimeza.databases.flavours.model.ItemRating;
import gr.brimeza.databases.flavours.model.Profile;
import gr.brimeza.databases.flavours.model.RestaurantRating;
import gr.brimeza.databases.flavours.model.RestaurantSummary;
import gr.brimeza.databases.flavours.session.SessionManager;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity  {

    /**
     * Id of the profile being shown, read from the Intent. It is used both in the request URL and
     * to tell whether the viewer is looking at their own profile.
     */
    private int profileID;

    /**
     * Intent extra keys that the launching caller sets; onCreate reads both.
     */
    public static final String BUNDLE_USER_ID = "BUNDLE_USER_ID";
    public static final String BUNDLE_USER_NAME = "BUNDLE_USER_NAME";

    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Filled by ProfileTask on the background thread and handed to the tab fragments afterwards.
     * They start empty, so a profile with no ratings gives empty tabs, not null lists.
     */
    private ArrayList<ItemRating> drinkRatings = new ArrayList<>();
    private ArrayList<ItemRating> foodRatings = new ArrayList<>();
    private ArrayList<RestaurantRating> restaurantRatings = new ArrayList<>();


    /**
     * Stays null until ProfileTask parses the response; it is read only in setupViewPager, which
     * runs only on success.
     */
    private Profile profileUserView;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        Bundle bundle = getIntent().getExtras();
        profileID = bundle.getInt(BUNDLE_USER_ID);
        String userName = bundle.getString(BUNDLE_USER_NAME);

        Toolbar toolbar = findViewById(R.id.profile_toolbar);

        toolbar.setTitle(userName);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The up button shows a menu icon, and onOptionsItemSelected turns a press on it into
            // opening the drawer instead of navigating up.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
        }

        createDrawer();

        viewPager = findViewById(R.id.profile_pager);
        tabLayout = findViewById(R.id.profile_tabs);

        // The pager and tabs are bound only when this task finishes, in onPostExecute.
        new ProfileTask().execute();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            drawer.openDrawer();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, and leaves the screen only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }



    /**
     * The Integer result is a status code: 1 once every part of the response has parsed, 2 after
     * any exception.
     */
    private class ProfileTask extends AsyncTask<Void,Void,Integer> {

        /**
         * Keys of the response body. The top-level object holds userInfo and the three rating
         * arrays; userInfo holds scalar fields plus the owns, diets and ingredients arrays. Food,
         * drink and restaurant ratings share the same key names for each entry, and only the
         * containing array differs.
         */
        private static final String JSON_TAG_PROFILE_INFO = "userInfo";
        private static final String JSON_TAG_RESTAURANTS_OWNED = "owns";
        private static final String JSON_TAG_RESTAURANT_OWNED_ID = "restaurant_id";
        private static final String JSON_TAG_RESTAURANT_OWNED_NAME = "restaurant_name";

        private static final String JSON_TAG_DIETS_FOLLOWED = "diets";
        private static final String JSON_TAG_DIET_FOLLOWED_ID = "diet_id";
        private static final String JSON_TAG_DIET_FOLLOWED_NAME = "diet_name";

        private static final String JSON_TAG_INGREDIENTS_PROHIBITED = "ingredients";
        private static final String JSON_TAG_INGREDIENTS_PROHIBITED_NAME = "ingredient_name";

        private static final String JSON_TAG_PROFILE_AGE = "age";
        private static final String JSON_TAG_PROFILE_REVIEWS_NUMBER = "reviewsNumber";
        private static final String JSON_TAG_PROFILE_USERNAME = "username";
        private static final String JSON_TAG_PROFILE_EMAIL = "email";

        private static final String JSON_TAG_FOOD_RATINGS = "foodRatings";
        private static final String JSON_TAG_FOOD_RATING_GRADE = "rating_grade";
        private static final String JSON_TAG_FOOD_RATING_USER_ID = "user_id";
        private static final String JSON_TAG_FOOD_RATING_USERNAME = "username";
        private static final String JSON_TAG_FOOD_RATING_TEXT = "rating_text";
        private static final String JSON_TAG_FOOD_RATING_DATE = "rating_date";
        private static final String JSON_TAG_FOOD_RATING_PORTION_SIZE = "rating_portion_size";

        private static final String JSON_TAG_DRINK_RATINGS = "drinkRatings";
        private static final String JSON_TAG_DRINK_RATING_GRADE = "rating_grade";
        private static final String JSON_TAG_DRINK_RATING_USER_ID = "user_id";
        private static final String JSON_TAG_DRINK_RATING_USERNAME = "username";
        private static final String JSON_TAG_DRINK_RATING_TEXT = "rating_text";
        private static final String JSON_TAG_DRINK_RATING_DATE = "rating_date";
        private static final String JSON_TAG_DRINK_RATING_PORTION_SIZE = "rating_portion_size";

        private static final String JSON_TAG_RESTAURANT_RATINGS = "restaurantRatings";
        private static final String JSON_TAG_RESTAURANT_RATING_GRADE = "rating_grade";
        private static final String JSON_TAG_RESTAURANT_RATING_USER_ID = "user_id";
        private static final String JSON_TAG_RESTAURANT_RATING_USERNAME = "username";
        private static final String JSON_TAG_RESTAURANT_RATING_TEXT = "rating_text";
        private static final String JSON_TAG_RESTAURANT_RATING_DATE = "rating_date";
        private static final String JSON_TAG_RESTAURANT_RATING_ACCESSIBILITY = "rating_accessibility";
        private static final String JSON_TAG_RESTAURANT_RATING_DIET = "diet_name";


        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // The id is appended as a path segment with a trailing slash, so for id 7 the request
            // goes to the base profile URL followed by "7/". The execute call below blocks, which
            // is why this runs off the main thread.
            String url = SessionManager.profileUserViewUrl + profileID + "/";
            Request request = new Request.Builder().url(url).build();

            try {
                Response response = client.newCall(request).execute();
                // Reads the whole body as text whatever the HTTP status. A body that is not the
                // expected JSON fails in the JSONObject constructor and lands in the catch.
                String jsonData = response.body().string();
                JSONObject Jobject = new JSONObject(jsonData);
                // getJSONObject, getJSONArray, getInt and getString throw on a missing key or a
                // wrong type, so one absent field ends the load with status 2.
                JSONObject JProfileInfo = Jobject.getJSONObject(JSON_TAG_PROFILE_INFO);

                ArrayList<RestaurantSummary> restaurantOwnerSummaries = new ArrayList<>();
                JSONArray JRestaurantsOwned = JProfileInfo.getJSONArray(JSON_TAG_RESTAURANTS_OWNED);

                for (int i = 0; i < JRestaurantsOwned.length(); i++) {
                    JSONObject objectIn = JRestaurantsOwned.getJSONObject(i);
                    restaurantOwnerSummaries.add(new RestaurantSummary(
                            objectIn.getInt(JSON_TAG_RESTAURANT_OWNED_ID),
                            objectIn.getString(JSON_TAG_RESTAURANT_OWNED_NAME)

                    ));
                }


                ArrayList<DietSummary> dietSummaries = new ArrayList<>();
                JSONArray JDietsFollowed = JProfileInfo.getJSONArray(JSON_TAG_DIETS_FOLLOWED);

                for (int i = 0; i < JDietsFollowed.length(); i++) {
                    JSONObject objectIn = JDietsFollowed.getJSONObject(i);
                    dietSummaries.add(new DietSummary(
                            objectIn.getInt(JSON_TAG_DIET_FOLLOWED_ID),
                            objectIn.getString(JSON_TAG_DIET_FOLLOWED_NAME)

                    ));
                }



                // Prohibited ingredients carry only a name, with no id, unlike owned restaurants
                // and diets.
                ArrayList<IngredientSummary> ingredientSummaries = new ArrayList<>();
                JSONArray JIngredientsProhibited = JProfileInfo.getJSONArray(JSON_TAG_INGREDIENTS_PROHIBITED);

                for (int i = 0; i < JIngredientsProhibited.length(); i++) {
                    JSONObject objectIn = JIngredientsProhibited.getJSONObject(i);
                    ingredientSummaries.add(new IngredientSummary(
                            objectIn.getString(JSON_TAG_INGREDIENTS_PROHIBITED_NAME)

                    ));
                }


                // Built only after its three sub-lists are parsed; it takes the id from the
                // Intent, not from the JSON.
                profileUserView = new Profile(profileID,
                        JProfileInfo.getInt(JSON_TAG_PROFILE_AGE),
                        JProfileInfo.getInt(JSON_TAG_PROFILE_REVIEWS_NUMBER),
                        JProfileInfo.getString(JSON_TAG_PROFILE_USERNAME),
                        JProfileInfo.getString(JSON_TAG_PROFILE_EMAIL),
                        restaurantOwnerSummaries,
                        dietSummaries,
                        ingredientSummaries);

                JSONArray JFoodRatings = Jobject.getJSONArray(JSON_TAG_FOOD_RATINGS);

                for (int i = 0; i < JFoodRatings.length(); i++) {
                    JSONObject objectIn = JFoodRatings.getJSONObject(i);
                    foodRatings.add(new ItemRating(
                            objectIn.getInt(JSON_TAG_FOOD_RATING_GRADE),
                            objectIn.getInt(JSON_TAG_FOOD_RATING_USER_ID),
                            objectIn.getString(JSON_TAG_FOOD_RATING_USERNAME),
                            objectIn.getString(JSON_TAG_FOOD_RATING_TEXT),
                            objectIn.getString(JSON_TAG_FOOD_RATING_DATE),
                            ItemRating.PortionSize.getEnumTypeFromString(objectIn.getString(JSON_TAG_FOOD_RATING_PORTION_SIZE))
                    ));
                }

                JSONArray JDrinkRatings = Jobject.getJSONArray(JSON_TAG_DRINK_RATINGS);

                for (int i = 0; i < JDrinkRatings.length(); i++) {
                    JSONObject objectIn = JDrinkRatings.getJSONObject(i);
                    drinkRatings.add(new ItemRating(
                            objectIn.getInt(JSON_TAG_DRINK_RATING_GRADE),
                            objectIn.getInt(JSON_TAG_DRINK_RATING_USER_ID),
                            objectIn.getString(JSON_TAG_DRINK_RATING_USERNAME),
                            objectIn.getString(JSON_TAG_DRINK_RATING_TEXT),
                            objectIn.getString(JSON_TAG_DRINK_RATING_DATE),
                            ItemRating.PortionSize.getEnumTypeFromString(objectIn.getString(JSON_TAG_DRINK_RATING_PORTION_SIZE))

                    ));
                }

                JSONArray JRestaurantRatings = Jobject.getJSONArray(JSON_TAG_RESTAURANT_RATINGS);

                for (int i = 0; i < JRestaurantRatings.length(); i++) {
                    JSONObject objectIn = JRestaurantRatings.getJSONObject(i);
                    // Restaurant ratings carry an accessibility value and a diet name in place of
                    // a portion size.
                    restaurantRatings.add(new RestaurantRating(
                            objectIn.getInt(JSON_TAG_RESTAURANT_RATING_GRADE),
                            objectIn.getInt(JSON_TAG_RESTAURANT_RATING_USER_ID),
                            objectIn.getString(JSON_TAG_RESTAURANT_RATING_USERNAME),
                            objectIn.getString(JSON_TAG_RESTAURANT_RATING_TEXT),
                            objectIn.getString(JSON_TAG_RESTAURANT_RATING_DATE),
                            RestaurantRating.Accessibility.getEnumTypeFromString(objectIn.getString(JSON_TAG_RESTAURANT_RATING_ACCESSIBILITY)),
                            objectIn.getString(JSON_TAG_RESTAURANT_RATING_DIET)

                    ));
                }
                // Reached only when every lookup above has succeeded.
                return 1;
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, whether network or parsing, collapses into this single code; the
                // printed stack trace is the only record of which one it was.
                return 2;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the main thread after doInBackground returns, so the fields it filled can be
            // read here and views can be touched. A failed load closes the screen, as the profile
            // may still be null.
            if (result != 1) {
                Toast.makeText(ProfileActivity.this, "Could not load the profile.", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            // Sets the adapter before setupWithViewPager, so the tabs are created from its page
            // titles.
            setupViewPager(viewPager);
            tabLayout.setupWithViewPager(viewPager);

        }
    }

    /**
     * Holds pages in two parallel lists that addFrag keeps index-aligned, so position n maps to
     * the n-th fragment and the n-th title. setupViewPager adds all pages before the adapter is
     * set on the pager.
     */
    private class ProfilePagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();


        ProfilePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Appends to both lists together. Adding to only one would pair titles with the wrong
         * pages and could make getPageTitle throw for the last positions.
         */
        void addFrag(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    private void setupViewPager(ViewPager viewPager) {
        // Uses the activity's fragment manager, since the pager sits directly in the activity's
        // layout.
        ProfilePagerAdapter adapter = new ProfilePagerAdapter(getSupportFragmentManager());

        // The flag is true when the viewed id equals the signed-in user's id, for example viewing
        // profile 7 while logged in as user 7, and it is passed to the info tab. The order of
        // these calls is the on-screen tab order: INFO, FOODS, DRINKS, PLACES.
        adapter.addFrag(ProfileInfoFragment.newInstance(profileUserView, profileID == sessionManager.getUserId()), "INFO");
        adapter.addFrag(ProfileFoodRatingsFragment.newInstance(foodRatings), "FOODS");
        adapter.addFrag(ProfileDrinkRatingsFragment.newInstance(drinkRatings), "DRINKS");
        adapter.addFrag(ProfileRestaurantRatingsFragment.newInstance(restaurantRatings), "PLACES");

        viewPager.setAdapter(adapter);
    }

}
