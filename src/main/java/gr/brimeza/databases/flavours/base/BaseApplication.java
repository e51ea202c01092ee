/*
 * Builds the shared networking and session objects once per process and publishes itself through a
 * static getInstance() so activities can reach them. A single OkHttpClient gets a cookie jar
 * persisted in shared preferences, 40-second timeouts, and an interceptor that adds a CSRF header
 * read from preferences. The client, the cookie jar, that preference file and the stored server IP
 * are handed to one SessionManager. The screen width in dp is also computed here for
 * BaseActivity's drawer sizing.
 */
package gr.brimeza.databases.flavours.base;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import gr.brimeza.databases.flavours.session.SessionManager;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BaseApplication extends Application {

    /**
     * Private preference file shared by the interceptor and SessionManager; it is separate from
     * the default preferences that hold the server IP.
     */
    private static final String SHARED_PREFS = "FlavoursSharedPrefs";
    public static final String CSRF_TOKEN = "CSRF_TOKEN";

    private static BaseApplication baseApplication;

    private SessionManager sessionManager;

    private static float dpWidth;
    private OkHttpClient client;

    public static BaseApplication getInstance() {
        return baseApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else so activities created after startup can call getInstance().
        baseApplication = this;
        final SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        final SharedPrefsCookiePersistor sharedPrefsCookiePersistor = new SharedPrefsCookiePersistor(getApplicationContext());
        // Cookies are cached in memory and persisted through SharedPrefsCookiePersistor, so a
        // session cookie survives an app restart.
        PersistentCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(), sharedPrefsCookiePersistor);
        client = new OkHttpClient.Builder().cookieJar(cookieJar)
                .connectTimeout(40, TimeUnit.SECONDS)
                .writeTimeout(40, TimeUnit.SECONDS)
                .readTimeout(40, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    @NonNull
                    public Response intercept(@NonNull Chain chain) throws IOException {
                        Request original = chain.request();
                        // Read on every request, not once, so a token stored in CSRF_TOKEN later
                        // is used from the next call on. Until then this fixed placeholder text is
                        // sent.
                        String csrfToken = sharedPrefs.getString(CSRF_TOKEN, "too soon to have a token");
                        Request request = original.newBuilder()
                                .addHeader("X-CSRFToken", csrfToken)
                                .build();
                        return chain.proceed(request);
                    }
                })
                .build();

        // Null on first launch. BaseActivity then prompts for the address and passes it to
        // SessionManager.setBaseServerUrl().
        String baseServerIP = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(BaseActivity.PREF_BASE_SERVER_IP, null);

        sessionManager = new SessionManager(client, cookieJar, sharedPrefs, baseServerIP);

        DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        // Converts pixels to density-independent pixels: 1080 px at density 2.625 gives about
        // 411.4 dp. The value is measured once here, not on every rotation.
        dpWidth = displayMetrics.widthPixels / displayMetrics.density;
    }

    public Context getContext() {
        return getApplicationContext();
    }

    public OkHttpClient getClient() {
        return client;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public float getDpWidth() {
        return dpWidth;
    }

}
