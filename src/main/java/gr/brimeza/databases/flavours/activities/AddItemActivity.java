/*
 * Lets the user add a food or a drink, with a name, a description and an ingredient list, to one
 * restaurant, and posts it to the server. The item type and restaurant id arrive as intent extras.
 * The type chooses the toolbar title, name hint and button text, as well as the form field names
 * and the URL the task posts to. Each ingredient typed into the add field is stored in the
 * ingredients list and shown as a row in the same order, where it can flip its alcohol flag or be
 * removed. The add button starts an AddItemTask, which shows a toast and, only on success, closes
 * the screen. The home button opens the drawer, and back closes it first.
 */
package gr.brimeza.databases.flavours.activities;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;

import gr.brimeza.databases.flavours.R;
import gr.brimeza.databases.flavours.base.BaseActivity;
import gr.brimeza.databases.flavours.model.Ingredient;
import gr.brimeza.databases.flavours.model.ItemSummary;
import gr.brimeza.databases.flavours.session.SessionManager;

import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class AddItemActivity extends BaseActivity {

    private EditText itemNameInput;
    private EditText itemDescriptionInput;
    /**
     * Restaurant the item belongs to, taken from the BUNDLE_ADD_ITEM_ITEM_RESTAURANT_ID extra;
     * getInt gives 0 when that key is missing.
     */
    private int restaurantId;
    /**
     * Set from the intent; AddItemTask posts any value other than FOOD as a drink.
     */
    private ItemSummary.ItemType itemType;
    /**
     * Holds the ingredients in the same order as the rows of the on-screen list; the remove
     * handler relies on entry i here matching child i of the layout.
     */
    private ArrayList<Ingredient> ingredients = new ArrayList<>();

    /**
     * Extra keys a caller sets when starting this screen; onCreate reads both before any view
     * setup.
     */
    public static final String BUNDLE_ADD_ITEM_ITEM_TYPE = "BUNDLE_ADD_ITEM_ITEM_TYPE";
    public static final String BUNDLE_ADD_ITEM_ITEM_RESTAURANT_ID = "BUNDLE_ADD_ITEM_ITEM_RESTAURANT_ID";

    /**
     * Each execute call posts the item once, and onPostExecute turns the result code into a toast
     * on the main thread.
     */
    private class AddItemTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Food and drink use separate name and description fields, while the restaurant and
         * ingredient fields are shared.
         */
        private final static String REQ_FOOD_NAME = "food_name";
        private final static String REQ_DRINK_NAME = "drink_name";
        private final static String REQ_FOOD_DESCRIPTION = "food_description";
        private final static String REQ_DRINK_DESCRIPTION = "drink_description";
        private final static String REQ_ITEM_RESTAURANT = "restaurant";
        private final static String REQ_ITEM_INGREDIENTS = "ingredients";

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Void... voids) {

            // Builds the ingredients as a JSON array by hand, each name quoted by JSONObject.quote.
            // One entry named egg gives [{"ingredient_name": "egg", "ingredient_has_alcohol":
            // "false"}], and an empty list gives []. The flag is sent as a quoted string.
            StringBuilder ingredientsList = new StringBuilder("[");
            for(int i = 0; i < ingredients.size();i++){
                Ingredient ingredient = ingredients.get(i);

                ingredientsList.append("{\"ingredient_name\": ").append(JSONObject.quote(ingredient.getName())).append(", ").append("\"ingredient_has_alcohol\"") .append(": \"").append(ingredient.hasAlcohol()).append("\"}");
                // A comma goes only between entries, so the last entry has none.
                if(i<ingredients.size()-1){
                    ingredientsList.append(",");
                }
            }
            ingredientsList.append("]");

            Request request;

            // FOOD sends food_name and food_description to addFoodUrl, and every other type sends
            // drink_name and drink_description to addDrinkUrl; the rest of the two branches is the
            // same.
            if(itemType == ItemSummary.ItemType.FOOD){
                RequestBody formBody = new FormBody.Builder()
                        .add(REQ_FOOD_NAME, itemNameInput.getText().toString())
                        .add(REQ_FOOD_DESCRIPTION, itemDescriptionInput.getText().toString())
                        .add(REQ_ITEM_RESTAURANT, restaurantId + "")
                        .add(REQ_ITEM_INGREDIENTS, ingredientsList.toString())
                        .build();

                request = new Request.Builder()
                        .url(SessionManager.addFoodUrl)
                        .post(formBody)
                        .build();
            }
            else{
                RequestBody formBody = new FormBody.Builder()
                        .add(REQ_DRINK_NAME, itemNameInput.getText().toString())
                        .add(REQ_DRINK_DESCRIPTION, itemDescriptionInput.getText().toString())
                        .add(REQ_ITEM_RESTAURANT, restaurantId + "")
                        .add(REQ_ITEM_INGREDIENTS, ingredientsList.toString())
                        .build();

                request = new Request.Builder()
                        .url(SessionManager.addDrinkUrl)
                        .post(formBody)
                        .build();
            }

            // Returns 0 when the server stores the item, 1 when it refuses it and 2 if the call throws.
            try (Response response = client.newCall(request).execute()) {
                return response.isSuccessful() ? 0 : 1;
            }
            catch(Exception e){
                return 2;
            }
        }

        @Override
        protected void onPostExecute(Integer returnVal) {
            // Uses the same FOOD test as doInBackground, so a failed drink reads "Drink was not
            // added."
            String itemTypeName = (itemType == ItemSummary.ItemType.FOOD)?"Food":"Drink";
            // An item that was not stored keeps the screen and its input.
            if (returnVal != 0) {
                // Codes 1 and 2 both lead to this same message.
                Toast.makeText(AddItemActivity.this, itemTypeName + " was not added.", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(AddItemActivity.this, itemTypeName + " was added!", Toast.LENGTH_SHORT).show();
            AddItemActivity.this.finish();
        }

    }

    /**
     * The extras are read before any view setup, because the item type decides the texts set
     * further down.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_item);

        // Get extras from Intent
        Bundle extras = this.getIntent().getExtras();
        // The type must be stored as a Serializable under this key, and the cast expects an
        // ItemSummary.ItemType.
        itemType = (ItemSummary.ItemType)extras.getSerializable(BUNDLE_ADD_ITEM_ITEM_TYPE);
        restaurantId = extras.getInt(BUNDLE_ADD_ITEM_ITEM_RESTAURANT_ID);

        // Find and set Toolbar on top
        Toolbar toolbar = findViewById(R.id.add_item_toolbar);
        // The title is chosen by type; a type other than FOOD or DRINK keeps the title from the
        // layout.
        if(itemType == ItemSummary.ItemType.FOOD){
            toolbar.setTitle(getString(R.string.add_item_toolbar_title_food));
        }
        else if(itemType == ItemSummary.ItemType.DRINK){
            toolbar.setTitle(getString(R.string.add_item_toolbar_title_drink));
        }
        setSupportActionBar(toolbar);


        // Create Navigation Drawer Hamburger button on top left
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
        }

        // Get Views from XML
        itemNameInput = findViewById(R.id.add_item_name);
        itemDescriptionInput = findViewById(R.id.add_item_description);
        AppCompatButton addButton = findViewById(R.id.add_item_add_btn);

        TextView ingredientsTitle = findViewById(R.id.add_item_add_ingredient_title);
        EditText addIngredientInput = findViewById(R.id.add_item_add_ingredient);
        LinearLayout ingredientsList = findViewById(R.id.add_item_ingredients_list);

        if(itemType == ItemSummary.ItemType.FOOD){
            ((TextInputLayout)itemNameInput.getParent().getParent()).setHint(getString(R.string.add_food_hint_name));
            addButton.setText(R.string.add_food_add_btn);
        }
        else if(itemType == ItemSummary.ItemType.DRINK){
            ((TextInputLayout)itemNameInput.getParent().getParent()).setHint(getString(R.string.add_drink_hint_name));
            addButton.setText(R.string.add_drink_add_btn);
        }

        addIngredientInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Only the keyboard's Done action adds an ingredient; any other action returns
                // false so default handling goes on.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    // Add Ingredient to list
                    final Ingredient newIngredient = new Ingredient(addIngredientInput.getText().toString(), false);
                    ingredients.add(newIngredient);

                    // Display Ingredient in list
                    View addIngredientLayout = AddItemActivity.this.getLayoutInflater().inflate(R.layout.add_item_ingredient_row, ingredientsList, false);
                    TextView ingredientName = addIngredientLayout.findViewById(R.id.add_item_ingredient_name);
                    ingredientName.setText(ingredients.get(ingredients.size()-1).getName());
                    addIngredientLayout.findViewById(R.id.add_item_ingredient_has_alcohol).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Looks up the ingredient captured for this row and flips its flag, so
                            // the toggle stays with its row even after earlier rows are removed.
                            ingredients.get(ingredients.indexOf(newIngredient)).setHasAlcohol(!ingredients.get(ingredients.indexOf(newIngredient)).hasAlcohol());
                        }
                    });
                    AppCompatImageButton removeIngredientBtn = addIngredientLayout.findViewById(R.id.add_item_remove_ingredient);
                    removeIngredientBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The button's parent is taken to be the row, and its child index is
                            // the same index in ingredients. With rows salt, oil and rum, removing
                            // oil finds index 1 and drops it from both, which leaves salt and rum
                            // at 0 and 1.
                            int index = ingredientsList.indexOfChild((View)v.getParent());
                            ingredients.remove(index);
                            ingredientsList.removeViewAt(index);
                        }
                    });
                    ingredientsList.addView(addIngredientLayout);

                    // Title and list appear with the first ingredient; removing every row later
                    // leaves them visible.
                    ingredientsTitle.setVisibility(View.VISIBLE);
                    ingredientsList.setVisibility(View.VISIBLE);

                    // Clear add ingredient edit text
                    addIngredientInput.setText("");
                    return true;
                }
                return false;
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click creates a new task, because an AsyncTask instance can be executed
                // only once.
                new AddItemTask().execute();
            }
        });

        // Create Navigation Drawer
        createDrawer();
        drawer.setSelection(-1);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and leaves the screen only when the drawer is already
        // closed.
        if(drawer.isDrawerOpen()){
            drawer.closeDrawer();
        }
        else{
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home button, shown as a menu icon, opens the drawer instead of navigating up.
        if(item.getItemId() == android.R.id.home){
            drawer.openDrawer();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
