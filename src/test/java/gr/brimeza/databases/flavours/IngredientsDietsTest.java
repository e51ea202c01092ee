/*
 * Exercises the ingredients and diets screens in Robolectric against the test server held by the
 * base class. In each test a user logs in and reaches a screen from the navigation drawer or by
 * starting it directly. The test then taps rows, floating buttons and form fields, and checks both
 * the visible rows and the JSON the server returns for the user's view. State tasks run straight
 * through the shared client so the server already holds a prohibition before a screen loads. The
 * main looper is idled after taps whose effect arrives later. Two tests cover failure paths: one
 * stops the server after the add screens are open, and one holds back the queued async tasks to
 * show the add button waits for the list.
 */
package gr.brimeza.databases.flavours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import gr.brimeza.databases.flavours.activities.AddDietActivity;
import gr.brimeza.databases.flavours.activities.AddIngredientActivity;
import gr.brimeza.databases.flavours.activities.diets.DietsActivity;
import gr.brimeza.databases.flavours.activities.ingredients.IngredientsActivity;
import gr.brimeza.databases.flavours.base.AppTestBase;
import gr.brimeza.databases.flavours.base.BaseActivity;
import gr.brimeza.databases.flavours.session.SessionManager;
import gr.brimeza.databases.flavours.utils.ProhibitIngredientStateTask;

public class IngredientsDietsTest extends AppTestBase {

    /** Logs in, then opens the drawer entry with this identifier from the main screen. */
    private Activity fromDrawer(String user, long identifier) throws Exception {
        // User name and password are the same string; the cast is needed because the drawer
        // helpers take a BaseActivity.
        BaseActivity main = (BaseActivity) logIn(user, user);
        clickDrawerItem(openDrawer(main), identifier);
        // The activity the drawer tap started, so the caller can check its type; identifier 2
        // leads to IngredientsActivity and 1 to DietsActivity, as the tests assert.
        return next(main);
    }

    private static int iconOf(View button) {
        // Reads the drawable resource id through Robolectric's shadow so the icon can be compared
        // with R.drawable constants; the view must be an ImageView or the cast throws
        // ClassCastException.
        return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void ingredientsListMarksTheProhibitedOnesAndATapToggles() throws Exception {
        BaseActivity main = (BaseActivity) logIn("alice", "alice");
        // Runs before the list screen opens, so pork is already prohibited when the rows are first
        // bound.
        new ProhibitIngredientStateTask(BaseActivity.getClient()).execute("pork");
        clickDrawerItem(openDrawer(main), 2);
        Activity ingredients = next(main);
        assertTrue(ingredients instanceof IngredientsActivity);
        RecyclerView list = ingredients.findViewById(R.id.ingredients_list);
        // Seventeen ingredients are listed for alice before anything is added; the add test below
        // relies on this count.
        assertEquals(17, rowTexts(list, R.id.ingredients_row_name).size());
        assertEquals(View.VISIBLE, row(list, R.id.ingredients_row_name, "pork").findViewById(R.id.ingredients_row_prohibited).getVisibility());
        assertEquals(View.GONE, row(list, R.id.ingredients_row_name, "feta").findViewById(R.id.ingredients_row_prohibited).getVisibility());

        // Each tap toggles one row's prohibited state, turning feta on and pork off.
        row(list, R.id.ingredients_row_name, "feta").performClick();
        row(list, R.id.ingredients_row_name, "pork").performClick();
        // Lets the toggles' asynchronous results reach the rows before their markers are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, row(list, R.id.ingredients_row_name, "feta").findViewById(R.id.ingredients_row_prohibited).getVisibility());
        assertEquals(View.GONE, row(list, R.id.ingredients_row_name, "pork").findViewById(R.id.ingredients_row_prohibited).getVisibility());
        // After the two taps the server holds only feta's prohibition, since pork's was removed.
        assertEquals("[{\"ingredient_name\":\"feta\"}]", getObject(SessionManager.ingredientsUserViewUrl).getJSONArray("prohibits").toString());
    }

    @Test
    public void addANewIngredientThatThenHeadsTheList() throws Exception {
        Activity ingredients = fromDrawer("alice", 2);
        ingredients.findViewById(R.id.ingredients_fab).performClick();
        // Captured so the add screen's result can be delivered back to this activity by hand later
        // on.
        ShadowActivity.IntentForResult request = shadowOf(ingredients).getNextStartedActivityForResult();
        Activity add = start(request.intent);
        assertTrue(add instanceof AddIngredientActivity);

        ((EditText) add.findViewById(R.id.add_ingredient_name)).setText("ouzo");
        add.findViewById(R.id.add_ingredient_add_btn).performClick();
        // With no alcohol answer chosen, the add is refused by a toast, the screen stays open and
        // the server still holds 17 ingredients.
        assertEquals("Does this ingredient have alcogol?", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertEquals(17, getObject(SessionManager.ingredientsUserViewUrl).getJSONArray("ingredients").length());

        add.findViewById(R.id.add_ingredient_has_alcohol_yes).performClick();
        add.findViewById(R.id.add_ingredient_add_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(add.isFinishing());
        // Index 17 is the first entry after the seventeen existing ones, so the server appended
        // the new ingredient.
        JSONObject ouzo = getObject(SessionManager.ingredientsUserViewUrl).getJSONArray("ingredients").getJSONObject(17);
        assertEquals("{\"ingredient_name\":\"ouzo\",\"ingredient_has_alcohol\":true}", ouzo.toString());

        // Robolectric does not route results on its own; passing the add screen's result code and
        // intent back makes the list reload, with ouzo in row 0 although the server stored it
        // last.
        shadowOf(ingredients).receiveResult(request.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        assertEquals("ouzo", rowTexts(ingredients.findViewById(R.id.ingredients_list), R.id.ingredients_row_name).get(0));
    }

    @Test
    public void dietsListFollowsAndUnfollowsAndOnlyAModeratorAccepts() throws Exception {
        Activity diets = fromDrawer("alice", 1);
        assertTrue(diets instanceof DietsActivity);
        RecyclerView list = diets.findViewById(R.id.diets_list);
        assertEquals(Arrays.asList("No meat", "No milk products", "No bread"), rowTexts(list, R.id.diets_diet_description));
        View lowCarb = row(list, R.id.diets_diet_name, "Low carb");
        // For alice, a non-moderator, the accept button on this diet stays hidden.
        assertEquals(View.GONE, lowCarb.findViewById(R.id.restaurant_item_row_accept_btn).getVisibility());

        View follow = row(list, R.id.diets_diet_name, "Vegetarian").findViewById(R.id.diets_diet_subscribe);
        assertEquals(R.drawable.ic_add_black_18dp, iconOf(follow));
        // The first tap follows diet 1, turning the icon into a delete sign and adding it to the
        // server's followed list; the second tap reverses both.
        follow.performClick();
        assertEquals(R.drawable.ic_delete_black_18dp, iconOf(follow));
        assertEquals("[{\"diet\":1}]", getObject(SessionManager.dietsUserViewUrl).getJSONArray("followed").toString());
        follow.performClick();
        assertEquals(R.drawable.ic_add_black_18dp, iconOf(follow));
        assertEquals(0, getObject(SessionManager.dietsUserViewUrl).getJSONArray("followed").length());

        // Switching the session to the moderator; login returns 0 on success, as the assert
        // expects.
        BaseActivity.getSessionManager().logout();
        assertEquals(0, BaseActivity.getSessionManager().login("moderator", "moderator"));
        // A fresh DietsActivity is needed so its rows are built for the moderator's session.
        Activity asModerator = start(new Intent(diets, DietsActivity.class));
        View accept = row(asModerator.findViewById(R.id.diets_list), R.id.diets_diet_name, "Low carb")
                .findViewById(R.id.restaurant_item_row_accept_btn);
        assertEquals(View.VISIBLE, accept.getVisibility());
        accept.performClick();
        assertEquals(View.GONE, accept.getVisibility());
        // The third server diet is the one accepted here, and the tap has set its approval flag.
        assertTrue(getObject(SessionManager.dietsUserViewUrl).getJSONArray("diets").getJSONObject(2).getBoolean("diet_is_approved"));
    }

    @Test
    public void addADietWithItsProhibitedIngredients() throws Exception {
        Activity diets = fromDrawer("alice", 1);
        diets.findViewById(R.id.diets_fab).performClick();
        Activity add = next(diets);
        assertTrue(add instanceof AddDietActivity);
        ((EditText) add.findViewById(R.id.add_diet_name)).setText("Sugar free");
        ((EditText) add.findViewById(R.id.add_diet_description)).setText("No sugar");
        EditText ingredient = add.findViewById(R.id.add_diet_add_ingredient);
        ingredient.setText("sugar");
        // The done action registers sugar as one of the diet's prohibited ingredients; the
        // ingredient check at the end depends on it.
        ingredient.onEditorAction(EditorInfo.IME_ACTION_DONE);
        add.findViewById(R.id.add_diet_add_btn).performClick();
        // The post is asynchronous, so the test polls until the add screen finishes before reading
        // the toast.
        await(add::isFinishing);
        assertEquals("Diet was added!", ShadowToast.getTextOfLatestToast());

        Activity again = start(new Intent(diets, DietsActivity.class));
        // A freshly started list shows the new diet in fourth place.
        assertEquals("Sugar free", rowTexts(again.findViewById(R.id.diets_list), R.id.diets_diet_name).get(3));
        // Adding the diet also created its unknown ingredient on the server.
        assertTrue(getText(SessionManager.ingredientsUserViewUrl).contains("\"ingredient_name\":\"sugar\""));
    }

    @Test
    public void withTheServerDownADietOrAnIngredientIsNotReportedAsAdded() throws Exception {
        Activity diets = fromDrawer("alice", 1);
        diets.findViewById(R.id.diets_fab).performClick();
        Activity addDiet = next(diets);
        // Both add screens are reached while the server is up; only their submissions run after it
        // stops.
        Activity ingredients = start(new Intent(diets, IngredientsActivity.class));
        ingredients.findViewById(R.id.ingredients_fab).performClick();
        Activity addIngredient = start(shadowOf(ingredients).getNextStartedActivityForResult().intent);
        server.stop();

        ((EditText) addDiet.findViewById(R.id.add_diet_name)).setText("Sugar free");
        addDiet.findViewById(R.id.add_diet_add_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Diet was not added.", ShadowToast.getTextOfLatestToast());
        // On failure the diet screen shows its toast and stays open.
        assertFalse(addDiet.isFinishing());

        ((EditText) addIngredient.findViewById(R.id.add_ingredient_name)).setText("ouzo");
        addIngredient.findViewById(R.id.add_ingredient_has_alcohol_yes).performClick();
        addIngredient.findViewById(R.id.add_ingredient_add_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ingredient was not added.", ShadowToast.getTextOfLatestToast());
        assertFalse(addIngredient.isFinishing());
        // No success result is set, so the ingredients list gets RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(addIngredient).getResultCode());
    }

    @Test
    public void theIngredientsAddButtonWaitsForTheListToLoad() throws Exception {
        logIn("alice", "alice");
        List<Runnable> queued = new ArrayList<>();
        // Every AsyncTask runnable is collected in the list instead of being run, so the
        // ingredient list's load stays pending.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        Activity ingredients = Robolectric.buildActivity(IngredientsActivity.class).setup().get();
        // Drains the start requests left by the log-in, so the null check below sees only what the
        // button tap starts.
        while (shadowOf(ingredients).getNextStartedActivityForResult() != null) { /* the log-in's starts */ }
        ingredients.findViewById(R.id.ingredients_fab).performClick();
        // While loading is pending the button starts nothing.
        assertNull(shadowOf(ingredients).getNextStartedActivityForResult());

        // Running the held tasks and idling the looper completes the load; after that the same tap
        // starts the add screen.
        queued.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        ingredients.findViewById(R.id.ingredients_fab).performClick();
        assertNotNull(shadowOf(ingredients).getNextStartedActivityForResult());
    }
}
