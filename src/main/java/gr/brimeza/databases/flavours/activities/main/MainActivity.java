/*
 * Shows restaurants from the server on two pager pages, a list and a map, both built from the one
 * restaurants list. MainTask turns the filter fields (chosen types, maximum distance, maximum
 * calories) into a query, fetches and parses the restaurants, then replaces the pager adapter so
 * both pages are rebuilt. The filter dialogs in the toolbar popup set those fields and start
 * MainTask. The distance filter first asks for location permission, and onRequestPermissionsResult
 * restarts the task. A successful query build clears the filters, so each one normally applies to
 * a single fetch.
 */
package gr.brimeza.databases.flavours.activities.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import gr.brimeza.databases.flavours.R;
import gr.brimeza.databases.flavours.activities.AddRestaurantActivity;
import gr.brimeza.databases.flavours.activities.main.fragments.MainListFragment;
import gr.brimeza.databases.flavours.activities.main.fragments.MainMapFragment;
import gr.brimeza.databases.flavours.base.BaseActivity;
import gr.brimeza.databases.flavours.model.Restaurant;
import gr.brimeza.databases.flavours.session.SessionManager;

import java.util.ArrayList;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    /**
     * Page 0 is the list and page 1 the map; getItem, the map toggle, onBackPressed and
     * onPageSelected all rely on this order.
     */
    private static final int NUM_PAGES = 2;

    /**
     * Matched in onRequestPermissionsResult; both the distance dialog and MainTask request
     * permission with this code.
     */
    private static final int LOCATION_PERMISSIONS_REQUEST_CODE_FOR_DISTANCE_FILTER = 9000;

    /**
     * Hidden on the map page and shown again on the list page by onPageSelected.
     */
    private FloatingActionButton FAB;
    private ViewPager viewPager;
    /**
     * Set in onCreateOptionsMenu; onPageSelected returns early while it is still null.
     */
    private MenuItem menuMapItem;

    /**
     * Cleared in MainTask.onPreExecute and filled in doInBackground. It is handed to each page
     * fragment whenever the pager creates one.
     */
    private ArrayList<Restaurant> restaurants = new ArrayList<>();
    /**
     * Positions checked in the type dialog, which are indices into R.array.restaurant_type.
     * Restaurant.RestaurantType.getWorkingTypeFromId converts them to query values.
     */
    private ArrayList<Integer> mSelectedRestaurantTypes = new ArrayList<>(); //for filtering
    /**
     * Maximum distance in meters typed by the user; -1 means no distance filter.
     */
    private int maxDistance = -1;
    /**
     * Maximum calories typed by the user; -1 means no calorie filter.
     */
    private int maxCalories = -1;

    @Override
    public void onBackPressed() {
        // Back closes the drawer first, then returns from the map page to the list, and only after
        // that leaves the screen.
        if(drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else if(viewPager.getCurrentItem() == 1) {
            //if on the map tab, go back to the first one
            viewPager.setCurrentItem(0);
        } else {
            //else regular behaviour
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_toolbar_menu, menu);

        // Kept so onPageSelected can switch its icon between map and list.
        menuMapItem = menu.findItem(R.id.main_toolbar_menu_map);

        return true;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.main_toolbar_menu_filter:
                //filtering menu
                View menuItemView = findViewById(R.id.main_toolbar_menu_filter);
                // The popup is anchored to the toolbar's filter button view, found by the same id
                // as the menu item.
                PopupMenu popup = new PopupMenu(this, menuItemView);

                popup.inflate(R.menu.main_filters_popup_menu);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        // One builder per popup choice; each case below sets its own view, title
                        // and buttons on it.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getThemedContext());
                        LayoutInflater inflater = getLayoutInflater();

                        switch (item.getItemId()) {
                            case R.id.main_filters_type:
                                // Passing null opens every box unchecked each time, and the
                                // selections are tracked only in mSelectedRestaurantTypes.
                                builder.setTitle(R.string.main_filters_menu_type)
                                        .setMultiChoiceItems(R.array.restaurant_type, null,
                                                new DialogInterface.OnMultiChoiceClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which,
                                                                        boolean isChecked) {
                                                        // Boxing which with Integer.valueOf makes remove
                                                        // delete the matching value rather than the element
                                                        // at position which. For example, unchecking item 3
                                                        // when the list is [1, 3] leaves [1].
                                                        if (isChecked) {
                                                            // If the user checked the item, add it to the selected items
                                                            mSelectedRestaurantTypes.add(which);
                                                        } else if (mSelectedRestaurantTypes.contains(which)) {
                                                            // Else, if the item is already in the array, remove it
                                                            mSelectedRestaurantTypes.remove(Integer.valueOf(which));
                                                        }
                                                    }
                                                })
                                        .setPositiveButton(R.string.main_filters_dialog_positive, new DialogInterface.OnClickListener() {
                                            // Confirming starts a fetch with the chosen types, and
                                            // the task clears them once the query is built.
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                //make a CONNECTION
                                                //to the server
                                                new MainTask().execute();
                                            }
                                        })
                                        .setNegativeButton(R.string.main_filters_dialog_cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Cancelling drops every type choice held in the
                                                // list.
                                                mSelectedRestaurantTypes.clear();
                                            }
                                        });
                                builder.create().show();
                                break;
                            case R.id.main_filters_distance:
                                //reset previous setting
                                maxDistance = -1;

                                // Inflated fresh each time, so the field starts empty; it is final
                                // so the button listener can read it.
                                final View customDistanceDialogView = inflater.inflate(R.layout.dialog_filter_by_distance, null);
                                builder.setView(customDistanceDialogView)
                                        .setTitle(R.string.main_filters_menu_distance)
                                        .setPositiveButton(R.string.main_filters_dialog_positive, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // An empty field leaves maxDistance at -1, so the
                                                // fetch then runs without a distance filter.
                                                String tmp = ((EditText)customDistanceDialogView.findViewById(R.id.dialog_filter_distance)).getText().toString();

                                                //if not default
                                                if(!tmp.isEmpty()) {
                                                    maxDistance = Integer.parseInt(tmp);
                                                }

                                                //check if user has set permissions
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //do the check only for API 23+
                                                    // Location is requested only when neither fine nor
                                                    // coarse permission is granted, since either one is
                                                    // enough to continue. After a request, the fetch is
                                                    // started from onRequestPermissionsResult rather
                                                    // than here.
                                                    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                                                            != PackageManager.PERMISSION_GRANTED
                                                            && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                                                            != PackageManager.PERMISSION_GRANTED) {
                                                        // request location permission, on return, perform correct setup
                                                        String[] permissions = new String[2];
                                                        permissions[0] = Manifest.permission.ACCESS_FINE_LOCATION;
                                                        permissions[1] = Manifest.permission.ACCESS_COARSE_LOCATION;
                                                        requestPermissions(permissions, LOCATION_PERMISSIONS_REQUEST_CODE_FOR_DISTANCE_FILTER);
                                                    } else {
                                                        //if current permissions are granted
                                                        new MainTask().execute();
                                                    }
                                                } else {
                                                    //permissions are granted at install time
                                                    new MainTask().execute();
                                                }
                                            }
                                        })
                                        .setNegativeButton(R.string.main_filters_dialog_cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Keeps the distance filter off; the value was
                                                // already reset when the dialog opened.
                                                maxDistance = -1;
                                            }
                                        });
                                builder.create().show();
                                break;
                            case R.id.main_filters_calories:
                                //reset previous setting
                                maxCalories = -1;
                                final View customCaloriesDialogView = inflater.inflate(R.layout.dialog_filter_by_calories, null);
                                builder.setView(customCaloriesDialogView)
                                        .setTitle(R.string.main_filters_menu_calories)
                                        .setPositiveButton(R.string.main_filters_dialog_positive, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // As with distance, an empty field keeps -1. No
                                                // permission is needed here, so the fetch starts
                                                // straight away.
                                                String tmp = ((EditText)customCaloriesDialogView.findViewById(R.id.dialog_filter_calories)).getText().toString();

                                                if(!tmp.isEmpty()) {
                                                    maxCalories = Integer.parseInt(tmp);
                                                }

                                                //else default (-1)
                                                new MainTask().execute();
                                            }
                                        })
                                        .setNegativeButton(R.string.main_filters_dialog_cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                maxCalories = -1;
                                            }
                                        });
                                builder.create().show();
                                break;
                            case R.id.main_filters_clear:
                                //clear choices
                                mSelectedRestaurantTypes.clear();
                                maxDistance = -1;
                                maxCalories = -1;

                                //make request to the server
                                new MainTask().execute();
                                break;
                            default:
                                break;
                        }

                        return false;
                    }
                });

                popup.show();
                return true;
            case R.id.main_toolbar_menu_map:
                //change view
                if(viewPager.getCurrentItem() == 0) { //if the page is 0, user requests map
                    viewPager.setCurrentItem(1);
                } else if(viewPager.getCurrentItem() == 1) { //if the page is 1, user requests list
                    viewPager.setCurrentItem(0);
                } //if by accident non of two pages, do nothing

                return true;
            case android.R.id.home:
                // The home button shows the menu icon set in onCreate and opens the drawer.
                drawer.openDrawer();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitle(getString(R.string.main_toolbar_title));
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true); //show hamburger icon (actually unrelated to action bar)
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp); //display the icon

        }

        //setup navigation drawer (show the icon and all)
        createDrawer();

        FAB = findViewById(R.id.main_fab);
        FAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started with startActivity, so no result comes back to this screen.
                Intent intent = new Intent(v.getContext(), AddRestaurantActivity.class);
                startActivity(intent);
            }
        });

        viewPager = findViewById(R.id.main_pager);
        // Keeps the toolbar toggle icon and the add button in step with the visible page, whether
        // the page changed by swipe or by the toggle.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // The menu may not be inflated yet when a page is first selected.
                if(menuMapItem == null)
                    return;

                if(i == 0) {
                    //then we are in list page
                    menuMapItem.setIcon(R.drawable.ic_map_black_24dp); //set button to open map page
                    FAB.show(); //FAB has add restaurant functionality
                } else { //i == 1
                    //then we are in map page
                    menuMapItem.setIcon(R.drawable.ic_list_black_24dp); //set button to open list page
                    FAB.hide(); //do not permanently remove that, simply visually hide it, retain functionality
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // This first adapter shows the still empty list; MainTask's onPostExecute replaces it once
        // data arrives.
        MainPagerAdapter pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        //populate list view
        new MainTask().execute();
    }

    //user granted the permission (from our request) or not
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // The task runs whether or not permission was granted. If it was denied, the distance
            // filter is dropped, so the task does not ask again.
            case LOCATION_PERMISSIONS_REQUEST_CODE_FOR_DISTANCE_FILTER:
                // An interrupted request gives an empty grantResults array, which the length check
                // treats as denied. For example, [GRANTED, DENIED] keeps the distance filter,
                // while [DENIED, DENIED] drops it.
                if (grantResults.length < 2 || (grantResults[0] != PackageManager.PERMISSION_GRANTED
                        && grantResults[1] != PackageManager.PERMISSION_GRANTED))
                    maxDistance = -1;
                new MainTask().execute();

                break;
        }
    }

    private class MainPagerAdapter extends FragmentStatePagerAdapter {

        MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            //position will always have a valid value
            if(position == 0) {
                // Each call builds a new fragment from the current restaurants, which is why
                // MainTask replaces the adapter after a fetch.
                return MainListFragment.newInstance(restaurants);
            } else { //position == 1
                return MainMapFragment.newInstance(restaurants);
            }
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

    /**
     * Fetches restaurants using the current filters. Returns 1 on success, 2 on a network or JSON
     * error, and 3 when a distance filter lacks the location permission or a location fix.
     */
    private class MainTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Keys of each object in the JSON array the server returns; the approval flag is read from
         * restaurant_is_approved.
         */
        private static final String JSON_TAG_RESTAURANT_ID = "restaurant_id";
        private static final String JSON_TAG_RESTAURANT_NAME = "restaurant_name";
        private static final String JSON_TAG_RESTAURANT_LATITUDE = "restaurant_latitude";
        private static final String JSON_TAG_RESTAURANT_LONGITUDE = "restaurant_longitude";
        private static final String JSON_TAG_RESTAURANT_OPENING = "restaurant_opening";
        private static final String JSON_TAG_RESTAURANT_CLOSING = "restaurant_closing";
        private static final String JSON_TAG_RESTAURANT_CATEGORY = "restaurant_category";
        private static final String JSON_TAG_RESTAURANT_IS_ACCEPTED = "restaurant_is_approved";

        @Override
        protected void onPreExecute() {
            // Cleared on the UI thread before the fetch, so after a failed fetch the pages hold
            // nothing or only the rows parsed before the failure.
            restaurants.clear();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            //construct the intended address
            StringBuilder stringBuilder = new StringBuilder();
            // Example query: types at positions [0, 2], 1500 m and 800 calories give
            // restaurantsUrl?filter_restaurant_type=a,b&filter_restaurant_radius=1.5&filter_restaurant_longitude=x&filter_restaurant_latitude=y&filter_restaurant_calories=800.
            // Here a and b are the converted type values and x, y come from the last known
            // location.
            stringBuilder.append(SessionManager.restaurantsUrl);
            //if filtered by type, append the appropriate query to server
            if(!mSelectedRestaurantTypes.isEmpty()) {
                // All types go into one parameter, joined by commas with no comma after the last.
                stringBuilder.append("?filter_restaurant_type=");
                for(int i = 0; i < mSelectedRestaurantTypes.size(); ++i ) {
                    stringBuilder.append(Restaurant.RestaurantType.getWorkingTypeFromId(mSelectedRestaurantTypes.get(i)));
                    if(i < mSelectedRestaurantTypes.size() - 1)
                        stringBuilder.append(",");
                }
            }
            //if filtered by distance, append the appropriate query to server
            if(maxDistance != -1) {
                // The separator is written before the location lookup; if that lookup fails, the
                // task returns before the query is used.
                if (!mSelectedRestaurantTypes.isEmpty()) {
                    stringBuilder.append("&");
                } else {
                    stringBuilder.append("?");
                }

                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                //do we have current permissions?
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // If neither permission is held, both are requested again and the task ends
                    // with status 3 without contacting the server. This path skips the clearing
                    // below, so a rerun from onRequestPermissionsResult still has the filters set.
                    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED
                            && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        // request location permission again
                        String[] permissions = new String[2];
                        permissions[0] = Manifest.permission.ACCESS_FINE_LOCATION;
                        permissions[1] = Manifest.permission.ACCESS_COARSE_LOCATION;
                        requestPermissions(permissions, LOCATION_PERMISSIONS_REQUEST_CODE_FOR_DISTANCE_FILTER);
                        return 3; //special code for warning the user
                    }
                }

                //if permission is ok; with only the coarse one, the network provider gives the location
                Location location = locationManager.getLastKnownLocation(
                        ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER);
                // Returning here also skips the clearing below. Type and calorie choices stay set
                // for the next run, while the distance filter is dropped.
                if (location == null) {
                    // No fix to measure from: the distance filter is dropped and the user warned.
                    maxDistance = -1;
                    return 3;
                }
                stringBuilder.append("filter_restaurant_radius=");
                //distance is given in meters, the server expects kilometers
                stringBuilder.append(maxDistance *1.0/1000.0);
                stringBuilder.append("&");
                stringBuilder.append("filter_restaurant_longitude=");
                // Longitude is written before latitude, each as the double's string form.
                stringBuilder.append(location.getLongitude());
                stringBuilder.append("&");
                stringBuilder.append("filter_restaurant_latitude=");
                stringBuilder.append(location.getLatitude());
            }

            //if filtered by calories, append the appropriate query to server
            if(maxCalories != -1) {
                //if user has set other types of filter, parameters are joined with "&",
                //if calories is the first parameter set, it starts with "?"
                if(!mSelectedRestaurantTypes.isEmpty() || maxDistance != -1){
                    stringBuilder.append("&");
                } else {
                    stringBuilder.append("?");
                }

                stringBuilder.append("filter_restaurant_calories=");
                stringBuilder.append(maxCalories);
            }

            //clear settings
            mSelectedRestaurantTypes.clear();
            // Each filter applies to this fetch only. The next fetch runs unfiltered unless a
            // dialog sets a filter again.
            maxDistance = -1;
            maxCalories = -1;

            Request request = new Request.Builder()
                    .url(stringBuilder.toString())
                    .build();

            try {
                // Runs synchronously on the task's background thread.
                Response response = client.newCall(request).execute();

                String jsonResponse = response.body().string();

                // The body must be a JSON array. Any exception, including a missing key in one
                // object, returns 2 and keeps the rows added before it.
                JSONArray jsonArray = new JSONArray(jsonResponse);

                for(int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    // Passes longitude before latitude, the reverse of the order in which they are
                    // declared as keys above.
                    restaurants.add(new Restaurant(
                            object.getInt(JSON_TAG_RESTAURANT_ID),
                            object.getString(JSON_TAG_RESTAURANT_NAME),
                            object.getString(JSON_TAG_RESTAURANT_CATEGORY),
                            object.getDouble(JSON_TAG_RESTAURANT_LONGITUDE),
                            object.getDouble(JSON_TAG_RESTAURANT_LATITUDE),
                            object.getString(JSON_TAG_RESTAURANT_OPENING),
                            object.getString(JSON_TAG_RESTAURANT_CLOSING),
                            object.getBoolean(JSON_TAG_RESTAURANT_IS_ACCEPTED)
                    ));
                }
            } catch (Exception exception) {
                return 2;
            }

            return 1;
        }

        @Override
        protected void onPostExecute(Integer statusCode) {
            //we have already have this data in restaurants list by reference
            if (statusCode == 2) {
                Toast.makeText(MainActivity.this, "Could not load the restaurants.", Toast.LENGTH_SHORT).show();
            } else if (statusCode == 3) {
                Toast.makeText(MainActivity.this, "The distance filter needs your location.", Toast.LENGTH_SHORT).show();
            }

            //update viewPager data
            viewPager.setAdapter(null);
            // Detaching the old adapter and attaching a new one makes the pager create its pages
            // again through getItem, so both fragments get the list as it is now. This runs for
            // every status, so after a failure the pages show whatever the list holds.
            MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(adapter);
        }
    }
}
