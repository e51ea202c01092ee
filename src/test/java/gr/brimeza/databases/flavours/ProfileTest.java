/*
 * Checks the profile screen for the signed-in user and for another user opened from a restaurant's
 * ratings list. A shared setup gives alice an owned restaurant, a followed diet, a prohibited
 * ingredient and three ratings, made through direct server posts and state tasks. Each test then
 * moves through the profile's pager, where page 0 holds the info and pages 1 to 3 hold food, drink
 * and restaurant ratings, as the asserted texts show. On her own profile the remove buttons clear
 * both the rows and the server records; viewed by the moderator they are hidden.
 */
package gr.brimeza.databases.flavours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

import org.junit.Test;

import gr.brimeza.databases.flavours.activities.profile.ProfileActivity;
import gr.brimeza.databases.flavours.activities.restaurant.RestaurantActivity;
import gr.brimeza.databases.flavours.base.AppTestBase;
import gr.brimeza.databases.flavours.base.BaseActivity;
import gr.brimeza.databases.flavours.model.Restaurant;
import gr.brimeza.databases.flavours.session.SessionManager;
import gr.brimeza.databases.flavours.utils.FollowDietStateTask;
import gr.brimeza.databases.flavours.utils.ProhibitIngredientStateTask;

public class ProfileTest extends AppTestBase {


    /** alice owns a restaurant, follows a diet, prohibits an ingredient and rated three things. */
    private BaseActivity aliceWithHistory() throws Exception {
        // Every post must return 201, so the setup fails early if the server refuses any of it.
        BaseActivity main = (BaseActivity) logIn("alice", "alice");
        // Opening and closing hours are sent as empty strings.
        assertEquals(201, post(SessionManager.restaurantsUrl, "restaurant_name", "Night Owl", "restaurant_category", "pub",
                "restaurant_longitude", "22.95", "restaurant_latitude", "40.62", "restaurant_opening", "", "restaurant_closing", ""));
        // Diet 1 shows on the profile as Vegetarian, and pork is the ingredient checked later.
        new FollowDietStateTask(BaseActivity.getClient()).execute(1);
        new ProhibitIngredientStateTask(BaseActivity.getClient()).execute("pork");
        // The restaurant rating targets restaurant 6 with diet 1; together with the food and drink
        // ratings it makes the "Reviews: 3" count.
        assertEquals(201, post(SessionManager.rateRestaurantUrl, "restaurant", "6", "rating_grade", "5",
                "rating_accessibility", "Easy", "diet", "1", "rating_text", "Great"));
        assertEquals(201, post(SessionManager.rateFoodUrl, "food", "2", "rating_grade", "3", "rating_portion_size", "Medium", "rating_text", ""));
        assertEquals(201, post(SessionManager.rateDrinkUrl, "drink", "1", "rating_grade", "4", "rating_portion_size", "Small", "rating_text", ""));
        return main;
    }

    @Test
    public void theOwnProfileShowsTheUserAndItsRemoveButtonsWork() throws Exception {
        BaseActivity main = aliceWithHistory();
        // A tap on the drawer header opens the signed-in user's own profile.
        clickHeader(main);
        Activity profile = next(main);
        assertTrue(profile instanceof ProfileActivity);

        pageList(profile, R.id.profile_pager, 1);
        assertEquals("Email: alice@localhost", text(profile, R.id.profile_email));
        assertEquals("Age: 28", text(profile, R.id.profile_age));
        assertEquals("Reviews: 3", text(profile, R.id.profile_number_of_reviews));
        assertEquals("Owns: Night Owl", text(profile, R.id.profile_owns_restaurant));
        ViewGroup diets = profile.findViewById(R.id.profile_diets_list);
        ViewGroup ingredients = profile.findViewById(R.id.profile_ingredients_list);
        assertEquals("Vegetarian", ((TextView) diets.getChildAt(0).findViewById(R.id.profile_diet_name)).getText().toString());
        assertEquals("pork", ((TextView) ingredients.getChildAt(0).findViewById(R.id.profile_ingredient_name)).getText().toString());

        // Each remove tap drops its row from the page and the matching follow or prohibition from
        // the server, as the four asserts below show.
        diets.getChildAt(0).findViewById(R.id.profile_diet_remove).performClick();
        ingredients.getChildAt(0).findViewById(R.id.profile_ingredient_remove).performClick();
        assertEquals(0, diets.getChildCount());
        assertEquals(0, ingredients.getChildCount());
        assertEquals(0, getObject(SessionManager.dietsUserViewUrl).getJSONArray("followed").length());
        assertEquals(0, getObject(SessionManager.ingredientsUserViewUrl).getJSONArray("prohibits").length());

        // Pages 1 to 3 each hold one rating from the setup: food graded 3, drink with portion
        // Small shown upper-cased, and the restaurant rating with diet 1.
        assertEquals(Arrays.asList("Grade: 3/5"), rowTexts(pageList(profile, R.id.profile_pager, 1), R.id.item__rating_grade));
        assertEquals(Arrays.asList("Portion size: SMALL"), rowTexts(pageList(profile, R.id.profile_pager, 2), R.id.item__rating_portion_size));
        assertEquals(Arrays.asList("Diet: Vegetarian"), rowTexts(pageList(profile, R.id.profile_pager, 3), R.id.restaurant_rating_diet));

        // Back on INFO, the page is built again from the profile, without the removed rows.
        pageList(profile, R.id.profile_pager, 0);
        assertEquals(0, ((ViewGroup) profile.findViewById(R.id.profile_diets_list)).getChildCount());
        assertEquals(0, ((ViewGroup) profile.findViewById(R.id.profile_ingredients_list)).getChildCount());
    }

    @Test
    public void anotherUsersProfileFromARatingsListHasNoRemoveButtons() throws Exception {
        aliceWithHistory();
        // With the moderator signed in, alice's profile is another user's.
        BaseActivity.getSessionManager().logout();
        assertEquals(0, BaseActivity.getSessionManager().login("moderator", "moderator"));

        // Id 6 matches the restaurant alice rated, so her rating appears on page 3 of this
        // restaurant's pager.
        Activity restaurant = start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), RestaurantActivity.class).putExtra(
                RestaurantActivity.BUNDLE_ARG_RESTAURANT, new Restaurant(6, "Spice Route", "ethnic", 22.945, 40.64, "13:00", "23:00", true)));
        RecyclerView ratings = pageList(restaurant, R.id.restaurant_pager, 3);
        // Tapping the user name on her rating opens her profile.
        row(ratings, R.id.restaurant_rating_username, "alice").findViewById(R.id.restaurant_rating_username).performClick();
        Activity profile = next(restaurant);

        // The toolbar title names the viewed user.
        assertEquals("alice", ((androidx.appcompat.widget.Toolbar) profile.findViewById(R.id.profile_toolbar)).getTitle());
        pageList(profile, R.id.profile_pager, 0);
        assertEquals("Reviews: 3", text(profile, R.id.profile_number_of_reviews));
        ViewGroup diets = profile.findViewById(R.id.profile_diets_list);
        // Her diet and ingredient rows still show, but without remove buttons.
        assertEquals(View.GONE, diets.getChildAt(0).findViewById(R.id.profile_diet_remove).getVisibility());
        assertEquals(View.GONE, ((ViewGroup) profile.findViewById(R.id.profile_ingredients_list)).getChildAt(0)
                .findViewById(R.id.profile_ingredient_remove).getVisibility());
        // Page 3 lists her one restaurant rating.
        assertEquals(Arrays.asList("alice"), rowTexts(pageList(profile, R.id.profile_pager, 3), R.id.restaurant_rating_username));
    }
}
