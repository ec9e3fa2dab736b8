/*
 * Collects a user name and password, validates them locally, and posts a "logIn" action to the
 * server. On "logInSuccessful" both values are saved to preferences under the keys the account
 * editor reads, and the activity finishes with RESULT_OK. Other replies or network failures show
 * an error on the button and re-enable it. A separate tap target swaps this screen for the sign-up
 * activity.
 */
package log_in;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zallemex.carlovers.G;
import com.zallemex.carlovers.R;
import com.dd.processbutton.iml.ActionProcessButton;

import java.util.HashMap;
import java.util.Map;

import tools.AppUtils;
import tools.TitledActivity;

public class ActivityLogIn extends TitledActivity implements View.OnClickListener {
    TextView userNameView, passView;
    ActionProcessButton logInButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        userNameView = (TextView) findViewById(R.id.txtUserName);
        passView = (TextView) findViewById(R.id.txtPass);
        logInButton = (ActionProcessButton) findViewById(R.id.btnLogIn);
        // The button listener is attached immediately and later removed while a request is pending
        // to stop duplicate submissions.
        logInButton.setOnClickListener(this);
        findViewById(R.id.lytSignIn).setOnClickListener(this);
        AppUtils.applyTypefaces((ViewGroup) getWindow().getDecorView());
    }

    /**
     * Validation stops at the first failure and marks the offending field; "ab_cd" fails the
     * letters-and-digits check, while "abcd" passes it and fails the five-character minimum.
     */
    void attemptLogIn() {
        final String userName = userNameView.getText().toString();
        final String password = passView.getText().toString();

        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);

        if (userName.length() < 1) {
            userNameView.startAnimation(shake);
            userNameView.setError(getString(R.string.username_empty));
            return;
        }
        if (!userName.matches("[a-zA-Z0-9]+")) {
            userNameView.startAnimation(shake);
            userNameView.setError(getString(R.string.username_error));
            return;
        }
        if (userName.length() < 5) {
            userNameView.startAnimation(shake);
            userNameView.setError(getString(R.string.username_short));
            return;
        }
        if (password.length() < 1) {
            passView.startAnimation(shake);
            passView.setError(getString(R.string.pass_empty));
            return;
        }
        if (password.length() < 5) {
            passView.setError(getString(R.string.pass_short));
            passView.startAnimation(shake);
            return;
        }
        // From here on every failure path restores the listener; on success the activity finishes
        // instead.
        logInButton.setOnClickListener(null);
        logInButton.setProgress(1);
        // Progress 1 is already showing, so an offline failure flips the button straight to its
        // error state (-1) without sending anything.
        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showToast(getString(R.string.connectionError));
            logInButton.setProgress(-1);
            logInButton.setOnClickListener(this);
            return;
        }
        String url = getString(R.string.appURL) + "login.php";
        StringRequest signInRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Replies are plain status words compared exactly; anything unrecognised
                        // falls into the shared default branch and shows a server error.
                        switch (response) {
                            case "logInSuccessful":
                                logInButton.setProgress(100);
                                // These keys are the same ones ActivityEditMyAccount reads, so the
                                // saved login is what that screen uses to load the account.
                                G.getPreferences().edit().putString("LogedUserName", userName).apply();
                                G.getPreferences().edit().putString("LogedPassword", password).apply();
                                Intent intent = new Intent();
                                setResult(RESULT_OK, intent);
                                finish();
                                break;
                            case "logInError":
                                logInButton.setErrorText(getString(R.string.username_or_pass_incorrect));
                                logInButton.setProgress(-1);
                                logInButton.setOnClickListener(ActivityLogIn.this);
                                break;
                            case "errorInServer":
                            default:
                                logInButton.setErrorText(getString(R.string.server_error));
                                logInButton.setProgress(-1);
                                logInButton.setOnClickListener(ActivityLogIn.this);
                                break;
                            case "ailed to connect to MySQL":
                                logInButton.setErrorText(getString(R.string.connectionError));
                                logInButton.setProgress(-1);
                                logInButton.setOnClickListener(ActivityLogIn.this);
                                break;
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        logInButton.setErrorText(getString(R.string.connectionError));
                        logInButton.setProgress(-1);
                        logInButton.setOnClickListener(ActivityLogIn.this);
                    }
                }
        ) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("charset", "utf-8");
                params.put("action", "logIn");
                params.put("userName", "" + userName);
                params.put("pass", "" + password);
                return params;
            }
        };
        // One retry with the timeout doubled for it by the 1.0 multiplier, so about 10 s then 20 s
        // before the error listener runs.
        signInRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        G.getInstance().addToRequestQueue(signInRequest, "");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLogIn:
                attemptLogIn();
                break;
            case R.id.lytSignIn:
                // Finishing here replaces this screen with sign-up rather than stacking them, so
                // Back won't return to the login form.
                startActivity(new Intent(ActivityLogIn.this, ActivitySignIn.class));
                finish();
                break;
        }
    }
}
