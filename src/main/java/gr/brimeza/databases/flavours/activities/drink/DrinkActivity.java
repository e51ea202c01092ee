/*
 * Loads one drink from the server and shows it in three tabs: info, ingredients and ratings. It
 * also lets the user add an ingredient to the drink or rate it. onCreate reads the ItemSummary
 * from the launching Intent and sets up the toolbar, drawer, pager and floating button, then
 * starts DrinkTask. That task fills the drink, ingredients and ratings fields off the main thread.
 * Only when it succeeds does onPostExecute build the pager adapter from those fields, so the tabs
 * exist only after the fetch. The floating button picks an ingredient for AddIngredientToDrink to
 * post, or opens the rating screen, depending on the current tab.
 */
package gr.brimeza.databases.flavours.activities.drink;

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
import gr.brimeza.databases.flavours.activities.drink.fragments.DrinkInfoFragment;
import gr.brimeza.databases.flavours.activities.drink.fragments.DrinkIngredientsFragment;
import gr.brimeza.databases.flavours.activities.drink.fragments.DrinkRatingsFragment;
import gr.brimeza.databases.flavours.activities.ingredients.IngredientsActivity;
import gr.brimeza.databases.flavours.base.BaseActivity;
import gr.brimeza.databases.flavours.model.Drink;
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

public class DrinkActivity extends BaseActivity {

    /**
     * Request code passed to startActivityForResult for the ingredient picker; onActivityResult
     * acts only when the returned code matches it.
     */
    private static final int ADD_INGREDIENT_REQUEST = 911;

    /**
     * Summary of the drink taken from the launching Intent; its id builds both server requests and
     * its name titles the toolbar.
     */
    private ItemSummary mDrink;
    /**
     * Full drink details, null until DrinkTask succeeds; setupViewPager reads it, so the pager
     * must be built only after the task has finished.
     */
    private Drink drink;
    /**
     * Filled by DrinkTask in the background and handed to the ingredients tab when the pager is
     * built.
     */
    private ArrayList<Ingredient> ingredients = new ArrayList<>();
    private ArrayList<ItemRating> ratings = new ArrayList<>();
    private FloatingActionButton FAB;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Intent extra key under which the caller puts a Parcelable ItemSummary; onCreate requires the
     * extras to hold it.
     */
    public static final String BUNDLE_ARG_DRINK = "BUNDLE_ARG_DRINK";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drink);

        mDrink = getIntent().getExtras().getParcelable(BUNDLE_ARG_DRINK);

        Toolbar toolbar = findViewById(R.id.drink_toolbar);
        toolbar.setTitle(mDrink.getItemName());
        setSupportActionBar(toolbar);

        // Allow drawer in toolbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The up indicator is replaced by a menu icon, so the home button opens the drawer
            // instead of going up (see onOptionsItemSelected).
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
        }
        createDrawer();
        // Drink activity has no selection
        drawer.setSelection(-1L);


        viewPager = findViewById(R.id.drink_pager);
        // Shows the floating button on every tab but the first; position 0 is INFO, the first
        // fragment added in setupViewPager.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Refresh FAB visibility
                if (position == 0) {
                    // FAB is assigned a few lines below, but this callback only runs on a page
                    // change, after onCreate has finished.
                    FAB.hide();
                } else {
                    FAB.show();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        FAB = findViewById(R.id.drink_fab);
        // Initially hide FAB, only show on certain pagers
        FAB.hide();
        FAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tab indexes follow the addFrag order in setupViewPager: 1 is INGREDIENTS and 2
                // is RATINGS. Any other index does nothing.
                if (viewPager.getCurrentItem() == 1) {
                    Intent intent = new Intent(view.getContext(), IngredientsActivity.class);
                    // The picked ingredient comes back in onActivityResult under this request
                    // code.
                    startActivityForResult(intent, ADD_INGREDIENT_REQUEST);
                } else if (viewPager.getCurrentItem() == 2) {
                    Intent intent = new Intent(view.getContext(), RateItemActivity.class);
                    // The rating screen gets the drink summary itself under this key, and no
                    // result is awaited.
                    intent.putExtra("BUNDLE_RATE_ITEM_TYPE", mDrink);
                    startActivity(intent);
                }
            }
        });

        tabLayout = findViewById(R.id.drink_tabs);
        // Loads the drink off the main thread; the pager adapter and tabs are set up only when the
        // task finishes.
        new DrinkTask().execute();
    }

    /**
     * On click events for menu items
     * - Drawer open/close
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            drawer.openDrawer();
            // Consumes the event so the superclass does not also handle the home button.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * On back pressed event
     * - Drawer close
     */
    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only when the drawer is already closed does it leave
        // the activity.
        if (drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and other request codes are ignored. On success the extra holds the
        // chosen Ingredient, which is then posted to the server in the background.
        if (requestCode == ADD_INGREDIENT_REQUEST && resultCode == RESULT_OK) {
            Ingredient result = data.getParcelableExtra("INGREDIENT_PICK_RESULT");
            new AddIngredientToDrink().execute(result);
        }
    }

    /***
     * Initialize tabbed view depending on data
     * @param viewPager the viewpager on which we setup the tabs
     */
    private void setupViewPager(ViewPager viewPager) {
        // Fragments are added in a fixed order, and that order defines the tab positions tested by
        // the page listener and the floating button.
        DrinkPagerAdapter adapter = new DrinkPagerAdapter(getSupportFragmentManager());
        // Each fragment receives its data as arguments at this moment, so this must run after
        // DrinkTask has filled drink, ingredients and ratings.
        adapter.addFrag(DrinkInfoFragment.newInstance(drink), "INFO");
        adapter.addFrag(DrinkIngredientsFragment.newInstance(ingredients), "INGREDIENTS");
        adapter.addFrag(DrinkRatingsFragment.newInstance(ratings), "RATINGS");
        viewPager.setAdapter(adapter);
    }

    /**
     * Class that obtains the drink's info, ingredients and ratings
     */
    private class DrinkTask extends AsyncTask<Void, Void, Integer> {
        // JSON tags
        // SHOULD BE THE SAME VALUE AS IN THE SERVER
        static private final String JSON_TAG_DRINK_ID = "drink_id";
        static private final String JSON_TAG_DRINK_NAME = "drink_name";
        static private final String JSON_TAG_DRINK_DESCRIPTION = "drink_description";

        static private final String JSON_TAG_DRINK_HAS_ALCOHOL = "drinkHasAlcohol";

        static private final String JSON_TAG_DRINK_AVG_RATING = "rating_grade__avg";
        static private final String JSON_TAG_DRINK_AVG_RATING_OBJ = "averageRating";

        static private final String JSON_TAG_DRINK_INGREDIENTS = "ingredients";
        static private final String JSON_TAG_DRINK_INGREDIENT_NAME = "ingredient_name";
        static private final String JSON_TAG_DRINK_INGREDIENT_HAS_ALCOHOL = "ingredient_has_alcohol";

        static private final String JSON_TAG_DRINK_RATINGS = "ratings";
        static private final String JSON_TAG_DRINK_RATING_TEXT = "rating_text";
        static private final String JSON_TAG_DRINK_RATING_GRADE = "rating_grade";
        static private final String JSON_TAG_DRINK_RATING_DATE = "rating_date";
        static private final String JSON_TAG_DRINK_RATING_PORTION_SIZE = "rating_portion_size";
        static private final String JSON_TAG_DRINK_RATING_USERNAME = "username";
        static private final String JSON_TAG_DRINK_RATING_USER_ID = "user_id";

        static private final String JSON_TAG_DRINK_INFO = "drinkInfo";

        static private final String JSON_TAG_DRINK_RESTAURANT_NAME = "restaurantName";

        @Override
        protected Integer doInBackground(Void... voids) {
            // The drink id is appended to the base URL with a trailing slash, so id 7 gives the
            // base followed by "7/".
            String url = SessionManager.drinksUserViewUrl + mDrink.getId() + "/";
            Request request = new Request.Builder().url(url).build();
            try {
                // Any failure here, such as a network error, a missing body or a missing JSON key,
                // is caught below and reported as status 2.
                Response response = client.newCall(request).execute();
                // Process JSON
                JSONObject jObj = new JSONObject(response.body().string());
                JSONObject drinkInfo = jObj.getJSONObject(JSON_TAG_DRINK_INFO);
                // -1 marks an average that the server returned as null; DrinkInfoFragment hides
                // the rating line for this value.
                double drinkAvg = -1;

                if (!jObj.getJSONObject(JSON_TAG_DRINK_AVG_RATING_OBJ).isNull(JSON_TAG_DRINK_AVG_RATING)) {
                    drinkAvg = jObj.getJSONObject(JSON_TAG_DRINK_AVG_RATING_OBJ).getDouble(JSON_TAG_DRINK_AVG_RATING);
                }

                // Id, name and description come from the drinkInfo object, while the restaurant
                // name and alcohol flag are read from the top level of the response.
                drink = new Drink(drinkInfo.getInt(JSON_TAG_DRINK_ID),
                                  drinkInfo.getString(JSON_TAG_DRINK_NAME),
                                  jObj.getString(JSON_TAG_DRINK_RESTAURANT_NAME),
                                  drinkInfo.getString(JSON_TAG_DRINK_DESCRIPTION),
                                  jObj.getBoolean(JSON_TAG_DRINK_HAS_ALCOHOL),
                                  drinkAvg);


                // Ingredients
                JSONArray ingredientsJson = jObj.getJSONArray(JSON_TAG_DRINK_INGREDIENTS);
                // Appends to the activity's list fields from the background thread; they are read
                // only later, in onPostExecute on the main thread.
                for (int i = 0; i < ingredientsJson.length(); ++i) {
                    JSONObject ingredientItem = ingredientsJson.getJSONObject(i);
                    ingredients.add(new Ingredient(ingredientItem.getString(JSON_TAG_DRINK_INGREDIENT_NAME), ingredientItem.getBoolean(JSON_TAG_DRINK_INGREDIENT_HAS_ALCOHOL)));
                }
                // Ratings
                JSONArray ratingsJson = jObj.getJSONArray(JSON_TAG_DRINK_RATINGS);
                for (int i = 0; i < ratingsJson.length(); ++i) {
                    JSONObject ratingItem = ratingsJson.getJSONObject(i);
                    ratings.add(new ItemRating(ratingItem.getInt(JSON_TAG_DRINK_RATING_GRADE),
                            ratingItem.getInt(JSON_TAG_DRINK_RATING_USER_ID),
                            ratingItem.getString(JSON_TAG_DRINK_RATING_USERNAME),
                            ratingItem.getString(JSON_TAG_DRINK_RATING_TEXT),
                            ratingItem.getString(JSON_TAG_DRINK_RATING_DATE),
                            ItemRating.PortionSize.getEnumTypeFromString(ratingItem.getString(JSON_TAG_DRINK_RATING_PORTION_SIZE))));
                }
                // 1 tells onPostExecute that drink, ingredients and ratings are all filled.
                return 1;
            } catch (Exception e) {
                e.printStackTrace();
                return 2;
            }
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Process results
         *
         * @param status 1 = success
         *               2 = error
         */
        @Override
        protected void onPostExecute(Integer status) {
            // On error the activity closes, since every tab needs the loaded drink.
            if (status != 1) {
                Toast.makeText(DrinkActivity.this, "Could not load the drink.", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            setupViewPager(viewPager);
            // The tabs take their titles from the adapter's getPageTitle.
            tabLayout.setupWithViewPager(viewPager);
        }
    }

    private class AddIngredientToDrink extends AsyncTask<Ingredient, Void, Integer> {

        private static final String JSON_TAG_DRINK_ID = "drink";
        private static final String JSON_TAG_DRINK_INGREDIENT_NAME = "ingredient_name";

        @Override
        protected Integer doInBackground(Ingredient... ingredient) {
            // Sent as a form body: the drink id as text and the picked ingredient's name.
            FormBody body = new FormBody.Builder()
                    .add(JSON_TAG_DRINK_ID, "" + mDrink.getId())
                    .add(JSON_TAG_DRINK_INGREDIENT_NAME, ingredient[0].getName())
                    .build();

            Request request = new Request.Builder().url(SessionManager.addIngredientToDrinkUrl).post(body).build();
            // try-with-resources closes the response whether or not the status was successful.
            try (Response response = client.newCall(request).execute()) {
                // 0 means the server added it, 1 that it refused. 2 means the call itself failed.
                return response.isSuccessful() ? 0 : 1;
            } catch (Exception e) {
                e.printStackTrace();
                return 2;
            }
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // Status 0 shows success; 1 and 2 both show the same failure message.
            Toast.makeText(DrinkActivity.this, integer == 0 ? "Ingredient added." : "Ingredient was not added.", Toast.LENGTH_LONG).show();
        }
    }

    /***
     * Class for making tab pager adapters for drink tabs
     */
    private class DrinkPagerAdapter extends FragmentPagerAdapter {
        /**
         * The two lists are index-aligned, because addFrag appends to both; position n holds
         * fragment n and title n.
         */
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        DrinkPagerAdapter(FragmentManager fm) {
            super(fm);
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
}
