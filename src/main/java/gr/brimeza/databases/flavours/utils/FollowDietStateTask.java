package gr.brimeza.databases.flavours.utils;

import android.os.AsyncTask;

import gr.brimeza.databases.flavours.session.SessionManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Toggles whether the user follows the diet with the given id. Returns 0 when the call completed
 * and 2 when it failed.
 */
public class FollowDietStateTask extends AsyncTask<Integer, Void, Integer> {
    private final OkHttpClient client;

    public FollowDietStateTask(OkHttpClient client) {
        this.client = client;
    }

    @Override
    protected Integer doInBackground(Integer... dietIds) {
        Request request = new Request.Builder()
                .patch(RequestBody.create(null, new byte[0]))
                .url(SessionManager.followDietUrl + dietIds[0] + "/")
                .build();
        try (Response ignored = client.newCall(request).execute()) {
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 2;
        }
    }
}
