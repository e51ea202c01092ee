/*
 * Lets the user grade a food or drink item that arrives as a parcelable in the intent extras. Two
 * spinners share onItemSelected, which stores the chosen grade and portion size in fields. The
 * rate button starts RateItemTask, which reads those fields, the free text and the user id from
 * the session manager. The task posts them to the food or drink rating URL according to the item's
 * type. The screen stays open after a failed post and closes only after a successful one.
 */
package gr.brimeza.databases.flavours.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import gr.brimeza.databases.flavours.R;
import gr.brimeza.databases.flavours.base.BaseActivity;
import gr.brimeza.databases.flavours.model.ItemRating;
import gr.brimeza.databases.flavours.model.ItemSummary;
import gr.brimeza.databases.flavours.session.SessionManager;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

public class RateItemActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Extras key under which the caller must put the item to rate. onCreate reads it without a
     * null check.
     */
    public static final String BUNDLE_RATE_ITEM = "BUNDLE_RATE_ITEM_TYPE";

    private ItemSummary item;
    /**
     * Holds the spinner position plus one. It stays 0 until a grade selection arrives.
     */
    private int ratingGrade;
    /**
     * Stays null until the portion spinner reports a selection. While null, no portion size is
     * sent.
     */
    private ItemRating.PortionSize ratingPortionSize;
    private EditText ratingText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Call super's onCreate
        super.onCreate(savedInstanceState);
        // Inflate the proper layout
        setContentView(R.layout.activity_rate_item);

        // Get the item object
        item = this.getIntent().getExtras().getParcelable(BUNDLE_RATE_ITEM);

        // Initialize and set the Toolbar
        final Toolbar toolbar = findViewById(R.id.rate_item_toolbar);

        // Only FOOD and DRINK set a title; any other type keeps the layout's title. The task, in
        // contrast, treats every non-FOOD item as a drink.
        if (item.getType() == ItemSummary.ItemType.FOOD) {
            toolbar.setTitle(getString(R.string.rate_item_toolbar_title_food));
        } else if (item.getType() == ItemSummary.ItemType.DRINK) {
            toolbar.setTitle(getString(R.string.rate_item_toolbar_title_drink));
        }
        setSupportActionBar(toolbar);

        // Set back isn't displayed and show the drawer on the navigation icon
        ActionBar actionbar = getSupportActionBar();

        if(actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
        }

        // Assign views
        // Rating grade spinner
        Spinner ratingGradeSpinner =  findViewById(R.id.rate_item_grade);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> gradeSpinnerAdapter = ArrayAdapter.createFromResource(this,
                R.array.rating_grade, android.R.layout.simple_spinner_item);
        gradeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ratingGradeSpinner.setAdapter(gradeSpinnerAdapter);
        ratingGradeSpinner.setOnItemSelectedListener(this);

        // Rating portion size spinner
        Spinner ratingPortionSizeSpinner =  findViewById(R.id.rate_item_portion_size);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> portionSizeSpinnerAdapter = ArrayAdapter.createFromResource(this,
                R.array.rating_portion_size, android.R.layout.simple_spinner_item);
        portionSizeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ratingPortionSizeSpinner.setAdapter(portionSizeSpinnerAdapter);
        ratingPortionSizeSpinner.setOnItemSelectedListener(this);

        ratingText =  findViewById(R.id.rate_item_text);

        AppCompatButton rateItemBtn = findViewById(R.id.rate_item_rate_btn);
        rateItemBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new RateItemTask().execute();
            }
        });

        // Inflate optional drawer
        createDrawer();
        drawer.setSelection(-1L);
    }

    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        }else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            drawer.openDrawer();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Both spinners use this one listener, so the view id decides which field is written. For
        // example, grade position 0 stores 1 and position 4 stores 5. A portion position is turned
        // into an enum by getEnumTypeFromId.
        if (adapterView.getId() == R.id.rate_item_grade) {
            this.ratingGrade = i + 1;
        } else if (adapterView.getId() == R.id.rate_item_portion_size) {
            this.ratingPortionSize = ItemRating.PortionSize.getEnumTypeFromId(i);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) { /* Do nothing for now */ }

    /**
     * Builds the rating form from the activity's fields, posts it to the food or drink rating
     * endpoint, and returns 0 when the server takes it, 1 when it refuses it and 2 when the call
     * throws.
     */
    private class RateItemTask extends AsyncTask<Void, Void, Integer> {

        private static final String REQ_RATE_ITEM_GRADE = "rating_grade";
        private static final String REQ_RATE_ITEM_PORTION_SIZE = "rating_portion_size";
        private static final String REQ_RATE_ITEM_DESCRIPTION = "rating_text";
        private static final String REQ_RATE_FOOD_ID = "food";
        private static final String REQ_RATE_DRINK_ID = "drink";


        @Override
        protected void onPreExecute() {
            // Do nothing for now
        }

        @Override
        protected Integer doInBackground(Void... params) {

            FormBody.Builder formBodyBuilder = new FormBody.Builder();

            // The enum's id is turned back into the string the form sends by getWorkingTypeFromId.
            if(ratingPortionSize != null) {
                formBodyBuilder.add(
                        REQ_RATE_ITEM_PORTION_SIZE,
                        ""+ItemRating.PortionSize.getWorkingTypeFromId(ratingPortionSize.getId()));
            }

            Request request;
            // Food and drink differ only in the id key ("food" or "drink") and the target URL. The
            // grade, text and user id fields are the same in both branches.
            if (item.getType() == ItemSummary.ItemType.FOOD) {
                formBodyBuilder.add(REQ_RATE_FOOD_ID, item.getId() + "")
                .add(REQ_RATE_ITEM_GRADE, ratingGrade + "")
                .add(REQ_RATE_ITEM_DESCRIPTION, ratingText.getText().toString() + "")
                        .add("user", sessionManager.getUserId() + "")
                .build();
                // Create the form body of the request
                FormBody formBody = formBodyBuilder.build();
                request = new Request.Builder()
                        .url(SessionManager.rateFoodUrl)
                        .post(formBody)
                        .build();
            } else {
                formBodyBuilder.add(REQ_RATE_DRINK_ID, item.getId() + "")
                        .add(REQ_RATE_ITEM_GRADE, ratingGrade + "")
                        .add(REQ_RATE_ITEM_DESCRIPTION, ratingText.getText().toString() + "")
                        .add("user", sessionManager.getUserId() + "")
                        .build();
                // Create the form body of the request
                FormBody formBody = formBodyBuilder.build();
                request = new Request.Builder()
                        .url(SessionManager.rateDrinkUrl)
                        .post(formBody)
                        .build();
            }

            try (Response response = client.newCall(request).execute()) {
                // Any 2xx status counts as success here. Other statuses give 1, and an exception
                // from the call gives 2.
                return response.isSuccessful() ? 0 : 1;
            } catch (Exception e) {
                return 2;
            }
        }

        @Override
        protected void onPostExecute(Integer returnVal) {
            // Runs on the main thread after the request and closes the screen after the toast. A
            // rating that was not saved keeps the screen open.
            if (returnVal != 0) {
                Toast.makeText(RateItemActivity.this, "Rating was not added.", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(RateItemActivity.this,
                    "Rating added!", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

}
