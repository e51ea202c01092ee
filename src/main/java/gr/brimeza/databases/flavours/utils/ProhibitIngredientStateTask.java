/*
 * Sends a PATCH with an empty body to the prohibit-ingredient endpoint for the identifier in
 * params[0], on a background thread via AsyncTask, using the OkHttpClient passed in. The response
 * is closed unread. The task returns 0 when the call completes and 2 when it throws, and
 * onPostExecute ignores that result.
 */
package gr.brimeza.databases.flavours.utils;

import android.os.AsyncTask;

import gr.brimeza.databases.flavours.session.SessionManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class ProhibitIngredientStateTask extends AsyncTask<String, Void, Integer> {
    private OkHttpClient client;


    public ProhibitIngredientStateTask(OkHttpClient client) {
        this.client = client;
    }


    @Override
    protected void onPreExecute() {}


    @Override
    protected Integer doInBackground(String... params) {
        // OkHttp requires a body for PATCH, so an empty one with no media type is supplied.
        RequestBody requestBody = RequestBody.create(null, new byte[0]);

        Request request = new Request.Builder()
                .patch(requestBody)
                .url(SessionManager.prohibitIngredientUrl + params[0] + "/")
                .build();

        try {
            // Closing releases the connection. The status code is not checked, so an HTTP error
            // response still yields 0.
            client.newCall(request).execute().close();
        } catch (Exception ex) {
            ex.printStackTrace();
            return 2;
        }

        return 0;
    }


    @Override
    protected void onPostExecute(Integer result) {}
}
