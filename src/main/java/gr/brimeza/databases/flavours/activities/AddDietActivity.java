/*
 * Lets the user compose a diet from a name, a description and a list of prohibited ingredients,
 * then posts it to the server. Each ingredient typed into the add field is stored in the
 * ingredients list and shown as a row in a LinearLayout, in the same order. Each row can flip its
 * alcohol flag or remove itself. The add button starts an AddDietTask, which reads the inputs and
 * the list on a background thread, sends them as one form, and on success shows a toast and closes
 * the screen. The toolbar's home button opens the navigation drawer, and back closes that drawer
 * before leaving.
 */
package gr.brimeza.databases.flavours.activities;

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

import gr.brimeza.databases.flavours.R;
import gr.brimeza.databases.flavours.base.BaseActivity;
import gr.brimeza.databases.flavours.model.Ingredient;
import gr.brimeza.databases.flavours.session.SessionManager;

import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class AddDietActivity extends BaseActivity {

    /**
     * Read by AddDietTask when the request is built, so the text present at send time is what gets
     * posted.
     */
    private EditText dietNameInput;
    private EditText dietDescriptionInput;
    /**
     * Holds the ingredients in the same order as the rows of the on-screen list; the remove
     * handler relies on entry i here matching child i of the layout.
     */
    private ArrayList<Ingredient> ingredients = new ArrayList<>();

    /**
     * Each execute call posts the diet once, and onPostExecute turns the result code into a toast
     * on the main thread.
     */
    private class AddDietTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Form field names sent in the POST body.
         */
        private final static String REQ_DIET_NAME = "diet_name";
        private final static String REQ_DIET_DESCRIPTION = "diet_description";
        private final static String REQ_DIET_PROHIBITS_INGREDIENTS_LIST = "ingredients";

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Void... voids) {

            // Builds the ingredients as a JSON array by hand, each name quoted by JSONObject.quote.
            // One entry named egg gives [{"ingredient_name": "egg", "ingredient_has_alcohol":
            // "false"}], and an empty list gives []. The flag is sent as a quoted string.
            StringBuilder ingredientsJsonList = new StringBuilder("[");
            for(int i = 0; i < ingredients.size();i++){
                Ingredient ingredient = ingredients.get(i);

                ingredientsJsonList.append("{\"ingredient_name\": ").append(JSONObject.quote(ingredient.getName())).append(", ").append("\"ingredient_has_alcohol\"") .append(": \"").append(ingredient.hasAlcohol()).append("\"}");
                // A comma goes only between entries, so the last entry has none.
                if(i<ingredients.size()-1){
                    ingredientsJsonList.append(",");
                }
            }
            ingredientsJsonList.append("]");

            // The ingredient array travels as the text of one form field, next to the two plain
            // text fields.
            RequestBody formBody = new FormBody.Builder()
                    .add(REQ_DIET_NAME, dietNameInput.getText().toString())
                    .add(REQ_DIET_DESCRIPTION, dietDescriptionInput.getText().toString())
                    .add(REQ_DIET_PROHIBITS_INGREDIENTS_LIST, ingredientsJsonList.toString())
                    .build();

            Request request = new Request.Builder()
                    .url(SessionManager.addDietUrl)
                    .post(formBody)
                    .build();

            // Returns 0 when the server stores the diet, 1 when it refuses it and 2 if the call throws.
            try (Response response = client.newCall(request).execute()) {
                return response.isSuccessful() ? 0 : 1;
            }
            catch(Exception e){
                return 2;
            }
        }

        @Override
        protected void onPostExecute(Integer returnVal) {
            // A diet that was not stored keeps the screen and its input.
            if (returnVal != 0) {
                // Codes 1 and 2 both lead to this same message.
                Toast.makeText(AddDietActivity.this, "Diet was not added.", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(AddDietActivity.this, "Diet was added!", Toast.LENGTH_SHORT).show();
            AddDietActivity.this.finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_diet);

        // Find and set Toolbar on top
        Toolbar toolbar = findViewById(R.id.add_diet_toolbar);
        setSupportActionBar(toolbar);

        // Create Navigation Drawer Hamburger button on top left
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The up indicator is replaced by a menu icon, and onOptionsItemSelected opens the
            // drawer for this button instead of navigating up.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
        }

        // Get Views from XML
        dietNameInput = findViewById(R.id.add_diet_name);
        dietDescriptionInput = findViewById(R.id.add_diet_description);
        AppCompatButton addButton = findViewById(R.id.add_diet_add_btn);

        TextView ingredientsTitle = findViewById(R.id.add_diet_add_ingredient_title);
        EditText addIngredientInput = findViewById(R.id.add_diet_add_ingredient);
        LinearLayout ingredientsList = findViewById(R.id.add_diet_ingredients_list);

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
                    View addIngredientLayout = AddDietActivity.this.getLayoutInflater().inflate(R.layout.add_item_ingredient_row, ingredientsList, false);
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
                            // the same index in ingredients, so both are removed at that position.
                            // With rows egg, milk and nuts, removing milk finds index 1; egg and
                            // nuts are then left at 0 and 1 in both.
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
                new AddDietTask().execute();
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

        // The home button, shown as a menu icon, opens the drawer; other items fall through to the
        // default handling.
        if(item.getItemId() == android.R.id.home){
            drawer.openDrawer();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
