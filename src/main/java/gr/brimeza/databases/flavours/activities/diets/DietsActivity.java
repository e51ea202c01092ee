/*
 * Lists every diet the server returns and lets the user follow or unfollow one and, as a
 * moderator, approve one. onCreate wires up the toolbar, drawer, add button and list, then starts
 * DietsTask. DietsTask parses the diets off the main thread and only then attaches a DietsAdapter
 * over the shared diets list. Row taps come back through the two adapter listener methods, each of
 * which starts a background request: AcceptDietTask for approval and FollowDietStateTask for
 * following.
 */
package gr.brimeza.databases.flavours.activities.diets;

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
import gr.brimeza.databases.flavours.activities.AddDietActivity;
import gr.brimeza.databases.flavours.base.BaseActivity;
import gr.brimeza.databases.flavours.base.BaseApplication;
import gr.brimeza.databases.flavours.model.Diet;
import gr.brimeza.databases.flavours.session.SessionManager;
import gr.brimeza.databases.flavours.utils.FollowDietStateTask;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class DietsActivity extends BaseActivity implements DietsAdapter.AcceptDietAdapterInteractionListener, DietsAdapter.SubscribeDietsAdapterInteractionListener {

    private FloatingActionButton FAB;
    private RecyclerView recyclerView;
    /**
     * Filled by DietsTask in the background and then handed by reference to the adapter, so flag
     * changes made here or in the adapter are seen by both.
     */
    private ArrayList<Diet> diets = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diets);
        Toolbar toolbar = findViewById(R.id.diets_toolbar);
        toolbar.setTitle(getString(R.string.diets_toolbar_title));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The up arrow is replaced by a menu icon because the home button opens the drawer in
            // onOptionsItemSelected instead of navigating up.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
        }
        createDrawer();
        FAB = findViewById(R.id.diets_fab);
        FAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), AddDietActivity.class);
                startActivity(intent);
            }
        });

        recyclerView = findViewById(R.id.diets_list);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The list has no adapter until this task finishes; a recreated activity starts with an
        // empty list and downloads again.
        new DietsTask().execute();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only leaves the screen when the drawer is already
        // closed.
        if (drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {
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
    public void onAcceptDietAdapterInteraction(Diet diet) {
        // The request is fired and the local flag set at once, without waiting for the server's
        // answer; indexOf finds the entry through equals, and the adapter passes an object taken
        // from this same list.
        new AcceptDietTask().execute(diet.getId());
        diets.get(diets.indexOf(diet)).setAccepted(true);
    }

    @Override
    public void onSubscribeDietsAdapterInteraction(Diet diet) {
        // Only the diet id is sent; the adapter flips the followed flag itself after this call
        // returns.
        new FollowDietStateTask(client).execute(diet.getId());
    }
    /**
     * asynchronous task for the acceptation of the diet by the moderator
     */
    private class AcceptDietTask extends AsyncTask<Integer, Void, Integer> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Integer... integers) {
            // OkHttp will not build a PATCH request without a body, so an empty one is sent.
            RequestBody body = RequestBody.create(null, new byte[]{});
            // The id is appended with a trailing slash, so diet 7 goes to acceptDietUrl followed
            // by "7/".
            Request request = new Request.Builder().patch(body).url(
                    SessionManager.acceptDietUrl + integers[0] + "/"
            ).build();
            try {
                // The response is closed unread to release the connection; the task returns 0 on
                // success and 2 on any exception.
                BaseApplication.getInstance().getClient().newCall(request).execute().close();
            } catch (Exception e) {
                e.printStackTrace();
                return 2;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer integer) {

        }
    }

    /**
     * This is asynchronous task for the retrieval of all diets from server.
     */
    private class DietsTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Keys of the JSON object from dietsUserViewUrl: a "followed" array whose objects hold a
         * followed diet id under "diet", and a "diets" array of diet objects.
         */
        private static final String JSON_TAG_DIET_ID = "diet_id",
                JSON_TAG_DIET_NAME = "diet_name",
                JSON_TAG_DIET_DESCRIPTION = "diet_description",
                JSON_TAG_DIETS_LIST = "diets",
                JSON_TAG_DIET_IS_ACCEPTED = "diet_is_approved",
                JSON_TAG_USER_FOLLOWS_DIET_LIST = "followed",
                JSON_TAG_USER_FOLLOWS_DIET_DIET = "diet";

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            Request request = new Request.Builder().url(SessionManager.dietsUserViewUrl).build();
            try {
                Response response = client.newCall(request).execute();
                String responseBody = response.body().string();
                JSONObject jsonObject = new JSONObject(responseBody);
                // Followed ids are collected before the diets are parsed, so each diet's followed
                // flag can be looked up by value. For example "followed": [{"diet": 3}] gives [3],
                // and only the diet with diet_id 3 is built as followed.
                List<Integer> followedDiets = new ArrayList<>();
                JSONArray array = jsonObject.getJSONArray(JSON_TAG_USER_FOLLOWS_DIET_LIST);
                for (int i = 0; i < array.length(); i++) {
                    followedDiets.add(array.getJSONObject(i).getInt(JSON_TAG_USER_FOLLOWS_DIET_DIET));
                }
                array = jsonObject.getJSONArray(JSON_TAG_DIETS_LIST);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject dietObject = array.getJSONObject(i);
                    Diet diet = new Diet(dietObject.getInt(JSON_TAG_DIET_ID), dietObject.getString(JSON_TAG_DIET_NAME),
                            dietObject.getString(JSON_TAG_DIET_DESCRIPTION),
                            followedDiets.contains(dietObject.getInt(JSON_TAG_DIET_ID)),
                            dietObject.getBoolean(JSON_TAG_DIET_IS_ACCEPTED));
                    diets.add(diet);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return 2;
            }
            // 1 means the whole response was parsed; any exception, including a missing key or
            // invalid JSON, yields 2.
            return 1;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // After a failure the list would show whatever was parsed, so the screen closes instead.
            if (integer != 1) {
                Toast.makeText(DietsActivity.this, "Could not load the diets.", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            DietsAdapter dietsAdapter = new DietsAdapter(diets, DietsActivity.this, DietsActivity.this);
            recyclerView.setAdapter(dietsAdapter);
        }
    }
}
