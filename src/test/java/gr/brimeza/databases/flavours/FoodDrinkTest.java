/*
 * Robolectric tests of the food and drink screens, run against the test server: adding an item
 * with ingredients, moderator acceptance, the item info and ingredient tabs, rating, adding an
 * existing ingredient, and the failure toasts when the server is down. Helpers walk from the main
 * list to a restaurant page and then to an item page by clicking rows that match a name. The
 * results are checked both on reopened screens and in the server's JSON, fetched with getObject. A
 * page is reopened by starting a copy of its intent, so the new screen loads fresh data.
 */
package gr.brimeza.databases.flavours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import gr.brimeza.databases.flavours.activities.AddItemActivity;
import gr.brimeza.databases.flavours.activities.RateItemActivity;
import gr.brimeza.databases.flavours.activities.drink.DrinkActivity;
import gr.brimeza.databases.flavours.activities.food.FoodActivity;
import gr.brimeza.databases.flavours.activities.ingredients.IngredientsActivity;
import gr.brimeza.databases.flavours.activities.profile.ProfileActivity;
import gr.brimeza.databases.flavours.base.AppTestBase;
import gr.brimeza.databases.flavours.model.Ingredient;
import gr.brimeza.databases.flavours.session.SessionManager;

public class FoodDrinkTest extends AppTestBase {

    /**
     * Pager page indexes on a restaurant page. Item pages use 0 for info, 1 for ingredients and 2
     * for ratings.
     */
    private static final int FOODS = 1, DRINKS = 2;

    /** From the main list, opens this restaurant's page. */
    private Activity restaurant(String user, String name) throws Exception {
        // The test accounts use the username as the password.
        Activity main = logIn(user, user);
        // Page 0 of the main pager holds the restaurant list.
        row(pageList(main, R.id.main_pager, 0), R.id.restaurant_item_row_item, name).performClick();
        return next(main);
    }

    /** From a restaurant's page, opens this food or drink. */
    private static Activity item(Activity restaurant, int page, String name) throws Exception {
        // The page index picks the foods list or the drinks list.
        row(pageList(restaurant, R.id.restaurant_pager, page), R.id.restaurant_item_row_item, name).performClick();
        return next(restaurant);
    }


    private static void typeIngredient(Activity add, String name) {
        EditText input = add.findViewById(R.id.add_item_add_ingredient);
        input.setText(name);
        // The done action on the keyboard turns the typed name into a new row of the ingredients
        // list, appended after the rows already there.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void addAFoodAndADrinkWithIngredients() throws Exception {
        Activity restaurant = restaurant("alice", "Kafeneio Ladadika");
        // Showing the foods page first makes the shared FAB open the add-food form, which the
        // "Food name" hint confirms.
        pageList(restaurant, R.id.restaurant_pager, FOODS);
        restaurant.findViewById(R.id.restaurant_fab).performClick();
        Activity add = next(restaurant);
        assertTrue(add instanceof AddItemActivity);
        assertEquals("Food name", ((TextInputLayout) add.findViewById(R.id.add_item_name).getParent().getParent()).getHint().toString());

        ((EditText) add.findViewById(R.id.add_item_name)).setText("Omelette");
        ((EditText) add.findViewById(R.id.add_item_description)).setText("Eggs with a dash of brandy");
        typeIngredient(add, "egg");
        typeIngredient(add, "milk");
        typeIngredient(add, "brandy");
        android.widget.LinearLayout rows = add.findViewById(R.id.add_item_ingredients_list);
        // Rows are egg, milk, brandy at indexes 0 to 2. Brandy is marked as alcoholic before milk
        // at index 1 is removed, since the removal would shift brandy down to index 1.
        rows.getChildAt(2).findViewById(R.id.add_item_ingredient_has_alcohol).performClick();
        rows.getChildAt(1).findViewById(R.id.add_item_remove_ingredient).performClick();
        add.findViewById(R.id.add_item_add_btn).performClick();
        await(add::isFinishing);
        assertEquals("Food was added!", ShadowToast.getTextOfLatestToast());

        Activity again = start(new Intent(restaurant.getIntent()));
        // The new food comes after the one already listed, and the same order holds in the
        // server's JSON below.
        assertEquals(Arrays.asList("Cheese toast", "Omelette"), rowTexts(pageList(again, R.id.restaurant_pager, FOODS), R.id.restaurant_item_row_item));
        JSONObject omelette = getObject(SessionManager.restaurantsUserViewUrl + "1/").getJSONArray("foods").getJSONObject(1);
        // A newly added food stays unapproved until a moderator accepts it.
        assertFalse(omelette.getBoolean("food_is_approved"));
        JSONArray ingredients = getObject(SessionManager.foodsUserViewUrl + omelette.getInt("food_id") + "/").getJSONArray("ingredients");
        // Only the two remaining rows reach the server, each with its alcohol flag: egg false,
        // brandy true.
        assertEquals("[{\"ingredient_name\":\"egg\",\"ingredient_has_alcohol\":false},"
                + "{\"ingredient_name\":\"brandy\",\"ingredient_has_alcohol\":true}]", ingredients.toString());

        // On the drinks page the same FAB opens the form in drink mode, which the toolbar title
        // shows.
        pageList(again, R.id.restaurant_pager, DRINKS);
        again.findViewById(R.id.restaurant_fab).performClick();
        Activity addDrink = next(again);
        assertEquals("Add drink", ((Toolbar) addDrink.findViewById(R.id.add_item_toolbar)).getTitle());
        ((EditText) addDrink.findViewById(R.id.add_item_name)).setText("Frappe");
        typeIngredient(addDrink, "coffee");
        addDrink.findViewById(R.id.add_item_add_btn).performClick();
        await(addDrink::isFinishing);
        assertEquals("Drink was added!", ShadowToast.getTextOfLatestToast());
        JSONObject frappe = getObject(SessionManager.restaurantsUserViewUrl + "1/").getJSONArray("drinks").getJSONObject(1);
        assertEquals("Frappe", frappe.getString("drink_name"));
        assertFalse(frappe.getBoolean("drink_is_approved"));
    }

    @Test
    public void aModeratorAcceptsAFoodAndADrinkAndAUserSeesNoAcceptButton() throws Exception {
        Activity restaurant = restaurant("alice", "Souvlaki Corner");
        View burger = row(pageList(restaurant, R.id.restaurant_pager, FOODS), R.id.restaurant_item_row_item, "Lettuce burger");
        // An ordinary user gets no accept button, even on an unapproved item.
        assertEquals(View.GONE, burger.findViewById(R.id.restaurant_item_row_accept_btn).getVisibility());
        gr.brimeza.databases.flavours.base.BaseActivity.getSessionManager().logout();

        // Logs in directly through SessionManager, where 0 means success, then reopens the same
        // page as the moderator.
        assertEquals(0, gr.brimeza.databases.flavours.base.BaseActivity.getSessionManager().login("moderator", "moderator"));
        Activity asModerator = start(new Intent(restaurant.getIntent()));
        RecyclerView foods = pageList(asModerator, R.id.restaurant_pager, FOODS);
        View accept = row(foods, R.id.restaurant_item_row_item, "Lettuce burger").findViewById(R.id.restaurant_item_row_accept_btn);
        assertEquals(View.VISIBLE, accept.getVisibility());
        // An item that is already approved shows no accept button, even to a moderator.
        assertEquals(View.GONE, row(foods, R.id.restaurant_item_row_item, "Pork souvlaki pita")
                .findViewById(R.id.restaurant_item_row_accept_btn).getVisibility());
        accept.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The button hides once the accept call succeeds. The second food of restaurant 5 is then
        // approved on the server.
        assertEquals(View.GONE, accept.getVisibility());
        assertTrue(getObject(SessionManager.restaurantsUserViewUrl + "5/").getJSONArray("foods").getJSONObject(1).getBoolean("food_is_approved"));

        // Opens a restaurant page directly by building the parcelable Restaurant that the page
        // expects under this extra key.
        Activity bar = start(new Intent(asModerator, gr.brimeza.databases.flavours.activities.restaurant.RestaurantActivity.class)
                .putExtra("BUNDLE_ARG_RESTAURANT", new gr.brimeza.databases.flavours.model.Restaurant(3, "Nea Paralia Bar", "bar", 22.95, 40.62, "18:00", "03:00", true)));
        row(pageList(bar, R.id.restaurant_pager, DRINKS), R.id.restaurant_item_row_item, "Mojito")
                .findViewById(R.id.restaurant_item_row_accept_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(getObject(SessionManager.restaurantsUserViewUrl + "3/").getJSONArray("drinks").getJSONObject(0).getBoolean("drink_is_approved"));
    }

    @Test
    public void foodAndDrinkPagesShowInfoAndIngredients() throws Exception {
        Activity restaurant = restaurant("alice", "Taverna Aristotelous");
        Activity salad = item(restaurant, FOODS, "Greek salad");
        assertTrue(salad instanceof FoodActivity);
        pageList(salad, R.id.food_pager, 0);
        assertEquals("Served at: Taverna Aristotelous", text(salad, R.id.food_serving_restaurant));
        assertEquals("Calories: 350", text(salad, R.id.food_calories));
        // No rating text is expected before the item has been rated.
        assertEquals(null, text(salad, R.id.food_rating));
        assertEquals("Tomato, cucumber and feta", text(salad, R.id.food_description));
        assertEquals(Arrays.asList("tomato", "cucumber", "feta"), rowTexts(pageList(salad, R.id.food_pager, 1), android.R.id.text1));

        Activity pub = start(new Intent(restaurant, gr.brimeza.databases.flavours.activities.restaurant.RestaurantActivity.class)
                .putExtra("BUNDLE_ARG_RESTAURANT", new gr.brimeza.databases.flavours.model.Restaurant(4, "Kalamaria Pub", "pub", 22.95, 40.583, "19:00", "02:00", true)));
        Activity lager = item(pub, DRINKS, "Lager");
        assertTrue(lager instanceof DrinkActivity);
        pageList(lager, R.id.drink_pager, 0);
        assertEquals("Served at: Kalamaria Pub", text(lager, R.id.drink_serving_restaurant));
        // The flag reads YES because this drink contains alcohol.
        assertEquals("Contains alcohol: YES", text(lager, R.id.drink_contains_alcohol));
        assertEquals("Draught lager", text(lager, R.id.drink_description));
        assertEquals(Arrays.asList("malt", "hops", "alcohol"), rowTexts(pageList(lager, R.id.drink_pager, 1), android.R.id.text1));
    }

    /** Rates the item on this page through its ratings tab, then opens its page again. */
    private static Activity rate(Activity item, int pagerId, int fabId, int grade, int portion, String text) throws Exception {
        // Page 2 is the ratings tab, where the FAB opens the rating screen.
        pageList(item, pagerId, 2);
        item.findViewById(fabId).performClick();
        Activity rate = next(item);
        assertTrue(rate instanceof RateItemActivity);
        ((Spinner) rate.findViewById(R.id.rate_item_grade)).setSelection(grade - 1);
        ((Spinner) rate.findViewById(R.id.rate_item_portion_size)).setSelection(portion);
        ((EditText) rate.findViewById(R.id.rate_item_text)).setText(text);
        // Lets the spinners' selection callbacks run before the rate button reads their values.
        shadowOf(Looper.getMainLooper()).idle();
        rate.findViewById(R.id.rate_item_rate_btn).performClick();
        await(rate::isFinishing);
        return start(new Intent(item.getIntent()));
    }

    @Test
    public void rateAFoodAndADrinkThenTheirPagesShowTheRating() throws Exception {
        Activity restaurant = restaurant("alice", "Kafeneio Ladadika");
        Activity toast = item(restaurant, FOODS, "Cheese toast");
        pageList(toast, R.id.food_pager, 2);
        toast.findViewById(R.id.food_fab).performClick();
        assertEquals("Rate food", ((Toolbar) next(toast).findViewById(R.id.rate_item_toolbar)).getTitle());

        Activity rated = rate(toast, R.id.food_pager, R.id.food_fab, 4, 2, "Crispy");
        RecyclerView ratings = pageList(rated, R.id.food_pager, 2);
        // The new rating's row is found by its author's username.
        View rating = row(ratings, R.id.item__rating_author_username, "alice");
        assertEquals("Grade: 4/5", ((TextView) rating.findViewById(R.id.item__rating_grade)).getText().toString());
        assertEquals("Portion size: BIG", ((TextView) rating.findViewById(R.id.item__rating_portion_size)).getText().toString());
        assertEquals("Crispy", ((TextView) rating.findViewById(R.id.item__rating_text)).getText().toString());
        rating.findViewById(R.id.item__rating_author_username).performClick();
        Intent profile = shadowOf(rated).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // Tapping the author opens that user's profile, id 2 for the rating user.
        assertEquals(2, profile.getIntExtra(ProfileActivity.BUNDLE_USER_ID, -1));
        pageList(rated, R.id.food_pager, 0);
        // With a single rating of 4, the average reads 4.0.
        assertEquals("Average rating: 4.0", text(rated, R.id.food_rating));

        Activity espresso = item(restaurant, DRINKS, "Freddo espresso");
        Activity ratedDrink = rate(espresso, R.id.drink_pager, R.id.drink_fab, 2, 0, "");
        View drinkRating = row(pageList(ratedDrink, R.id.drink_pager, 2), R.id.item__rating_author_username, "alice");
        assertEquals("Portion size: SMALL", ((TextView) drinkRating.findViewById(R.id.item__rating_portion_size)).getText().toString());
        // A rating sent with empty text hides its text view.
        assertEquals(View.GONE, drinkRating.findViewById(R.id.item__rating_text).getVisibility());
        pageList(ratedDrink, R.id.drink_pager, 0);
        assertEquals("Average rating: 2.0", text(ratedDrink, R.id.drink_rating));
    }

    /** Picks this ingredient through the item's ingredients tab and IngredientsActivity as a picker. */
    private static void pickIngredient(Activity item, int pagerId, int fabId, String name) throws Exception {
        pageList(item, pagerId, 1);
        item.findViewById(fabId).performClick();
        ShadowActivity.IntentForResult request = shadowOf(item).getNextStartedActivityForResult();
        // The picker is built from the captured intent, and a calling activity is set so that it
        // can return a result.
        ActivityController<IngredientsActivity> controller = Robolectric.buildActivity(IngredientsActivity.class, request.intent);
        shadowOf(controller.get()).setCallingActivity(new ComponentName(item, item.getClass()));
        IngredientsActivity picker = controller.setup().get();
        // Tapping a row picks that ingredient and finishes the picker.
        row(picker.findViewById(R.id.ingredients_list), R.id.ingredients_row_name, name).performClick();
        assertTrue(picker.isFinishing());
        // Delivers the picker's result code and intent to the item page, as the system would.
        shadowOf(item).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The add request starts only after the result arrives, so the test waits for its toast.
        await(() -> "Ingredient added.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void addAnExistingIngredientToAFoodAndADrink() throws Exception {
        Activity restaurant = restaurant("alice", "Kafeneio Ladadika");
        Activity toast = item(restaurant, FOODS, "Cheese toast");
        pickIngredient(toast, R.id.food_pager, R.id.food_fab, "tomato");
        List<String> foodIngredients = rowTexts(pageList(start(new Intent(toast.getIntent())), R.id.food_pager, 1), android.R.id.text1);
        // The picked ingredient is appended after the food's existing ones.
        assertEquals(Arrays.asList("bread", "ham", "cheese", "tomato"), foodIngredients);

        Activity espresso = item(restaurant, DRINKS, "Freddo espresso");
        pickIngredient(espresso, R.id.drink_pager, R.id.drink_fab, "mint");
        assertEquals(Arrays.asList("coffee", "mint"),
                rowTexts(pageList(start(new Intent(espresso.getIntent())), R.id.drink_pager, 1), android.R.id.text1));
    }

    /** Hands this ingredient to the item's page as the picker would, through its ingredients tab. */
    private static void receivePick(Activity item, int pagerId, int fabId, String name) {
        pageList(item, pagerId, 1);
        item.findViewById(fabId).performClick();
        ShadowActivity.IntentForResult request = shadowOf(item).getNextStartedActivityForResult();
        // Skips the picker screen and delivers an RESULT_OK intent with a non-alcoholic Ingredient
        // under the key the page reads.
        shadowOf(item).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("INGREDIENT_PICK_RESULT", new Ingredient(name, false)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withTheServerDownNothingIsReportedAsAdded() throws Exception {
        Activity restaurant = restaurant("alice", "Kafeneio Ladadika");
        pageList(restaurant, R.id.restaurant_pager, FOODS);
        restaurant.findViewById(R.id.restaurant_fab).performClick();
        // Every screen is opened while the server is still up; only their submissions run after it
        // stops.
        Activity add = next(restaurant);
        Activity toast = item(restaurant, FOODS, "Cheese toast");
        pageList(toast, R.id.food_pager, 2);
        toast.findViewById(R.id.food_fab).performClick();
        Activity rate = next(toast);
        Activity espresso = item(restaurant, DRINKS, "Freddo espresso");
        server.stop();

        ((EditText) add.findViewById(R.id.add_item_name)).setText("Omelette");
        add.findViewById(R.id.add_item_add_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Food was not added.", ShadowToast.getTextOfLatestToast());
        // On failure the form stays open, so what was typed is kept.
        assertFalse(add.isFinishing());

        rate.findViewById(R.id.rate_item_rate_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Rating was not added.", ShadowToast.getTextOfLatestToast());
        assertFalse(rate.isFinishing());

        receivePick(toast, R.id.food_pager, R.id.food_fab, "tomato");
        assertEquals("Ingredient was not added.", ShadowToast.getTextOfLatestToast());
        // Clearing the toasts means the next check cannot pass on the earlier food toast.
        ShadowToast.reset();
        receivePick(espresso, R.id.drink_pager, R.id.drink_fab, "mint");
        assertEquals("Ingredient was not added.", ShadowToast.getTextOfLatestToast());
    }
}
