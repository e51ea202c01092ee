package gr.brimeza.databases.flavours.session;

import android.content.SharedPreferences;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;

import gr.brimeza.databases.flavours.base.BaseApplication;

import java.net.HttpURLConnection;

import okhttp3.Cookie;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Holds the server's URLs and the logged-in user. The session itself is the server's cookie in the
 * persistent cookie jar; the user's id, name and type are kept in the preferences beside the CSRF
 * token, so a login survives a restart until logout.
 */
public class SessionManager {

    public enum UserType {
        USER,
        MODERATOR
    }

    /**
     * Used when the address given has no port of its own.
     */
    private static final String DEFAULT_SERVER_PORT = "8000";

    private static final String PREF_USER_ID = "PREF_USER_ID";
    private static final String PREF_USERNAME = "PREF_USERNAME";
    private static final String PREF_USER_TYPE = "PREF_USER_TYPE";

    private static final String REQ_USERNAME = "username";
    private static final String REQ_PASSWORD = "password";
    private static final String REQ_EMAIL = "email";
    private static final String REQ_AGE = "age";
    private static final String JSON_TAG_USER_ID = "user_id";
    private static final String JSON_TAG_USERNAME = "username";
    private static final String JSON_TAG_USER_TYPE = "user_type";
    private static final String CSRF_COOKIE = "csrftoken";

    public static String loginUrl, logoutUrl, signUpUrl;
    public static String restaurantsUrl, restaurantsUserViewUrl, rateRestaurantUrl;
    public static String foodsUserViewUrl, addFoodUrl, addIngredientToFoodUrl, rateFoodUrl, acceptFoodUrl;
    public static String drinksUserViewUrl, addDrinkUrl, addIngredientToDrinkUrl, rateDrinkUrl, acceptDrinkUrl;
    public static String ingredientsUserViewUrl, addIngredientUrl, prohibitIngredientUrl;
    public static String dietsUserViewUrl, addDietUrl, acceptDietUrl, followDietUrl;
    public static String profileUserViewUrl;

    private final OkHttpClient client;
    private final PersistentCookieJar cookieJar;
    private final SharedPreferences sharedPreferences;

    public SessionManager(OkHttpClient client, PersistentCookieJar cookieJar, SharedPreferences sharedPreferences,
                          String baseServerIP) {
        this.client = client;
        this.cookieJar = cookieJar;
        this.sharedPreferences = sharedPreferences;
        if (baseServerIP != null && !baseServerIP.isEmpty())
            setBaseServerUrl(baseServerIP);
    }

    /**
     * Points every URL at the server at this address (host, or host:port).
     */
    public static void setBaseServerUrl(String address) {
        String base = "http://" + address + (address.contains(":") ? "" : ":" + DEFAULT_SERVER_PORT) + "/api/";
        loginUrl = base + "login/";
        logoutUrl = base + "logout/";
        signUpUrl = base + "signup/";
        restaurantsUrl = base + "restaurants/";
        restaurantsUserViewUrl = base + "restaurants/userview/";
        rateRestaurantUrl = base + "restaurants/rate/";
        foodsUserViewUrl = base + "foods/userview/";
        addFoodUrl = base + "foods/";
        addIngredientToFoodUrl = base + "foods/ingredients/";
        rateFoodUrl = base + "foods/rate/";
        acceptFoodUrl = base + "foods/accept/";
        drinksUserViewUrl = base + "drinks/userview/";
        addDrinkUrl = base + "drinks/";
        addIngredientToDrinkUrl = base + "drinks/ingredients/";
        rateDrinkUrl = base + "drinks/rate/";
        acceptDrinkUrl = base + "drinks/accept/";
        ingredientsUserViewUrl = base + "ingredients/userview/";
        addIngredientUrl = base + "ingredients/";
        prohibitIngredientUrl = base + "ingredients/prohibit/";
        dietsUserViewUrl = base + "diets/userview/";
        addDietUrl = base + "diets/";
        acceptDietUrl = base + "diets/accept/";
        followDietUrl = base + "diets/follow/";
        profileUserViewUrl = base + "profile/userview/";
    }

    /**
     * Logs in and keeps the user and the CSRF token. Returns 0 on success, 1 when the server
     * refuses and 2 when the call fails.
     */
    public int login(String username, String password) {
        FormBody formBody = new FormBody.Builder()
                .add(REQ_USERNAME, username)
                .add(REQ_PASSWORD, password)
                .build();
        Request request = new Request.Builder().url(loginUrl).post(formBody).build();
        try (Response response = client.newCall(request).execute()) {
            if (response.code() != HttpURLConnection.HTTP_OK)
                return 1;
            JSONObject user = new JSONObject(response.body().string());
            SharedPreferences.Editor editor = sharedPreferences.edit()
                    .putInt(PREF_USER_ID, user.getInt(JSON_TAG_USER_ID))
                    .putString(PREF_USERNAME, user.getString(JSON_TAG_USERNAME))
                    .putString(PREF_USER_TYPE, user.getString(JSON_TAG_USER_TYPE).toUpperCase());
            for (Cookie cookie : cookieJar.loadForRequest(HttpUrl.get(loginUrl))) {
                if (cookie.name().equals(CSRF_COOKIE))
                    editor.putString(BaseApplication.CSRF_TOKEN, cookie.value());
            }
            editor.apply();
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 2;
        }
    }

    /**
     * Ends the session on the server, then forgets it here whatever the server answered. Returns 0
     * when the call completed and 2 when it failed.
     */
    public int logout() {
        int result;
        Request request = new Request.Builder().url(logoutUrl).post(new FormBody.Builder().build()).build();
        try (Response ignored = client.newCall(request).execute()) {
            result = 0;
        } catch (Exception e) {
            e.printStackTrace();
            result = 2;
        }
        cookieJar.clear();
        sharedPreferences.edit()
                .remove(PREF_USER_ID)
                .remove(PREF_USERNAME)
                .remove(PREF_USER_TYPE)
                .remove(BaseApplication.CSRF_TOKEN)
                .apply();
        return result;
    }

    /**
     * Creates an account. Returns 0 when the server created it, 1 when it refused and 2 when the
     * call failed.
     */
    public int signUp(String username, String email, String age, String password) {
        FormBody formBody = new FormBody.Builder()
                .add(REQ_USERNAME, username)
                .add(REQ_EMAIL, email)
                .add(REQ_AGE, age)
                .add(REQ_PASSWORD, password)
                .build();
        Request request = new Request.Builder().url(signUpUrl).post(formBody).build();
        try (Response response = client.newCall(request).execute()) {
            return response.code() == HttpURLConnection.HTTP_CREATED ? 0 : 1;
        } catch (Exception e) {
            e.printStackTrace();
            return 2;
        }
    }

    public boolean isLoggedIn() {
        return sharedPreferences.contains(PREF_USER_ID);
    }

    /**
     * The login screen is the first one only while nobody is logged in.
     */
    public boolean isLoginScreenDefault() {
        return !isLoggedIn();
    }

    /**
     * -1 while nobody is logged in.
     */
    public int getUserId() {
        return sharedPreferences.getInt(PREF_USER_ID, -1);
    }

    public String getUsername() {
        return sharedPreferences.getString(PREF_USERNAME, null);
    }

    public UserType getUserType() {
        return UserType.valueOf(sharedPreferences.getString(PREF_USER_TYPE, UserType.USER.name()));
    }
}
