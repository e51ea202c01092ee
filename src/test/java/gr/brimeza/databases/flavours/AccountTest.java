/*
 * Robolectric tests of the account flows, run against the test server: sign-up followed by login,
 * a session that outlives a process restart, logout from the drawer, drawer and header navigation,
 * and a refused login. Each test drives real screens by clicking views and follows the started
 * activities with the base class helpers. The server's own view of the session is checked by
 * replaying the app's cookies through a separate HTTP client.
 */
package gr.brimeza.databases.flavours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import gr.brimeza.databases.flavours.activities.LoginActivity;
import gr.brimeza.databases.flavours.activities.SignUpActivity;
import gr.brimeza.databases.flavours.activities.diets.DietsActivity;
import gr.brimeza.databases.flavours.activities.ingredients.IngredientsActivity;
import gr.brimeza.databases.flavours.activities.main.MainActivity;
import gr.brimeza.databases.flavours.activities.profile.ProfileActivity;
import gr.brimeza.databases.flavours.base.AppTestBase;
import gr.brimeza.databases.flavours.base.BaseActivity;
import gr.brimeza.databases.flavours.session.SessionManager;

public class AccountTest extends AppTestBase {

    @Test
    public void signUpThenLogInWithTheNewAccount() throws Exception {
        Activity login = launch();
        answerServerPrompt();
        login.findViewById(R.id.login_btn_sign_up).performClick();
        Activity signUp = next(login);
        assertTrue(signUp instanceof SignUpActivity);

        ((EditText) signUp.findViewById(R.id.sign_up_username)).setText("bob");
        ((EditText) signUp.findViewById(R.id.sign_up_email)).setText("bob@localhost");
        ((EditText) signUp.findViewById(R.id.sign_up_age)).setText("30");
        ((EditText) signUp.findViewById(R.id.sign_up_password)).setText("secret");
        signUp.findViewById(R.id.sign_up_btn).performClick();
        // The click only starts the request, so the test waits for the screen to finish before it
        // asks which activity came next.
        await(signUp::isFinishing);
        Activity loginAgain = next(signUp);
        assertTrue(loginAgain instanceof LoginActivity);

        ((EditText) loginAgain.findViewById(R.id.login_username)).setText("bob");
        ((EditText) loginAgain.findViewById(R.id.login_password)).setText("secret");
        loginAgain.findViewById(R.id.login_btn_login).performClick();
        await(loginAgain::isFinishing);
        // The welcome toast is built from the username that logged in.
        assertEquals("Welcome, bob!", ShadowToast.getTextOfLatestToast());
        assertTrue(next(loginAgain) instanceof MainActivity);
        assertTrue(BaseActivity.getSessionManager().isLoggedIn());
    }

    @Test
    public void aLoggedInUserStartsStraightInMainAndKeepsTheSessionOverARestart() throws Exception {
        logIn("alice", "alice");
        // Application.onCreate runs again with statics reset, while preferences and cookies stay,
        // so the session must come back from storage alone.
        restartProcess();

        Activity first = launch();
        // With someone stored as logged in, the launch screen finishes at once and hands over to
        // the main screen.
        assertTrue(first.isFinishing());
        assertTrue(next(first) instanceof MainActivity);
        assertEquals("alice", BaseActivity.getSessionManager().getUsername());
        // A 200 from a separate client carrying the stored cookies shows that the server still
        // honours the restored session.
        assertEquals(200, followDiet(cookies()));
    }

    @Test
    public void logOutFromTheDrawerEndsTheSessionOnTheServer() throws Exception {
        BaseActivity main = (BaseActivity) logIn("alice", "alice");
        // The cookies are captured before logout so they can be replayed against the server
        // afterwards.
        List<Cookie> cookies = cookies();

        Drawer drawer = openDrawer(main);
        clickDrawerItem(drawer, 3);
        // Item 3 is the login/logout entry; its label turning to "Login" marks the end of the
        // logout.
        await(() -> ((PrimaryDrawerItem) drawer.getDrawerItem(3)).getName().getText(main).equals("Login"));

        assertFalse(BaseActivity.getSessionManager().isLoggedIn());
        assertNull(BaseActivity.getSessionManager().getUsername());
        assertTrue(cookies().isEmpty());
        // The old cookies now get 401, so the session ended on the server as well as in the app.
        assertEquals(401, followDiet(cookies));
    }

    @Test
    public void drawerItemsAndHeaderOpenTheirScreens() throws Exception {
        BaseActivity main = (BaseActivity) logIn("alice", "alice");
        Drawer drawer = openDrawer(main);
        clickDrawerItem(drawer, 1);
        // getNextStartedActivity removes the intent it returns, so each check sees only the
        // activity started by the click just before it.
        assertEquals(DietsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        clickDrawerItem(drawer, 2);
        assertEquals(IngredientsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        clickDrawerItem(drawer, 0);
        assertNull("Home on the main screen stays", shadowOf(main).getNextStartedActivity());

        BaseActivity diets = (BaseActivity) start(new android.content.Intent(main, DietsActivity.class));
        clickDrawerItem(openDrawer(diets), 0);
        assertEquals(MainActivity.class.getName(), shadowOf(diets).getNextStartedActivity().getComponent().getClassName());
        clickHeader(diets);
        android.content.Intent profile = shadowOf(diets).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The header opens the profile of the logged-in user, who has id 2 on the test server.
        assertEquals(2, profile.getIntExtra(ProfileActivity.BUNDLE_USER_ID, -1));

        BaseActivity.getSessionManager().logout();
        BaseActivity loggedOut = (BaseActivity) start(new android.content.Intent(main, DietsActivity.class));
        clickHeader(loggedOut);
        // After logout the header, and item 3 below, lead to the login screen instead.
        assertEquals(LoginActivity.class.getName(), shadowOf(loggedOut).getNextStartedActivity().getComponent().getClassName());
        clickDrawerItem(openDrawer(loggedOut), 3);
        assertEquals(LoginActivity.class.getName(), shadowOf(loggedOut).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusedLoginKeepsNobodyLoggedIn() throws Exception {
        Activity login = launch();
        answerServerPrompt();
        ((EditText) login.findViewById(R.id.login_username)).setText("alice");
        ((EditText) login.findViewById(R.id.login_password)).setText("wrong");
        login.findViewById(R.id.login_btn_login).performClick();
        // Runs the queued main-thread work, so the refusal has been handled before the toast and
        // the button are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Login failed.", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertTrue(login.findViewById(R.id.login_btn_login).isEnabled());
        SessionManager sessionManager = BaseActivity.getSessionManager();
        assertFalse(sessionManager.isLoggedIn());
        assertEquals(-1, sessionManager.getUserId());
        // With nothing stored, the user id falls back to -1 and the type falls back to USER.
        assertEquals(SessionManager.UserType.USER, sessionManager.getUserType());
    }

    /** A new process: the application is created again; preferences (and cookies) stay. */
    private static void restartProcess() {
        RuntimeEnvironment.getApplication().onCreate();
        resetStatics();
    }

    private static List<Cookie> cookies() {
        // Reads the app client's own cookie jar for the login URL, the same lookup SessionManager
        // makes to find the CSRF token.
        return BaseActivity.getClient().cookieJar().loadForRequest(HttpUrl.get(SessionManager.loginUrl));
    }

    /** Toggles following diet 1 with the given cookies and their CSRF token; returns the status. */
    private static int followDiet(List<Cookie> cookies) throws Exception {
        StringBuilder header = new StringBuilder();
        String token = "";
        for (Cookie cookie : cookies) {
            // A new OkHttpClient keeps no cookies, so the hand-built Cookie header carries exactly
            // the cookies passed in.
            header.append(cookie.name()).append('=').append(cookie.value()).append("; ");
            if (cookie.name().equals("csrftoken"))
                token = cookie.value();
        }
        // Sends the same empty-bodied PATCH to followDietUrl plus the diet id that
        // FollowDietStateTask sends, here with the CSRF token repeated in its header.
        Request request = new Request.Builder().url(SessionManager.followDietUrl + "1/")
                .patch(RequestBody.create(null, new byte[0]))
                .header("Cookie", header.toString()).header("X-CSRFToken", token).build();
        try (Response response = new okhttp3.OkHttpClient().newCall(request).execute()) {
            return response.code();
        }
    }
}
