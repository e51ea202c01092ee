/*
 * Drives the main restaurant list, its filter menu, the map page, the add-restaurant and
 * rate-restaurant forms, and a single restaurant's pager against the test server. Filters are
 * reached through a popup menu from the toolbar. Entries 0 to 2 open a dialog that is applied with
 * its positive button, and entry 3 clears the filters; small helpers wrap that sequence. The
 * distance filter takes its position from Robolectric's LocationManager shadow and the
 * application's permission state. Other tests check a missing type choice and a stopped server,
 * and most assertions compare rows with ALL or with JSON read back from the server.
 */
package gr.brimeza.databases.flavours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.borax12.materialdaterangepicker.time.RadialPickerLayout;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Arrays;
import java.util.List;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import gr.brimeza.databases.flavours.activities.AddRestaurantActivity;
import gr.brimeza.databases.flavours.activities.RateRestaurantActivity;
import gr.brimeza.databases.flavours.activities.main.MainActivity;
import gr.brimeza.databases.flavours.activities.main.fragments.MainMapFragment;
import gr.brimeza.databases.flavours.activities.profile.ProfileActivity;
import gr.brimeza.databases.flavours.activities.restaurant.RestaurantActivity;
import gr.brimeza.databases.flavours.base.AppTestBase;
import gr.brimeza.databases.flavours.base.BaseActivity;
import gr.brimeza.databases.flavours.model.Restaurant;
import gr.brimeza.databases.flavours.session.SessionManager;

public class RestaurantTest extends AppTestBase {

    /**
     * Row texts of the unfiltered list in server order; tests compare with it once filters are
     * cleared.
     */
    private static final List<String> ALL = Arrays.asList("Kafeneio Ladadika", "Taverna Aristotelous",
            "Nea Paralia Bar", "Kalamaria Pub", "Souvlaki Corner", "Spice Route");

    /**
     * The restaurant list sits on page 0 of the main pager.
     */
    private static List<String> listed(Activity main) {
        return rowTexts(pageList(main, R.id.main_pager, 0), R.id.restaurant_item_row_item);
    }

    /** Taps the filter menu's entry at this position, as the popup lists them. */
    private static AlertDialog filter(Activity main, int position) {
        // The first idle lets the popup appear; its content is taken as a ListView, so another
        // view type would throw ClassCastException.
        main.findViewById(R.id.main_toolbar_menu_filter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView popup = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.performItemClick(null, position, position);
        // This idle lets the chosen entry's dialog open.
        shadowOf(Looper.getMainLooper()).idle();
        // Entry 3 clears the filters and opens no dialog, so null is returned; every other
        // position returns the latest dialog.
        return position == 3 ? null : (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void apply(AlertDialog dialog) {
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling lets the list refresh after the dialog applies its filter.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theListShowsTheServersRestaurantsAndATapOpensOne() throws Exception {
        Activity main = logIn("alice", "alice");
        RecyclerView list = pageList(main, R.id.main_pager, 0);
        assertEquals(ALL, rowTexts(list, R.id.restaurant_item_row_item));
        // The floating button's coordinator layout params must carry ScrollAwareFABBehavior.
        assertTrue(((androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams) main.findViewById(R.id.main_fab)
                .getLayoutParams()).getBehavior() instanceof gr.brimeza.databases.flavours.utils.ScrollAwareFABBehavior);

        row(list, R.id.restaurant_item_row_item, "Souvlaki Corner").performClick();
        Activity restaurant = next(main);
        assertTrue(restaurant instanceof RestaurantActivity);
        assertEquals("Souvlaki Corner", ((androidx.appcompat.widget.Toolbar) restaurant.findViewById(R.id.restaurant_toolbar)).getTitle());
    }

    @Test
    public void filtersByTypeDistanceAndCaloriesAndClears() throws Exception {
        Activity main = logIn("alice", "alice");

        AlertDialog types = filter(main, 0);
        // Checking type entries 2 and 4 leaves exactly the two restaurants of those types.
        types.getListView().performItemClick(null, 2, 2);
        types.getListView().performItemClick(null, 4, 4);
        apply(types);
        assertEquals(Arrays.asList("Nea Paralia Bar", "Souvlaki Corner"), listed(main));

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.6322);
        here.setLongitude(22.9410);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // A 1000 m radius around the GPS fix keeps three restaurants, including a cafeteria, so
        // the type choice no longer applies once the distance filter is applied.
        filterByDistance(main, "1000");
        assertEquals(Arrays.asList("Kafeneio Ladadika", "Taverna Aristotelous", "Spice Route"), listed(main));

        AlertDialog calories = filter(main, 2);
        ((EditText) calories.findViewById(R.id.dialog_filter_calories)).setText("400");
        apply(calories);
        assertEquals(Arrays.asList("Kafeneio Ladadika", "Taverna Aristotelous"), listed(main));

        // Entry 3 clears filters, bringing back the whole list.
        filter(main, 3);
        assertEquals(ALL, listed(main));
    }

    @Test
    public void theMapPageAddsAMarkerPerRestaurantWithItsTypesIcon() throws Exception {
        Activity main = logIn("alice", "alice");
        // The list page is visited first; the loop then picks the MainMapFragment out of the
        // activity's fragments.
        listed(main);
        MainMapFragment map = null;
        for (androidx.fragment.app.Fragment fragment : ((MainActivity) main).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MainMapFragment)
                map = (MainMapFragment) fragment;
        }
        FakeMap fakeMap = new FakeMap();
        // Markers handed to the fake map are kept as MarkerOptions in the order added, matching
        // list order: index 2 is Nea Paralia Bar and index 4 Souvlaki Corner.
        map.onMapReady(fakeMap.map);

        assertEquals(6, fakeMap.markers.size());
        MarkerOptions bar = fakeMap.markers.get(2);
        assertEquals("Nea Paralia Bar", bar.getTitle());
        assertEquals(40.62, bar.getPosition().latitude, 1e-9);
        assertEquals(R.drawable.bar_marker, FakeMap.iconResource(bar));
        assertEquals(R.drawable.fast_food_marker, FakeMap.iconResource(fakeMap.markers.get(4)));
    }

    @Test
    public void addARestaurantWithTypeHoursAndLocation() throws Exception {
        Activity main = logIn("alice", "alice");
        main.findViewById(R.id.main_fab).performClick();
        Activity add = next(main);
        assertTrue(add instanceof AddRestaurantActivity);

        ((EditText) add.findViewById(R.id.add_restaurant_name)).setText("Night Owl");
        ((Spinner) add.findViewById(R.id.add_restaurant_type)).setSelection(3);
        EditText hours = add.findViewById(R.id.add_restaurant_working_hours);
        // A touch-down on the hours field opens a time-range picker dialog fragment tagged
        // "Timepickerdialog"; the idle lets it show.
        hours.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog picker = (android.app.AlertDialog) ((android.app.DialogFragment)
                add.getFragmentManager().findFragmentByTag("Timepickerdialog")).getDialog();
        // Child 0 of the radial layout is the start time and child 1 the end time.
        RadialPickerLayout range = first(picker.getWindow().getDecorView(), RadialPickerLayout.class);
        ((TimePicker) range.getChildAt(0)).setCurrentHour(9);
        ((TimePicker) range.getChildAt(0)).setCurrentMinute(30);
        ((TimePicker) range.getChildAt(1)).setCurrentHour(17);
        ((TimePicker) range.getChildAt(1)).setCurrentMinute(5);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Times are zero-padded to two digits: 9 and 30 give "09:30", 17 and 5 give "17:05".
        assertEquals("09:30 - 17:05", hours.getText().toString());

        add.findViewById(R.id.add_restaurant_add_btn).performClick();
        // Waits for the success toast, since the post completes asynchronously.
        await(() -> "Restaurant was added!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(add.isFinishing());

        // Filtering by Pub returns two rows; index 1 is the new one, after the existing pub.
        JSONObject night = get(SessionManager.restaurantsUrl + "?filter_restaurant_type=Pub").getJSONObject(1);
        assertEquals("Night Owl", night.getString("restaurant_name"));
        assertEquals("pub", night.getString("restaurant_category"));
        assertEquals("09:30", night.getString("restaurant_opening"));
        assertEquals("17:05", night.getString("restaurant_closing"));
        // No coordinates are typed into the form, yet the server record holds these exact values.
        assertEquals(40.628477, night.getDouble("restaurant_latitude"), 1e-9);
        assertEquals(22.952040, night.getDouble("restaurant_longitude"), 1e-9);
        // User 2 is alice, whose profile now lists the new restaurant among the ones she owns.
        assertEquals("Night Owl", getObject(SessionManager.profileUserViewUrl + "2/")
                .getJSONObject("userInfo").getJSONArray("owns").getJSONObject(0).getString("restaurant_name"));
    }

    @Test
    public void addingWithNoTypeChosenSendsNothing() throws Exception {
        logIn("alice", "alice");
        // Only created: the type spinner has not reported a selection yet.
        Activity add = org.robolectric.Robolectric.buildActivity(AddRestaurantActivity.class).create().get();
        ((EditText) add.findViewById(R.id.add_restaurant_name)).setText("Nameless");
        add.findViewById(R.id.add_restaurant_add_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Please select a restaurant type first.", ShadowToast.getTextOfLatestToast());
        // The refused add leaves the server with its six restaurants.
        assertEquals(6, get(SessionManager.restaurantsUrl).length());
    }

    @Test
    public void aRestaurantAddedWithoutHoursShowsDashes() throws Exception {
        logIn("alice", "alice");
        assertEquals(201, post(SessionManager.restaurantsUrl, "restaurant_name", "Night Owl", "restaurant_category", "pub",
                "restaurant_longitude", "22.95", "restaurant_latitude", "40.62", "restaurant_opening", "", "restaurant_closing", ""));
        Activity restaurant = start(new Intent(RuntimeEnvironment.getApplication(), RestaurantActivity.class).putExtra(
                RestaurantActivity.BUNDLE_ARG_RESTAURANT, new Restaurant(7, "Night Owl", "pub", 22.95, 40.62, null, null, false)));

        pageList(restaurant, R.id.restaurant_pager, 0);
        assertEquals("Working hours: - - -", text(restaurant, R.id.restaurant_working_hours));
    }

    @Test
    public void theRestaurantPageShowsInfoFoodsDrinksAndRatings() throws Exception {
        Activity main = logIn("alice", "alice");
        row(pageList(main, R.id.main_pager, 0), R.id.restaurant_item_row_item, "Kafeneio Ladadika").performClick();
        Activity restaurant = next(main);

        pageList(restaurant, R.id.restaurant_pager, 0);
        assertEquals("Working hours: 08:00 - 22:00", text(restaurant, R.id.restaurant_working_hours));
        assertEquals("Type: cafeteria", text(restaurant, R.id.restaurant_type));
        // With no ratings, which the empty ratings page confirms, the average rating view is
        // hidden.
        assertEquals(View.GONE, restaurant.findViewById(R.id.restaurant_average_rating).getVisibility());
        assertEquals(Arrays.asList("Cheese toast"), rowTexts(pageList(restaurant, R.id.restaurant_pager, 1), R.id.restaurant_item_row_item));
        assertEquals(Arrays.asList("Freddo espresso"), rowTexts(pageList(restaurant, R.id.restaurant_pager, 2), R.id.restaurant_item_row_item));
        assertTrue(rowTexts(pageList(restaurant, R.id.restaurant_pager, 3), R.id.restaurant_rating_username).isEmpty());
    }

    @Test
    public void rateARestaurantThenItsPageShowsTheRatingAndAverages() throws Exception {
        Activity main = logIn("alice", "alice");
        // Following diet 1 makes it selectable at position 1 in the rate form's diet spinner.
        new gr.brimeza.databases.flavours.utils.FollowDietStateTask(BaseActivity.getClient()).execute(1);
        row(pageList(main, R.id.main_pager, 0), R.id.restaurant_item_row_item, "Spice Route").performClick();
        Activity restaurant = next(main);
        pageList(restaurant, R.id.restaurant_pager, 3);
        restaurant.findViewById(R.id.restaurant_fab).performClick();
        Activity rate = next(restaurant);
        assertTrue(rate instanceof RateRestaurantActivity);

        ((Spinner) rate.findViewById(R.id.rate_restaurant_grade)).setSelection(3);
        ((Spinner) rate.findViewById(R.id.rate_restaurant_accessibility)).setSelection(1);
        ((Spinner) rate.findViewById(R.id.rate_restaurant_diet)).setSelection(1);
        ((EditText) rate.findViewById(R.id.rate_restaurant_text)).setText("Nice and spicy");
        // Lets the spinners' selection callbacks run before the form is submitted.
        shadowOf(Looper.getMainLooper()).idle();
        rate.findViewById(R.id.rate_restaurant_rate_btn).performClick();
        await(rate::isFinishing);

        // Restarting with the same intent reloads the restaurant, now with alice's rating.
        Activity again = start(new android.content.Intent(restaurant.getIntent()));
        RecyclerView ratings = pageList(again, R.id.restaurant_pager, 3);
        View rating = row(ratings, R.id.restaurant_rating_username, "alice");
        assertEquals("Grade: 4/5", ((TextView) rating.findViewById(R.id.restaurant_rating_grade)).getText().toString());
        assertEquals("Accessibility: MODERATE", ((TextView) rating.findViewById(R.id.restaurant_rating_accessibility)).getText().toString());
        assertEquals("Diet: Vegetarian", ((TextView) rating.findViewById(R.id.restaurant_rating_diet)).getText().toString());
        assertEquals("Nice and spicy", ((TextView) rating.findViewById(R.id.restaurant_rating_text)).getText().toString());
        pageList(again, R.id.restaurant_pager, 0);
        // A single rating of 4 yields an average of 4.0, both overall and for its diet.
        assertEquals("Average rating: 4.0", text(again, R.id.restaurant_average_rating));
        assertEquals("Vegetarian: 4.0", ((TextView) ((android.view.ViewGroup) again.findViewById(R.id.restaurant_average_rating_per_diet)).getChildAt(0)).getText().toString());

        rating = row(pageList(again, R.id.restaurant_pager, 3), R.id.restaurant_rating_username, "alice");
        rating.findViewById(R.id.restaurant_rating_username).performClick();
        android.content.Intent profile = shadowOf(again).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile intent carries user id 2, alice's.
        assertEquals(2, profile.getIntExtra(ProfileActivity.BUNDLE_USER_ID, -1));
    }

    /**
     * Applies the distance filter with this radius in meters.
     */
    private static void filterByDistance(Activity main, String meters) {
        AlertDialog distance = filter(main, 1);
        ((EditText) distance.findViewById(R.id.dialog_filter_distance)).setText(meters);
        apply(distance);
    }

    @Test
    public void aDistanceFilterWithoutAFixWarnsWithCoarseUsesTheNetworkAndADenialDropsIt() throws Exception {
        Activity main = logIn("alice", "alice");
        filterByDistance(main, "1000");
        // With no last known location set, the filter only warns.
        assertEquals("The distance filter needs your location.", ShadowToast.getTextOfLatestToast());

        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // With only coarse permission granted, the network provider's fix is used and the same
        // three restaurants remain.
        app.denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(40.6322);
        here.setLongitude(22.9410);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        filterByDistance(main, "1000");
        assertEquals(Arrays.asList("Kafeneio Ladadika", "Taverna Aristotelous", "Spice Route"), listed(main));

        app.denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        filterByDistance(main, "1000");
        // Denying coarse too makes the filter request permissions; answering both as denied drops
        // the distance filter and restores the full list.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(ALL, listed(main));
    }

    @Test
    public void withTheServerDownNeitherARestaurantNorItsRatingIsReportedAsAdded() throws Exception {
        Activity main = logIn("alice", "alice");
        main.findViewById(R.id.main_fab).performClick();
        Activity add = next(main);
        row(pageList(main, R.id.main_pager, 0), R.id.restaurant_item_row_item, "Spice Route").performClick();
        Activity restaurant = next(main);
        pageList(restaurant, R.id.restaurant_pager, 3);
        restaurant.findViewById(R.id.restaurant_fab).performClick();
        Activity rate = next(restaurant);
        // The server stops only after all three screens are open.
        server.stop();

        ((EditText) add.findViewById(R.id.add_restaurant_name)).setText("Night Owl");
        ((Spinner) add.findViewById(R.id.add_restaurant_type)).setSelection(3);
        // Idling lets the type selection register; otherwise the add would stop at the
        // missing-type toast.
        shadowOf(Looper.getMainLooper()).idle();
        add.findViewById(R.id.add_restaurant_add_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Restaurant was not added.", ShadowToast.getTextOfLatestToast());

        rate.findViewById(R.id.rate_restaurant_rate_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Rating was not added.", ShadowToast.getTextOfLatestToast());
        // A failed rating leaves the rate screen open.
        assertFalse(rate.isFinishing());
    }
}
