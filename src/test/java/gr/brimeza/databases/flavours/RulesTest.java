/*
 * Checks rules the app keeps outside a full user flow. These are the order of restaurant type ids,
 * the default port when building server URLs, refusing a taken username at sign-up, a
 * toast-and-close on each page when the server is down, and that model classes come back intact
 * from a Parcel. Each test starts with a fresh server and cleared static client and session from
 * AppTestBase. The server-down test logs in first, then stops the server and reopens activities
 * from the main activity's intent.
 */
package gr.brimeza.databases.flavours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import gr.brimeza.databases.flavours.activities.drink.DrinkActivity;
import gr.brimeza.databases.flavours.activities.food.FoodActivity;
import gr.brimeza.databases.flavours.activities.profile.ProfileActivity;
import gr.brimeza.databases.flavours.activities.restaurant.RestaurantActivity;
import gr.brimeza.databases.flavours.base.AppTestBase;
import gr.brimeza.databases.flavours.base.BaseActivity;
import gr.brimeza.databases.flavours.model.DietRatingPair;
import gr.brimeza.databases.flavours.model.DietSummary;
import gr.brimeza.databases.flavours.model.IngredientSummary;
import gr.brimeza.databases.flavours.model.ItemSummary;
import gr.brimeza.databases.flavours.model.Profile;
import gr.brimeza.databases.flavours.model.Restaurant;
import gr.brimeza.databases.flavours.model.RestaurantRating;
import gr.brimeza.databases.flavours.model.RestaurantSummary;
import gr.brimeza.databases.flavours.model.RestaurantUserView;
import gr.brimeza.databases.flavours.session.SessionManager;

public class RulesTest extends AppTestBase {

    @Test
    public void restaurantTypesFollowTheTypeArraysOrder() {
        String[] types = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.restaurant_type);
        // Id i must give the i-th entry of the restaurant_type array, so the ids and that array
        // have to be reordered together; for example, id 0 gives types[0].
        for (int i = 0; i < types.length; i++)
            assertEquals(types[i], Restaurant.RestaurantType.getWorkingTypeFromId(i));
        // One past the last id gives null rather than throwing.
        assertEquals(null, Restaurant.RestaurantType.getWorkingTypeFromId(types.length));
    }

    @Test
    public void anAddressWithoutAPortMeansTheDefaultPort() {
        SessionManager.setBaseServerUrl("10.0.2.2");
        assertEquals("http://10.0.2.2:8000/api/restaurants/", SessionManager.restaurantsUrl);
        SessionManager.setBaseServerUrl("10.0.2.2:9000");
        assertEquals("http://10.0.2.2:9000/api/diets/follow/", SessionManager.followDietUrl);
    }

    @Test
    public void signingUpWithATakenNameIsRefused() throws Exception {
        launch();
        // The prompt has to be answered first, because it sets the base URL that sign-up posts to.
        answerServerPrompt();
        // "alice" already exists on the test server, so sign-up gives 1; the new name "carol"
        // below gives 0.
        assertEquals(1, BaseActivity.getSessionManager().signUp("alice", "", "", "other"));
        assertEquals(0, BaseActivity.getSessionManager().signUp("carol", "", "", "carol"));
        // Reads the account just made back as user 3 and checks that its age is -1.
        assertEquals(-1, getObject(SessionManager.profileUserViewUrl + "3/").getJSONObject("userInfo").getInt("age"));
    }

    @Test
    public void withTheServerDownTheListIsEmptyAndThePagesSayTheyCouldNotLoad() throws Exception {
        // Logging in leaves the main activity, whose intent is reused below to start it again.
        Activity main = logIn("alice", "alice");
        // From here on, every request the app makes fails.
        server.stop();
        Activity again = start(new Intent(main.getIntent()));
        // The first page of main_pager gets no rows, and the latest toast must be the load
        // failure.
        assertTrue(rowTexts(pageList(again, R.id.main_pager, 0), R.id.restaurant_item_row_item).isEmpty());
        assertEquals("Could not load the restaurants.", ShadowToast.getTextOfLatestToast());

        // Each detail page gets the extras it needs, tries to load, fails, toasts its own message
        // and finishes. The ids and names only need to be well formed.
        assertClosesSaying("Could not load the restaurant.", new Intent(main, RestaurantActivity.class)
                .putExtra(RestaurantActivity.BUNDLE_ARG_RESTAURANT, new Restaurant(1, "Kafeneio Ladadika", "cafeteria", 22.94, 40.63, "08:00", "22:00", true)));
        assertClosesSaying("Could not load the food.", new Intent(main, FoodActivity.class)
                .putExtra(FoodActivity.BUNDLE_ARG_FOOD, new ItemSummary("Cheese toast", 1, ItemSummary.ItemType.FOOD, true)));
        assertClosesSaying("Could not load the drink.", new Intent(main, DrinkActivity.class)
                .putExtra(DrinkActivity.BUNDLE_ARG_DRINK, new ItemSummary("Freddo espresso", 1, ItemSummary.ItemType.DRINK, true)));
        assertClosesSaying("Could not load the profile.", new Intent(main, ProfileActivity.class)
                .putExtra(ProfileActivity.BUNDLE_USER_ID, 2).putExtra(ProfileActivity.BUNDLE_USER_NAME, "alice"));
    }

    /**
     * Starts the page, runs what it queued on the main thread, then checks the latest toast and
     * that the page is finishing. Since only the latest toast is read, the message must come from
     * this page.
     */
    private static void assertClosesSaying(String message, Intent intent) throws Exception {
        Activity page = start(intent);
        // Without idling, the failure's toast and finish may still be queued when the checks run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Parcelable> T roundTrip(T value) {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(value, 0);
        // Without rewinding, reading would start after the written data.
        parcel.setDataPosition(0);
        return (T) parcel.readParcelable(value.getClass().getClassLoader());
    }

    @Test
    public void modelsSurviveParcelling() {
        RestaurantUserView view = roundTrip(new RestaurantUserView(4, "Pub", "pub", 22.95, 40.58, "19:00", "02:00", true,
                3.5, new ArrayList<>(Arrays.asList(new DietRatingPair("Vegetarian", 4.0)))));
        assertEquals("Pub", view.getName());
        // The constructor takes longitude before latitude (22.95, then 40.58). The delta of 0
        // means both must come back exactly.
        assertEquals(22.95, view.getLongitude(), 0);
        assertEquals(40.58, view.getLatitude(), 0);
        assertEquals("02:00", view.getClosingTime());
        assertEquals(3.5, view.getAverageRating(), 0);
        assertEquals("Vegetarian", view.getAverageRatingPerDiet().get(0).getDietName());

        // The nested lists must be written with their items, since the first entry of each list is
        // read back.
        Profile profile = roundTrip(new Profile(2, 28, 3, "alice", "alice@localhost",
                new ArrayList<>(Arrays.asList(new RestaurantSummary(7, "Night Owl"))),
                new ArrayList<>(Arrays.asList(new DietSummary(1, "Vegetarian"))),
                new ArrayList<>(Arrays.asList(new IngredientSummary("pork")))));
        assertEquals(28, profile.getAge());
        assertEquals("alice@localhost", profile.getEmail());
        assertEquals("Night Owl", profile.getRestaurantsOwned().get(0).getName());
        assertEquals(1, profile.getDietsFollowed().get(0).getId());
        assertEquals("pork", profile.getIngredientsProhibited().get(0).getName());

        RestaurantRating rating = roundTrip(new RestaurantRating(5, 2, "alice", "Great", "2026-12-17",
                RestaurantRating.Accessibility.HARD, "Vegetarian"));
        assertEquals(5, rating.getGrade());
        assertEquals(2, rating.getUserID());
        assertEquals("Great", rating.getText());
        assertEquals("2026-12-17", rating.getDate());
        // The enum must come back as the same constant, HARD.
        assertEquals(RestaurantRating.Accessibility.HARD, rating.getAccessibility());
    }
}
