/*
 * Lists a restaurant's drinks and lets a moderator accept one, both on the server and in memory.
 * newInstance stores the list in the arguments, onCreate reads it back, and onCreateView gives
 * that same list to a RestaurantItemAdapter with this fragment as its accept listener. An accept
 * starts an AsyncTask that sends a PATCH for the drink's id off the main thread and flags the
 * entry in the shared list.
 */
package gr.brimeza.databases.flavours.activities.restaurant.fragments;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gr.brimeza.databases.flavours.R;
import gr.brimeza.databases.flavours.base.BaseApplication;
import gr.brimeza.databases.flavours.base.BaseFragment;
import gr.brimeza.databases.flavours.model.ItemSummary;
import gr.brimeza.databases.flavours.session.SessionManager;

import java.util.ArrayList;

import okhttp3.Request;
import okhttp3.RequestBody;

public class RestaurantDrinksFragment extends BaseFragment implements RestaurantItemAdapter.AcceptItemAdapterInteractionListener {

    private static final String RESTAURANT_DRINKS = "RESTAURANT_DRINKS";

    private ArrayList<ItemSummary> drinks;

    public static RestaurantDrinksFragment newInstance(ArrayList<ItemSummary> drinks) {
        RestaurantDrinksFragment fragment = new RestaurantDrinksFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(RESTAURANT_DRINKS, drinks);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This needs the arguments set by newInstance; without them getArguments returns null and
        // this line throws.
        drinks = getArguments().getParcelableArrayList(RESTAURANT_DRINKS);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.reusable_recycler_list, container, false);

        // With DRINK the adapter casts the host listener to
        // RestaurantDrinksFragmentInteractionListener, so the host must implement that interface.
        RestaurantItemAdapter adapter = new RestaurantItemAdapter(fragmentInteractionListener, ItemSummary.ItemType.DRINK, drinks, this);

        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_list);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        return rootView;
    }

    /**
     * subject must be in drinks: indexOf matches through ItemSummary.equals, and a miss gives -1,
     * so get throws. The flag is set before the request finishes.
     */
    @Override
    public void onAcceptItemAdapterInteraction(ItemSummary subject) {
        // Update database.
        new AcceptItemTask().execute(subject.getId());

        // Update results.
        drinks.get(drinks.indexOf(subject)).setAccepted(true);
    }

    @SuppressLint("StaticFieldLeak")
    private class AcceptItemTask extends AsyncTask<Integer, Void, Integer> {

        @Override
        protected void onPreExecute() { }

        @Override
        protected Integer doInBackground(Integer... params) {
            // OkHttp's patch needs a body, so an empty one with no media type is sent.
            RequestBody body = RequestBody.create(null, new byte[]{});
            // For id 7 the URL is acceptDrinkUrl followed by "7/".
            Request acceptDrinkRequest = new Request.Builder()
                    .patch(body)
                    .url(SessionManager.acceptDrinkUrl + params[0] + "/")
                    .build();

            try {
                // Closing the response frees the connection. execute throws only when the call
                // itself fails, so any HTTP status gives 0 and a failure gives 2.
                BaseApplication.getInstance().getClient().newCall(acceptDrinkRequest).execute().close();
            }
            catch (Exception e) {
                e.printStackTrace();
                return 2;
            }

            return 0;
        }

        @Override
        protected void onPostExecute(final Integer returnVal) { }
    }

    public interface RestaurantDrinksFragmentInteractionListener extends FragmentInteractionListener {
        void onRestaurantDrinksFragmentInteraction(ItemSummary subject);
    }
}
