/*
 * Provides the common base for the app's screens: it sets up a navigation drawer with an account
 * header and keeps it in step with the login state. It also asks for location and internet
 * permissions and prompts once for the server IP when none is stored. On first creation it copies
 * the HTTP client and session manager from the application object into static fields that every
 * subclass and caller shares. A subclass must assign toolbar before it calls createDrawer().
 * onResume() then refreshes the drawer each time the screen returns, so a login or logout done
 * elsewhere shows up.
 */
package gr.brimeza.databases.flavours.base;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import gr.brimeza.databases.flavours.R;
import gr.brimeza.databases.flavours.activities.LoginActivity;
import gr.brimeza.databases.flavours.activities.diets.DietsActivity;
import gr.brimeza.databases.flavours.activities.ingredients.IngredientsActivity;
import gr.brimeza.databases.flavours.activities.main.MainActivity;
import gr.brimeza.databases.flavours.activities.profile.ProfileActivity;
import gr.brimeza.databases.flavours.session.SessionManager;

import okhttp3.OkHttpClient;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Passed to requestPermissions(); onRequestPermissionsResult() does not act on it, so nothing
     * follows from the user's answer.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 69;

    /**
     * Identifiers given to the drawer items and compared in the item click listener; HOME_ID is
     * also reused as the profile item's identifier, but the two live in separate lists.
     */
    protected static final int HOME_ID = 0;
    protected static final int DIETS_ID = 1;
    protected static final int INGREDIENTS_ID = 2;
    protected static final int LOG_ID = 3;

    /**
     * Key in the default shared preferences; BaseApplication reads the same key at startup to
     * build the SessionManager.
     */
    public static final String PREF_BASE_SERVER_IP = "PREF_BASE_SERVER_IP";

    private boolean isMainActivity;
    /**
     * Per-instance guard that stops onResume() from stacking a second IP dialog while one is open;
     * it is cleared only by the dialog's OK button.
     */
    private boolean isBaseIPSetDialogShown = false;

    /**
     * Static, so every activity uses one client and one session manager; they are filled in by the
     * first activity to be created.
     */
    protected static OkHttpClient client;
    protected static SessionManager sessionManager;

    private SharedPreferences sharedPreferences;

    private PrimaryDrawerItem loginLogoutItem;
    private ProfileDrawerItem profileDrawerItem;

    protected Drawer drawer;
    private AccountHeader accountHeader;
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isMainActivity = this instanceof MainActivity;
        // BaseApplication.onCreate() runs before any activity is created, so getInstance() is
        // already set here.
        if (client == null)
            client = BaseApplication.getInstance().getClient();
        if (sessionManager == null)
            sessionManager = BaseApplication.getInstance().getSessionManager();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Checked on every creation, so a user who denied the permissions is asked again each time
        // a screen opens.
        if (!checkPerms()) {
            requestPerms();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs before the IP check, so the header and login/logout item match the session even
        // when the dialog then appears.
        updateDrawer();
        String baseIP = sharedPreferences.getString(PREF_BASE_SERVER_IP, null);
        // An empty value counts as missing. Pressing OK with an empty field therefore stores ""
        // and the dialog returns on the next resume.
        if ((baseIP == null || baseIP.isEmpty()) && !isBaseIPSetDialogShown) {
            isBaseIPSetDialogShown = true;
            showBaseIPSetDialog();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the drawer so the screen does not come back to an open drawer after the user
        // leaves it.
        if (drawer != null)
            drawer.closeDrawer();
    }

    public static OkHttpClient getClient() {
        return client;
    }

    public static SessionManager getSessionManager() {
        return sessionManager;
    }

    /**
     * The toolbar's themed context where a support action bar is set, so dialogs match it; the
     * activity itself otherwise.
     */
    protected Context getThemedContext() {
        ActionBar actionBar = getSupportActionBar();
        return actionBar != null ? actionBar.getThemedContext() : this;
    }

    /**
     * Needs the toolbar field set first, because the drawer builder attaches its toggle to it. The
     * login/logout item and the profile name are chosen from the session state at build time;
     * later changes are applied by updateDrawer().
     */
    protected void createDrawer() {
        int textPrimary = ContextCompat.getColor(this, R.color.textPrimary);
        int primaryDark = ContextCompat.getColor(this, R.color.primary_dark);
        int iron = ContextCompat.getColor(this, R.color.iron);

        IconicsDrawable homeItemIcon = new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_home).color(textPrimary);
        IconicsDrawable homeItemIconSelected = new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_home).color(iron);

        IconicsDrawable dietsItemIcon = new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_donut_small).color(textPrimary);
        IconicsDrawable dietsItemIconSelected = new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_donut_small).color(iron);

        IconicsDrawable ingredientsItemIcon = new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_kitchen).color(textPrimary);
        IconicsDrawable ingredientsItemIconSelected = new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_kitchen).color(iron);

        IconicsDrawable loginIcon = new IconicsDrawable(this).icon(FontAwesome.Icon.faw_sign_in).color(textPrimary);
        IconicsDrawable logoutIcon = new IconicsDrawable(this).icon(FontAwesome.Icon.faw_sign_out).color(textPrimary);

        // Each navigation item has two icons, textPrimary normally and iron when selected, so the
        // selected item stands out against the primary_dark highlight.
        PrimaryDrawerItem homeItem = new PrimaryDrawerItem()
                .withTextColor(textPrimary)
                .withSelectedColor(primaryDark)
                .withSelectedTextColor(iron)
                .withIdentifier(HOME_ID)
                .withName(R.string.drawer_home)
                .withIcon(homeItemIcon)
                .withSelectedIcon(homeItemIconSelected);

        PrimaryDrawerItem dietsItem = new PrimaryDrawerItem()
                .withTextColor(textPrimary)
                .withSelectedColor(primaryDark)
                .withSelectedTextColor(iron)
                .withIdentifier(DIETS_ID)
                .withName(R.string.drawer_diets)
                .withIcon(dietsItemIcon)
                .withSelectedIcon(dietsItemIconSelected);

        PrimaryDrawerItem ingredientsItem = new PrimaryDrawerItem()
                .withTextColor(textPrimary)
                .withSelectedColor(primaryDark)
                .withSelectedTextColor(iron)
                .withIdentifier(INGREDIENTS_ID)
                .withName(R.string.drawer_ingredients)
                .withIcon(ingredientsItemIcon)
                .withSelectedIcon(ingredientsItemIconSelected);

        // Only the label and icon differ between the two states. The item is not selectable, so
        // tapping it acts without leaving a highlight.
        if (sessionManager.isLoggedIn()) {
            loginLogoutItem = new PrimaryDrawerItem()
                    .withTextColor(textPrimary)
                    .withSelectedColor(iron)
                    .withIdentifier(LOG_ID)
                    .withName(R.string.drawer_logout)
                    .withIcon(logoutIcon)
                    .withSelectable(false);
        } else {
            loginLogoutItem = new PrimaryDrawerItem()
                    .withTextColor(textPrimary)
                    .withSelectedColor(iron)
                    .withIdentifier(LOG_ID)
                    .withName(R.string.drawer_login)
                    .withIcon(loginIcon)
                    .withSelectable(false);
        }

        // The profile item is kept in a field so updateDrawer() can rename it in place and push it
        // back through accountHeader.updateProfile().
        profileDrawerItem = new ProfileDrawerItem()
                .withName(sessionManager.getUsername())
                .withIdentifier(0);

        accountHeader = new AccountHeaderBuilder()
                .withActivity(this)
                .withCompactStyle(true)
                .withSelectionListEnabledForSingleProfile(false)
                .withHeaderBackground(R.color.primary)
                .withTextColor(getResources().getColor(R.color.iron))
                .addProfiles(profileDrawerItem)
                .withOnAccountHeaderListener(new AccountHeader.OnAccountHeaderListener() {
                    @Override
                    public boolean onProfileChanged(View view, IProfile profile, boolean current) {

                        // A logged-in user gets ProfileActivity with their id and name in the
                        // extras; anyone else is sent to the login screen.
                        if (sessionManager.isLoggedIn()) {
                            Intent intent = new Intent(BaseActivity.this, ProfileActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putInt("BUNDLE_USER_ID", sessionManager.getUserId());
                            bundle.putString("BUNDLE_USER_NAME", sessionManager.getUsername());
                            intent.putExtras(bundle);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else {
                            startLoginActivity();
                            return true;
                        }
                        return false;
                    }
                })
                .build();

        DrawerBuilder drawerBuilder = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withDrawerWidthDp((int) BaseApplication.getInstance().getDpWidth() / 2)
                .withSliderBackgroundColor(ContextCompat.getColor(this, R.color.colorBackground))
                .withAccountHeader(accountHeader)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        Intent intent;
                        if (drawerItem.equals(HOME_ID)) {
                            if (!isMainActivity) {
                                intent = new Intent(BaseActivity.this, MainActivity.class);
                                BaseActivity.this.startActivity(intent);
                            }
                        } else if (drawerItem.equals(DIETS_ID)) {
                            intent = new Intent(BaseActivity.this, DietsActivity.class);
                            BaseActivity.this.startActivity(intent);
                        } else if (drawerItem.equals(INGREDIENTS_ID)) {
                            intent = new Intent(BaseActivity.this, IngredientsActivity.class);
                            BaseActivity.this.startActivity(intent);
                        } else if (drawerItem.equals(LOG_ID)) {
                            if (!sessionManager.isLoggedIn())
                                startLoginActivity();
                            else
                                new LogoutTask().execute();
                        }
                        // Closes the drawer after every click, whichever branch ran; returning
                        // true marks the click as handled.
                        BaseActivity.this.drawer.closeDrawer();
                        return true;
                    }
                });

        drawerBuilder.addDrawerItems(
                homeItem,
                dietsItem,
                ingredientsItem,
                loginLogoutItem);

        drawer = drawerBuilder.build();

        // When the toolbar shows a navigation arrow instead of the drawer toggle, pressing it
        // behaves like the back button.
        drawer.setOnDrawerNavigationListener(new Drawer.OnDrawerNavigationListener() {
            @Override
            public boolean onNavigationClickListener(View view) {
                onBackPressed();
                return true;
            }
        });
    }

    /**
     * No-op until createDrawer() has run. Renders the header profile and the login/logout item
     * again for the current session.
     */
    private void updateDrawer() {
        if (drawer != null) {
            profileDrawerItem.withName(sessionManager.getUsername());
            // The icon is built again with the matching sign-in or sign-out glyph, because the
            // item carries both a label and an icon for the current state.
            loginLogoutItem.withName(sessionManager.isLoggedIn() ? R.string.drawer_logout : R.string.drawer_login)
                    .withIcon(new IconicsDrawable(this).color(ContextCompat.getColor(this, R.color.textPrimary))
                            .icon(sessionManager.isLoggedIn() ? FontAwesome.Icon.faw_sign_out : FontAwesome.Icon.faw_sign_in));
            accountHeader.updateProfile(profileDrawerItem);
            // The item is changed in place, and only this call makes the drawer redraw it.
            drawer.updateItem(loginLogoutItem);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    }

    private boolean checkPerms() {
        // Runtime permission checks exist only from API 23. Below that, permissions are granted at
        // install, so true is returned.
        if (Build.VERSION.SDK_INT > 22) {
            String[] perms = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET};
            // Both permissions must be granted; if either is denied, requestPerms() is called.
            return checkSelfPermission(perms[0]) != PackageManager.PERMISSION_DENIED && checkSelfPermission(perms[1]) != PackageManager.PERMISSION_DENIED;
        }
        return true;
    }

    private void requestPerms() {
        if (Build.VERSION.SDK_INT > 22) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET}, PERMISSIONS_REQUEST_CODE);
        }
    }

    private void startLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * The Integer returned by logout() is not inspected. The drawer is refreshed whether or not
     * the logout succeeded.
     */
    private class LogoutTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Integer doInBackground(Void... voids) {
            return sessionManager.logout();
        }

        @Override
        protected void onPostExecute(Integer result) {
            // onPostExecute runs on the main thread, so touching the drawer views here is allowed.
            updateDrawer();
        }
    }

    private void showBaseIPSetDialog() {
        // Builds the dialog on the toolbar's themed context so it matches the action bar styling;
        // the EditText still uses the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(getThemedContext());
        final EditText serverIPInput = new EditText(this);
        // The phone keypad offers digits and punctuation, which fits dotted addresses.
        serverIPInput.setInputType(InputType.TYPE_CLASS_PHONE);
        builder.setTitle("Base server IP address")
                .setView(serverIPInput)
                .setMessage("Please provide the base IP of the server (xxx.xxx.xxx.xxx) to be used in the requests.")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The value is stored for the next app start, where BaseApplication reads
                        // it, and it is also pushed into SessionManager so the running session
                        // uses it right away.
                        sharedPreferences.edit()
                                .putString(PREF_BASE_SERVER_IP, serverIPInput.getText().toString())
                                .apply();
                        SessionManager.setBaseServerUrl(serverIPInput.getText().toString());
                        isBaseIPSetDialogShown = false;
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
