/*
 * Lists ingredients fetched from the server and works in one of two modes chosen in onCreate. When
 * started for a result, it acts as a picker and a tapped ingredient is returned to the caller.
 * Otherwise the navigation drawer is available, and an adapter action marks an ingredient as
 * prohibited for the user through ProhibitIngredientStateTask. IngredientsTask loads the
 * ingredient list and the user's prohibited names in the background and then builds the adapter; a
 * failed load closes the screen. The add button opens AddIngredientActivity, and the returned
 * ingredient is put at the top of the shared list.
 */
package gr.brimeza.databases.flavours.activities.ingredients;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import gr.brimeza.databases.flavours.R;
import gr.brimeza.databases.flavours.activities.AddIngredientActivity;
import gr.brimeza.databases.flavours.base.BaseActivity;
import gr.brimeza.databases.flavours.model.Ingredient;
import gr.brimeza.databases.flavours.session.SessionManager;
import gr.brimeza.databases.flavours.utils.ProhibitIngredientStateTask;

import java.util.ArrayList;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class IngredientsActivity extends BaseActivity
        implements IngredientsAdapter.SubscribeIngredientsAdapterInteractionListener,
                    IngredientsAdapter.IngredientsAdapterInteractionListener {
    /**
     * Request code that onActivityResult checks to recognise the reply from AddIngredientActivity;
     * replies with any other code are ignored there.
     */
    private static final int ADD_NEW_INGREDIENT_REQUEST = 2000;

    /**
     * Extra key under which onIngredientsAdapterInteraction returns the picked Ingredient in the
     * result intent.
     */
    public static final String INGREDIENT_PICK_RESULT = "INGREDIENT_PICK_RESULT";

    /**
     * Null until IngredientsTask succeeds. The add button returns early while it is null, so an
     * added ingredient is only inserted after the adapter exists.
     */
    private IngredientsAdapter ingredientsAdapter;
    private RecyclerView recyclerView;
    /**
     * True when the screen was started with startActivityForResult. It decides which listener the
     * adapter gets, whether home opens the drawer, and whether onDestroy sets the cancel result.
     */
    private boolean isCalledForResult;
    /**
     * Filled by IngredientsTask on its background thread and then handed to the adapter;
     * onActivityResult later inserts into it before notifying the adapter.
     */
    private ArrayList<Ingredient> ingredients = new ArrayList<>();
    /**
     * Names from the server's prohibits array, passed to the adapter with the ingredients; null
     * until the task starts parsing.
     */
    private ArrayList<String> userProhibitsIngredients;

    @Override
    public void onBackPressed() {
        // The open drawer is closed first, so back only leaves the screen once the drawer is
        // already closed.
        if(drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //the drawer should not be opened when the activity
        //is called for result!
        if(!isCalledForResult &&
                (id == android.R.id.home)) {
            //if on a navigation drawer activity
            //hamburger icon should open the drawer
            drawer.openDrawer();
            return true;
        }

        // In picker mode the home button is not handled here and goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ingredients);

        isCalledForResult = getCallingActivity() != null; //if we are getting a "result"
        //if there is a calling activity,
        //we are being called with startActivityForResult

        Toolbar toolbar = findViewById(R.id.ingredients_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true); //show hamburger icon (actually unrelated to action bar)
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp); //display the icon

        }

        //setup navigation drawer
        createDrawer();

        FloatingActionButton fab = findViewById(R.id.ingredients_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new ingredient goes into the list only once the list has loaded.
                if (ingredientsAdapter == null)
                    return;
                Intent intent = new Intent(v.getContext(), AddIngredientActivity.class);
                startActivityForResult(intent, ADD_NEW_INGREDIENT_REQUEST);

            }
        });

        //initialize activity
        recyclerView = findViewById(R.id.ingredients_list);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //get data from database
        new IngredientsTask().execute();
    }

    @Override
    public void onDestroy() {
        // In picker mode, leaving without a choice reports RESULT_CANCELED with an empty intent.
        // A rotation recreates the screen instead.
        if(isCalledForResult && !isChangingConfigurations()) {
            //if we back from adapter perform callback as such that nothing was chosen
            setResult(RESULT_CANCELED,
                    new Intent());
            finish();
        }

        super.onDestroy();
    }

    /**
     * Sends only the ingredient's name to ProhibitIngredientStateTask with the shared client;
     * userProhibitsIngredients is not changed here.
     */
    @Override
    public void onSubscribeIngredientsAdapterInteraction(Ingredient ingredient) {
        //prohibit ingredient by user
        new ProhibitIngredientStateTask(client).execute(ingredient.getName());
    }

    @Override
    public void onIngredientsAdapterInteraction(Ingredient ingredient) {
        // Hands the tapped ingredient back to the caller with RESULT_OK under
        // INGREDIENT_PICK_RESULT and closes the picker.
        Intent returnIntent = new Intent();
        returnIntent.putExtra(INGREDIENT_PICK_RESULT, ingredient);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful reply to the add request is handled, and a cancelled add leaves the
        // list unchanged. With RESULT_OK the intent is expected to carry the new ingredient under
        // INGREDIENT_ADD_RESULT.
        if (requestCode == ADD_NEW_INGREDIENT_REQUEST &&
                resultCode == RESULT_OK) {

            Ingredient ingredient = data.getParcelableExtra("INGREDIENT_ADD_RESULT");

            ingredients.add(0, ingredient); //insert at start of the list
            // The whole list is redrawn because every existing row moved down one position.
            ingredientsAdapter.notifyDataSetChanged();

            Toast.makeText(this, "New ingredient added.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns 1 when the whole response parsed and 2 on any exception, such as a network error or
     * a missing JSON key. The expected body is an object like
     * {"prohibits":[{"ingredient_name":...}],"ingredients":[{"ingredient_name":...,"ingredient_has_alcohol":true}]}.
     */
    private class IngredientsTask extends AsyncTask<Void, Void, Integer> {
        private static final String JSON_TAG_INGREDIENTS_LIST = "ingredients";
        private static final String JSON_TAG_INGREDIENT_NAME = "ingredient_name";
        private static final String JSON_TAG_INGREDIENT_HAS_ALCOHOL = "ingredient_has_alcohol";
        /**
         * Same key as the ingredient name: entries of the prohibits array are read by their
         * ingredient_name.
         */
        private static final String JSON_TAG_USER_PROHIBITS_INGREDIENT = "ingredient_name";
        private static final String JSON_TAG_USER_PROHIBITS_INGREDIENT_LIST = "prohibits";

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            Request request = new Request.Builder()
                    .url(SessionManager.ingredientsUserViewUrl)
                    .build();

            try {
                Response response = client.newCall(request).execute();

                String jsonResponse = response.body().string();


                JSONObject jsonObject = new JSONObject(jsonResponse);

                // The prohibits array is read first, so a response without it fails before any
                // ingredient is added.
                userProhibitsIngredients = new ArrayList<>();
                JSONArray userProhibitsIngredientsArray = jsonObject.getJSONArray(JSON_TAG_USER_PROHIBITS_INGREDIENT_LIST);
                for(int i = 0; i < userProhibitsIngredientsArray.length(); ++i) {
                    JSONObject jsonObjectUserProhibitsIngredient = userProhibitsIngredientsArray.getJSONObject(i);
                    userProhibitsIngredients.add(jsonObjectUserProhibitsIngredient.getString(JSON_TAG_USER_PROHIBITS_INGREDIENT));
                }

                JSONArray jsonArray = jsonObject.getJSONArray(JSON_TAG_INGREDIENTS_LIST);
                for(int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject ingredientObject = jsonArray.getJSONObject(i);

                    ingredients.add(new Ingredient(
                            ingredientObject.getString(JSON_TAG_INGREDIENT_NAME),
                            ingredientObject.getBoolean(JSON_TAG_INGREDIENT_HAS_ALCOHOL)
                    ));
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                // Ingredients parsed before the failure stay in the list, but onPostExecute then
                // closes the screen.
                return 2;
            }

            return 1;
        }

        @Override
        protected void onPostExecute(Integer statusCode) {
            //in here update the UI
            if (statusCode != 1) {
                // Any status other than 1 shows a message and closes the screen rather than
                // showing an empty list.
                Toast.makeText(IngredientsActivity.this, "Could not load the ingredients.", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            // Picker mode passes this activity only as the last listener argument and list mode
            // only as the fourth, with the other left null; both modes share the same two lists.
            if(isCalledForResult)
                ingredientsAdapter = new IngredientsAdapter(IngredientsActivity.this, ingredients, userProhibitsIngredients, null, IngredientsActivity.this);
            else
                ingredientsAdapter = new IngredientsAdapter(IngredientsActivity.this, ingredients, userProhibitsIngredients, IngredientsActivity.this, null);

            recyclerView.setAdapter(ingredientsAdapter);
        }
    }
}
