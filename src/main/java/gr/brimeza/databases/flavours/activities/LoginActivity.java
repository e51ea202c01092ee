package gr.brimeza.databases.flavours.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import gr.brimeza.databases.flavours.R;
import gr.brimeza.databases.flavours.activities.main.MainActivity;
import gr.brimeza.databases.flavours.base.BaseActivity;

/**
 * Provides basic sign in functionality. When the login screen is not the default one, the user
 * is sent straight to the main activity.
 */
public class LoginActivity extends BaseActivity {

    private AppCompatButton loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Call super's onCreate
        super.onCreate(savedInstanceState);
        // Inflate the proper layout
        setContentView(R.layout.activity_login);

        // If this is not the default screen launch the main activity
        if(!sessionManager.isLoginScreenDefault()) {
            // Skips the login form entirely and goes straight to MainActivity.
            Intent mIntent = new Intent(this, MainActivity.class);
            startActivity(mIntent);
            finish();
            // Return so that the rest of the setup does not run on an activity that is already
            // finishing.
            return;
        }

        // Get the input views
        final EditText usernameInput = findViewById(R.id.login_username);
        final EditText passwordInput = findViewById(R.id.login_password);
        // Sign up button opens the sign up screen
        findViewById(R.id.login_btn_sign_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), SignUpActivity.class);
                startActivity(intent);
                // Finishing means Back from sign up does not return to this screen.
                finish();
            }
        });
        // Add the login button click listener
        loginButton = findViewById(R.id.login_btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new LoginTask().execute(
                        usernameInput.getText().toString(),
                        passwordInput.getText().toString());
            }
        });
    }

    /**
     * Runs sessionManager.login off the main thread, then opens MainActivity once it succeeds.
     */
    private class LoginTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected void onPreExecute() {
            // Disable the login button
            loginButton.setEnabled(false);
            // Hide soft keyboard
            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Hides the soft keyboard using the focused view's window token. This is skipped
                // when nothing has focus.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            return sessionManager.login(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(Integer returnVal) {
            // A refused or failed login keeps the screen, with the button usable again.
            if (returnVal != 0) {
                Toast.makeText(LoginActivity.this, "Login failed.", Toast.LENGTH_SHORT).show();
                loginButton.setEnabled(true);
                return;
            }
            // Show an welcome message to the new user
            Toast.makeText(getApplicationContext(),
                    "Welcome, " + sessionManager.getUsername() + "!", Toast.LENGTH_LONG).show();
            // Launch MainActivity
            Intent mIntent = new Intent(getBaseContext(), MainActivity.class);
            startActivity(mIntent);
            // Finishing means Back from MainActivity does not return to the login screen.
            finish();
        }

        @Override
        protected void onCancelled() {
            // Called instead of onPostExecute when the task is cancelled, so the button is usable
            // again.
            super.onCancelled();
            // Re-enable the login button
            loginButton.setEnabled(true);
        }
    }
}
