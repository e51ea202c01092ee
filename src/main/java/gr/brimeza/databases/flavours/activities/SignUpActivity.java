/*
 * Creates an account from the sign-up form: a tap reads username, email, age and password as
 * strings and passes them, in that order, to SignUpTask. The task disables the button, calls
 * sessionManager.signUp off the main thread, and on a result of 0 opens the login screen and
 * finishes; any other result shows a failure toast and re-enables the button.
 */
package gr.brimeza.databases.flavours.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import gr.brimeza.databases.flavours.R;
import gr.brimeza.databases.flavours.base.BaseActivity;

/**
 * Creates an account on the server, then returns to the login screen to log in with it.
 */
public class SignUpActivity extends BaseActivity {

    /**
     * Held as a field so the task can disable it during the call and enable it again afterwards.
     */
    private View signUpButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        final EditText usernameInput = findViewById(R.id.sign_up_username);
        final EditText emailInput = findViewById(R.id.sign_up_email);
        final EditText ageInput = findViewById(R.id.sign_up_age);
        final EditText passwordInput = findViewById(R.id.sign_up_password);
        signUpButton = findViewById(R.id.sign_up_btn);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The order matters: doInBackground passes params[0] to params[3] to signUp in
                // this order, and the age is sent as text.
                new SignUpTask().execute(
                        usernameInput.getText().toString(),
                        emailInput.getText().toString(),
                        ageInput.getText().toString(),
                        passwordInput.getText().toString());
            }
        });
    }

    /**
     * Runs sessionManager.signUp off the main thread; on success opens the login screen.
     */
    private class SignUpTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected void onPreExecute() {
            // Disabled while the call runs, so repeated taps cannot start parallel sign-ups.
            signUpButton.setEnabled(false);
        }

        @Override
        protected Integer doInBackground(String... params) {
            return sessionManager.signUp(params[0], params[1], params[2], params[3]);
        }

        @Override
        protected void onPostExecute(Integer returnVal) {
            // Only 0 counts as success; any other value is treated as a failure.
            if (returnVal == 0) {
                // Uses the application context because the activity finishes right after showing
                // the toast.
                Toast.makeText(getApplicationContext(), "Account created, please log in.", Toast.LENGTH_LONG).show();
                startActivity(new Intent(SignUpActivity.this, LoginActivity.class));
                finish();
            } else {
                Toast.makeText(SignUpActivity.this, "Sign up failed.", Toast.LENGTH_SHORT).show();
                signUpButton.setEnabled(true);
            }
        }
    }
}
