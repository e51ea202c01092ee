/*
 * Collects an ingredient's name and whether it contains alcohol, posts both to the server and
 * hands the ingredient back to the calling screen as an activity result. The add button first
 * requires a radio choice. It then starts an AddIngredientTask and at once sets a RESULT_OK intent
 * carrying the new Ingredient. When the task ends, success closes the screen with that result, and
 * failure replaces it with RESULT_CANCELED and leaves the screen open. The toolbar's home button
 * opens the navigation drawer, and back closes that drawer before leaving.
 */
package gr.brimeza.databases.flavours.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import gr.brimeza.databases.flavours.R;
import gr.brimeza.databases.flavours.base.BaseActivity;
import gr.brimeza.databases.flavours.model.Ingredient;
import gr.brimeza.databases.flavours.session.SessionManager;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AddIngredientActivity extends BaseActivity {

    /**
     * Read on the background thread when the request is built.
     */
    private EditText ingredientNameInput;
    private RadioGroup ingredientHasAlcoholInput;

    /**
     * Extra key under which the Ingredient is put into the result intent; a caller reads the
     * result with it.
     */
    public static final String INGREDIENT_ADD_RESULT = "INGREDIENT_ADD_RESULT";


    private class AddIngredientTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Form field names sent in the POST body.
         */
        private final static String REQ_INGREDIENT_NAME = "ingredient_name";
        private final static String REQ_INGREDIENT_HAS_ALCOHOL = "ingredient_has_alcohol";

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Void... voids) {

            int ingredientHasAlcohol;
            // Uses the same mapping as the click handler: no gives 0, yes gives 1, and no choice
            // gives -1. The click handler stops on -1 before starting the task.
            switch(ingredientHasAlcoholInput.getCheckedRadioButtonId()){
                case R.id.add_ingredient_has_alcohol_no:
                    ingredientHasAlcohol = 0;
                    break;
                case R.id.add_ingredient_has_alcohol_yes:
                    ingredientHasAlcohol = 1;
                    break;
                default:
                    ingredientHasAlcohol = -1;
            }

            RequestBody formBody = new FormBody.Builder()
                    .add(REQ_INGREDIENT_NAME, ingredientNameInput.getText().toString())
                    .add(REQ_INGREDIENT_HAS_ALCOHOL, (ingredientHasAlcohol==1)?"True":"False")
                    .build();

            Request request = new Request.Builder()
                    .url(SessionManager.addIngredientUrl)
                    .post(formBody)
                    .build();

            // Returns 0 when the server stores the ingredient, 1 when it refuses it and 2 if the call throws.
            try (Response response = client.newCall(request).execute()) {
                return response.isSuccessful() ? 0 : 1;
            }
            catch(Exception e){
                return 2;
            }
        }

        @Override
        protected void onPostExecute(Integer returnVal) {
            // An ingredient that was not stored keeps the screen open and takes back the result.
            if (returnVal != 0) {
                // Overwrites the RESULT_OK intent set by the click handler, so the caller does not
                // receive an ingredient the server did not store.
                setResult(RESULT_CANCELED);
                Toast.makeText(AddIngredientActivity.this, "Ingredient was not added.", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(AddIngredientActivity.this, "Ingredient was added!", Toast.LENGTH_SHORT).show();
            // finish hands the RESULT_OK intent set in the click handler, with its ingredient,
            // back to the caller.
            AddIngredientActivity.this.finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_ingredient);

        // Find and set Toolbar on top
        Toolbar toolbar = findViewById(R.id.add_ingredient_toolbar);
        setSupportActionBar(toolbar);

        // Create Navigation Drawer Hamburger button on top left
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
        }

        // Get Views from XML
        ingredientNameInput = findViewById(R.id.add_ingredient_name);
        ingredientHasAlcoholInput = findViewById(R.id.add_ingredient_contains_alcohol);
        AppCompatButton addButton = findViewById(R.id.add_ingredient_add_btn);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getCheckedRadioButtonId returns -1 when no button is checked, which falls to the
                // default case.
                int ingredientHasAlcohol;
                switch(ingredientHasAlcoholInput.getCheckedRadioButtonId()){
                    case R.id.add_ingredient_has_alcohol_no:
                        ingredientHasAlcohol = 0;
                        break;
                    case R.id.add_ingredient_has_alcohol_yes:
                        ingredientHasAlcohol = 1;
                        break;
                    default:
                        ingredientHasAlcohol = -1;
                }
                if(ingredientHasAlcohol==-1){
                    Toast.makeText(view.getContext(), "Does this ingredient have alcogol?", Toast.LENGTH_SHORT).show();
                    return;
                }
                // onPostExecute runs on the main thread only after this handler returns, so the
                // result set below is always in place before the task can change it or finish the
                // screen.
                new AddIngredientTask().execute();

                // The caller receives the ingredient under INGREDIENT_ADD_RESULT when the task
                // finishes the screen, once the server has stored it.
                Intent returnedIntentBundle = new Intent();
                // The ingredient is built from the inputs at click time, with its flag true only
                // when yes is checked.
                returnedIntentBundle.putExtra(INGREDIENT_ADD_RESULT, new Ingredient(ingredientNameInput.getText().toString(), ingredientHasAlcohol==1));
                setResult(RESULT_OK,returnedIntentBundle);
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
