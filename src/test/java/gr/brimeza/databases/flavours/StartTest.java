/*
 * Checks a fresh install. The launcher opens the login screen with a prompt for the server
 * address, and answering it with the test server's address saves that address under
 * PREF_BASE_SERVER_IP and points the session's URLs at it.
 */
package gr.brimeza.databases.flavours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.preference.PreferenceManager;

import org.junit.Test;

import gr.brimeza.databases.flavours.activities.LoginActivity;
import gr.brimeza.databases.flavours.base.AppTestBase;
import gr.brimeza.databases.flavours.base.BaseActivity;
import gr.brimeza.databases.flavours.session.SessionManager;

public class StartTest extends AppTestBase {

    @Test
    public void firstRunAsksForTheServerAndPointsTheSessionAtIt() throws Exception {
        Activity first = launch();
        assertTrue(first instanceof LoginActivity);

        answerServerPrompt();

        assertEquals(server.address(), PreferenceManager.getDefaultSharedPreferences(first)
                .getString(BaseActivity.PREF_BASE_SERVER_IP, null));
        // The address carries the test server's own port, so the URLs use it as typed and no
        // default port is added.
        assertEquals("http://" + server.address() + "/api/restaurants/", SessionManager.restaurantsUrl);
        assertEquals("http://" + server.address() + "/api/login/", SessionManager.loginUrl);
    }
}
