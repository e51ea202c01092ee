/*
 * Shows one food item across three swipeable tabs (info, ingredients, ratings) and lets the user
 * add an ingredient or write a rating. onCreate reads the ItemSummary from the intent, sets up the
 * toolbar, drawer, pager and floating button, then starts FoodTask. FoodTask fetches the food's
 * JSON in the background and fills food, ingredients and ratings. Only after it succeeds does it
 * build the pager adapter and tabs on the UI thread. The floating button's action depends on the
 * current page, and a picked ingredient comes back through onActivityResult, which posts it with
 * AddIngredientToFood.
 */
package gr.brimeza.databases.flavours.activities.food;

import android.app.Activity;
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
import gr.brimeza.databases.flavours.activities.RateItemActivity;
import gr.brimeza.databases.flavours.activities.food.fragments.FoodInfoFragment;
import gr.brimeza.databases.flavours.activities.food.fragments.FoodIngredientsFragment;
import gr.brimeza.databases.flavours.activities.food.fragments.FoodRatingsFragment;
import gr.brimeza.databases.flavours.activities.ingredients.IngredientsActivity;
import gr.brimeza.databases.flavours.base.BaseActivity;
import gr.brimeza.databases.flavours.model.Food;
import gr.brimeza.databases.flavours.model.Ingredient;
import gr.brimeza.databases.flavours.model.ItemRating;
import gr.brimeza.databases.flavours.model.ItemSummary;
import gr.brimeza.databases.flavours.session.SessionManager;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class FoodActivity extends BaseActivity {

    /**
     * Callers must put an ItemSummary under this key, because onCreate reads it without a check
     * and uses it for the title and both endpoints.
     */
    public static final String BUNDLE_ARG_FOOD = "BUNDLE_ARG_FOOD";
    /**
     * Lets onActivityResult tell the ingredient picker's result apart from any other result.
     */
    private static final int ADD_INGREDIENT_REQUEST = 420;

    /**
     * Null until FoodTask parses the response; setupViewPager hands it to the info tab.
     */
    private Food food;
    /**
     * Filled by FoodTask in its background method and handed to the ingredients tab once the load
     * succeeds; starts empty rather than null.
     */
    private ArrayList<Ingredient> ingredients = new ArrayList<>();
    private ArrayList<ItemRating> ratings = new ArrayList<>();
    /**
     * Summary passed in by the caller; its id builds both request URLs and it is forwarded
     * unchanged to the rating screen.
     */
    private ItemSummary mFood;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private FloatingActionButton FAB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_food);

        mFood = getIntent().getExtras().getParcelable(BUNDLE_ARG_FOOD);

        Toolbar toolbar = findViewById(R.id.food_toolbar);
        toolbar.setTitle(mFood.getItemName());
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
        }
        createDrawer();
        drawer.setSelection(-1);

        // Set up view pager
        viewPager = findViewById(R.id.food_pager);
        // The listener refers to FAB before FAB is looked up below, which works because it only
        // runs on later page changes. Page 0 (INFO) has no action, so the button is hidden there
        // and shown on pages 1 and 2.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                if (i == 0) {
                    FAB.hide();
                } else {
                    FAB.show();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // Set up FAB
        FAB = findViewById(R.id.food_fab);
        // Starts hidden to match the INFO tab that the pager shows first.
        FAB.hide();
        FAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Page indexes follow the addFrag order in setupViewPager: 1 is INGREDIENTS and 2
                // is RATINGS, so reordering the tabs means changing these checks too.
                if (viewPager.getCurrentItem() == 1) {
                    Intent intent = new Intent(view.getContext(), IngredientsActivity.class);
                    startActivityForResult(intent, ADD_INGREDIENT_REQUEST);
                } else if (viewPager.getCurrentItem() == 2) {
                    // WRITE REVIEW
                    Intent intent = new Intent(view.getContext(), RateItemActivity.class);
                    // The rating screen gets the same summary and is started without asking for a
                    // result.
                    intent.putExtra("BUNDLE_RATE_ITEM_TYPE", mFood);
                    startActivity(intent);
                }
            }
        });


        // Set up tab layout
        tabLayout = findViewById(R.id.food_tabs);

        // Execute asyncTask
        new FoodTask().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mItem) {
        // The home button opens the navigation drawer rather than navigating up, matching the menu
        // icon set in onCreate.
        switch (mItem.getItemId()) {
            case android.R.id.home:
                drawer.openDrawer();
                return true;
        }
        return super.onOptionsItemSelected(mItem);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // closed.
        if (drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a picker result with RESULT_OK is handled; a cancelled pick is ignored.
        if (requestCode == ADD_INGREDIENT_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                Ingredient ingredient = data.getParcelableExtra("INGREDIENT_PICK_RESULT");
                // Posts the picked ingredient in the background; the ingredients tab on screen is
                // not changed by this call.
                new AddIngredientToFood().execute(ingredient);
            }
        }
    }

    /**
     * Custom adapter to set up the view pager in food activity
     */
    private class FoodPagerAdapter extends FragmentPagerAdapter {

        /**
         * These two parallel lists are kept in step by addFrag, so index i gives both a tab's
         * fragment and its title.
         */
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        FoodPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Returns the fragment built in advance at that position rather than creating a new
            // one.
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
     * Runs only after FoodTask succeeds, so food, ingredients and ratings are filled. The addFrag
     * order fixes tab indexes 0, 1 and 2, which the floating button checks.
     */
    private void setupViewPager(ViewPager viewPager) {
        FoodPagerAdapter adapter = new FoodPagerAdapter(getSupportFragmentManager());
        adapter.addFrag(FoodInfoFragment.newInstance(food), "INFO");
        adapter.addFrag(FoodIngredientsFragment.newInstance(ingredients), "INGREDIENTS");
        adapter.addFrag(FoodRatingsFragment.newInstance(ratings), "RATINGS");
        viewPager.setAdapter(adapter);
    }

    /**
     * Loads the food's details and returns 1 on success or 2 if any step throws. onPostExecute
     * then either builds the tabs or closes the screen.
     */
    private class FoodTask extends AsyncTask<Void, Void, Integer> {

        /**
         * The top-level keys are foodInfo, restaurantName, averageRating, ingredients and ratings;
         * the other keys are read from inside those objects or arrays.
         */
        private static final String JSON_TAG_FOOD_INFO = "foodInfo";
        private static final String JSON_TAG_FOOD_NAME = "food_name";
        private static final String JSON_TAG_FOOD_ID = "food_id";
        private static final String JSON_TAG_FOOD_RESTAURANT_NAME = "restaurantName";
        private static final String JSON_TAG_FOOD_DESCRIPTION = "food_description";
        private static final String JSON_TAG_FOOD_CALORIES = "food_calories";
        private static final String JSON_TAG_FOOD_AVG_RATING_OBJ = "averageRating";
        private static final String JSON_TAG_FOOD_AVG_RATING = "rating_grade__avg";
        private static final String JSON_TAG_FOOD_INGREDIENTS = "ingredients";
        private static final String JSON_TAG_FOOD_INGREDIENT_NAME = "ingredient_name";
        private static final String JSON_TAG_FOOD_INGREDIENT_HAS_ALCOHOL = "ingredient_has_alcohol";
        private static final String JSON_TAG_FOOD_RATINGS = "ratings";
        private static final String JSON_TAG_FOOD_RATING_GRADE = "rating_grade";
        private static final String JSON_TAG_FOOD_RATING_USER_ID = "user_id";
        private static final String JSON_TAG_FOOD_RATING_USERNAME = "username";
        private static final String JSON_TAG_FOOD_RATING_TEXT = "rating_text";
        private static final String JSON_TAG_FOOD_RATING_DATE = "rating_date";
        private static final String JSON_TAG_FOOD_RATING_PORTION_SIZE = "rating_portion_size";

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // For example, id 7 gives the base URL followed by "7/".
            String foodEndpoint = SessionManager.foodsUserViewUrl + mFood.getId() + "/";

            Request request = new Request.Builder().url(foodEndpoint).build();
            String jsonData = null;

            try {
                Response response = client.newCall(request).execute();
                jsonData = response.body().string();
                JSONObject foodObject = new JSONObject(jsonData);

                JSONObject foodBasicInfo = foodObject.getJSONObject(JSON_TAG_FOOD_INFO);

                // The value -1 marks "no average". It stays -1 when rating_grade__avg is JSON
                // null, and FoodInfoFragment hides the rating line in that case.
                double avgRating = -1;

                if (!foodObject.getJSONObject(JSON_TAG_FOOD_AVG_RATING_OBJ).isNull(JSON_TAG_FOOD_AVG_RATING)) {
                    avgRating = foodObject.getJSONObject(JSON_TAG_FOOD_AVG_RATING_OBJ).getDouble(JSON_TAG_FOOD_AVG_RATING);
                }

                // org.json's getString turns a JSON null into the text "null", so that text maps
                // to -1, and text such as "350" parses to 350. Any other non-numeric text throws,
                // and the whole load returns 2.
                String cal_string = foodBasicInfo.getString(JSON_TAG_FOOD_CALORIES);
                int cal = (cal_string.equals("null")) ? -1 : Integer.parseInt(cal_string);

                // The restaurant name comes from the top level, not from foodInfo. The description
                // may also be the text "null", which FoodInfoFragment checks for.
                food = new Food(foodBasicInfo.getInt(JSON_TAG_FOOD_ID),
                        foodBasicInfo.getString(JSON_TAG_FOOD_NAME),
                        foodObject.getString(JSON_TAG_FOOD_RESTAURANT_NAME),
                        foodBasicInfo.getString(JSON_TAG_FOOD_DESCRIPTION),
                        cal,
                        avgRating);

                JSONArray ingredientsJson = foodObject.getJSONArray(JSON_TAG_FOOD_INGREDIENTS);

                // Each ingredient is appended in server order; an empty array leaves the list
                // empty and the tab shows no rows.
                for (int i = 0; i < ingredientsJson.length(); i++) {
                    JSONObject ingredientObject = ingredientsJson.getJSONObject(i);

                    Ingredient ingredient = new Ingredient(
                            ingredientObject.getString(JSON_TAG_FOOD_INGREDIENT_NAME),
                            ingredientObject.getBoolean(JSON_TAG_FOOD_INGREDIENT_HAS_ALCOHOL));

                    ingredients.add(ingredient);
                }

                JSONArray ratingsJson = foodObject.getJSONArray(JSON_TAG_FOOD_RATINGS);

                // Each rating's portion size text is turned into the enum by
                // ItemRating.PortionSize.getEnumTypeFromString.
                for (int i = 0; i < ratingsJson.length(); i++) {
                    JSONObject ratingObject = ratingsJson.getJSONObject(i);

                    ItemRating rating = new ItemRating(
                            ratingObject.getInt(JSON_TAG_FOOD_RATING_GRADE),
                            ratingObject.getInt(JSON_TAG_FOOD_RATING_USER_ID),
                            ratingObject.getString(JSON_TAG_FOOD_RATING_USERNAME),
                            ratingObject.getString(JSON_TAG_FOOD_RATING_TEXT),
                            ratingObject.getString(JSON_TAG_FOOD_RATING_DATE),
                            ItemRating.PortionSize.getEnumTypeFromString(ratingObject.getString(JSON_TAG_FOOD_RATING_PORTION_SIZE)));

                    ratings.add(rating);
                }
                // Any exception, whether from the network, a missing key or a number parse, lands
                // in the catch and returns 2. Items already added before the failure stay in the
                // lists.
                return 1;
            } catch (Exception e) {
                e.printStackTrace();
                return 2;
            }
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // Runs on the UI thread, which is why the pager and tabs are built here and not in
            // doInBackground. A failed load closes the screen, as food may still be null.
            if (integer != 1) {
                Toast.makeText(FoodActivity.this, "Could not load the food.", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            // The pager is built only here, after a successful load, so the fragments receive
            // filled data; the tabs then take their titles from getPageTitle.
            setupViewPager(viewPager);
            tabLayout.setupWithViewPager(viewPager);
        }
    }

    /**
     * Posts the food id and the ingredient name as form fields; only the first argument passed to
     * execute is used.
     */
    private class AddIngredientToFood extends AsyncTask<Ingredient, Void, Integer> {

        private static final String JSON_TAG_FOOD_ID = "food";
        private static final String JSON_TAG_FOOD_INGREDIENT_NAME = "ingredient_name";

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Integer doInBackground(Ingredient... ingredients) {
            // The id is turned into text by concatenation, so id 7 is sent as "7".
            FormBody formBody = new FormBody.Builder()
                    .add(JSON_TAG_FOOD_ID, mFood.getId() + "")
                    .add(JSON_TAG_FOOD_INGREDIENT_NAME, ingredients[0].getName())
                    .build();

            Request request = new Request.Builder().url(SessionManager.addIngredientToFoodUrl)
                    .post(formBody).build();

            try (Response response = client.newCall(request).execute()) {
                // 0 means the server added it, 1 that it refused; 2 means the call threw.
                return response.isSuccessful() ? 0 : 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached only when the call threw.
            return 2;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // Only 0 counts as success, so a refusal (1) and an exception (2) show the same
            // message.
            CharSequence text = integer == 0 ? "Ingredient added." : "Ingredient was not added.";
            int duration = Toast.LENGTH_LONG;

            Toast toast = Toast.makeText(FoodActivity.this, text, duration);
            toast.show();
        }
    }
}
