package gr.brimeza.databases.flavours.base;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.mikepenz.materialdrawer.Drawer;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import gr.brimeza.databases.flavours.R;
import stubserver.StubServer;

/**
 * Runs each test against a fresh server stand-in on a free loopback port, starting the app as its
 * launcher does, with a fresh install (no saved server address, nobody logged in).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        // The client and session are static in BaseActivity: a new application gets new ones.
        resetStatics();
        // The app's tasks run their background part at once, so a test sees one order of events.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    protected static void resetStatics() {
        BaseActivity.client = null;
        BaseActivity.sessionManager = null;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs what the main thread has queued until the app's background work has made done true. */
    protected static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the launcher activity, as the host does from the manifest. */
    protected static Activity launch() throws ClassNotFoundException {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(intent);
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    protected static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity that this one asked to start last. */
    protected static Activity next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return start(intent);
    }

    /** Answers the first-run prompt for the server's address with the stand-in's address. */
    protected void answerServerPrompt() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        first(dialog.getWindow().getDecorView(), EditText.class).setText(server.address());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From a fresh start, answers the prompt and logs in through the login screen. */
    protected Activity logIn(String username, String password) throws ClassNotFoundException {
        Activity login = launch();
        answerServerPrompt();
        ((EditText) login.findViewById(R.id.login_username)).setText(username);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_btn_login).performClick();
        await(login::isFinishing);
        return next(login);
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root))
            return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Opens the activity's drawer without animation. */
    protected static Drawer openDrawer(BaseActivity activity) {
        Drawer drawer = activity.drawer;
        drawer.getDrawerLayout().openDrawer(drawer.getSlider(), false);
        shadowOf(Looper.getMainLooper()).idle();
        return drawer;
    }

    /** Taps the drawer item with this identifier. */
    protected static void clickDrawerItem(Drawer drawer, long identifier) {
        drawer.getRecyclerView().measure(0, 0);
        drawer.getRecyclerView().layout(0, 0, 1000, 2000);
        drawer.getRecyclerView().findViewHolderForAdapterPosition(drawer.getPosition(identifier)).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the drawer header's profile. */
    protected static void clickHeader(BaseActivity activity) {
        openDrawer(activity).getHeader().findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_account_header_current).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the list out and gives the text of the view with this id in each row. */
    protected static List<String> rowTexts(RecyclerView list, int textId) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            texts.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : null);
        }
        return texts;
    }

    /** The row of the list whose view with this id shows this text. */
    protected static View row(RecyclerView list, int textId, String text) {
        int index = rowTexts(list, textId).indexOf(text);
        assertTrue(text + " not listed", index >= 0);
        return list.getChildAt(index);
    }

    /** The list on the pager's current page, once the activity's task has filled the pager. */
    protected static RecyclerView pageList(Activity activity, int pagerId, int page) {
        ViewPager pager = activity.findViewById(pagerId);
        await(() -> pager.getAdapter() != null);
        pager.setCurrentItem(page);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, page);
        return first(fragment.getView(), RecyclerView.class);
    }

    /** What the server answers to a GET through the app's client. */
    protected static String getText(String url) throws java.io.IOException {
        try (okhttp3.Response response = BaseActivity.getClient().newCall(new okhttp3.Request.Builder().url(url).build()).execute()) {
            return response.body().string();
        }
    }

    protected static org.json.JSONArray get(String url) throws Exception {
        return new org.json.JSONArray(getText(url));
    }

    protected static org.json.JSONObject getObject(String url) throws Exception {
        return new org.json.JSONObject(getText(url));
    }

    /** Posts a form through the app's client, as the logged-in user; gives the status. */
    protected static int post(String url, String... namesAndValues) throws java.io.IOException {
        okhttp3.FormBody.Builder form = new okhttp3.FormBody.Builder();
        for (int i = 0; i < namesAndValues.length; i += 2)
            form.add(namesAndValues[i], namesAndValues[i + 1]);
        okhttp3.Request request = new okhttp3.Request.Builder().url(url).post(form.build()).build();
        try (okhttp3.Response response = BaseActivity.getClient().newCall(request).execute()) {
            return response.code();
        }
    }

    /** The text of this view of the activity, or null while the view is hidden. */
    protected static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
