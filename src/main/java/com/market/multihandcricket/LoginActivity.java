/*
 * Runs the login screen: it checks typed credentials, or on start sends a saved username and
 * password hash, and posts them as JSON to the server's login endpoint through Volley. A
 * successful reply stores the returned identity in shared preferences and opens the main screen
 * with an auth token. A failed reply maps the server's error code to a field error or a toast. The
 * screen also offers guest single-player play, a registration screen that can close this one, and
 * a notifications overlay loaded by a second request. The started flags keep at most one request
 * of each kind in flight, and onDestroy cancels requests by the tags set in onCreate.
 */
package com.market.multihandcricket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Both URLs are built in onCreate by appending a path to the app_main_link string resource.
     */
    private String loginUrlString, notificationsUrlString;
    private EditText usernameView, passwordView;
    /**
     * Login and notification traffic use separate queues so each can be cancelled and stopped on
     * its own in onDestroy.
     */
    private RequestQueue loginRequestQueue, notificationsRequestQueue;
    /**
     * Set just before a request is queued and cleared by its response handler, so repeat taps or
     * enter presses do nothing while a request is pending.
     */
    private boolean loginRequestStarted, notificationsRequestStarted;
    /**
     * Tags come from string resources and are attached to each request, which lets onDestroy
     * cancel everything of one kind with cancelAll.
     */
    private String loginRequestTag, notificationsRequestTag;

    /**
     * These two views swap visibility: the form is hidden while the progress spinner and its text
     * are shown, and shown again when the spinner is hidden.
     */
    private View loginPageElementsView, progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Setup volley request queue for login http request
        loginRequestQueue = Volley.newRequestQueue(this);
        // The queues and tags must exist before the auto-login further down, because that path may
        // send a request while onCreate is still running.
        loginRequestStarted = false;
        loginRequestTag = getString(R.string.login_title);

        notificationsRequestQueue = Volley.newRequestQueue(this);
        notificationsRequestStarted = false;
        notificationsRequestTag = getString(R.string.notifications_title);
        notificationsUrlString = getString(R.string.app_main_link) + "/getNotifications";

        // Draw a black status bar background
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }

        usernameView = findViewById(R.id.loginUsername);
        passwordView = findViewById(R.id.loginPassword);

        // Check enter key press on keyboard in password field
        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL covers the enter key on a hardware keyboard, and IME_ACTION_DONE covers
                // the soft keyboard's done button; returning true consumes the event.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        // Check login button click
        Button loginButton = findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        // Open the registration screen
        TextView registerView = findViewById(R.id.registerHere);
        registerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The ResultReceiver travels in the intent so the registration screen can call
                // send on it; any result code closes this activity. Because no Handler is given,
                // onReceiveResult runs on whatever thread calls send.
                Intent intentReq = new Intent(LoginActivity.this, RegisterActivity.class);
                ResultReceiver myResultReceiver = new ResultReceiver(null){
                    @Override
                    protected void onReceiveResult(int result, Bundle resultData){
                        finish();
                    }
                };

                // Set ResultReceiver object in extras bundle
                intentReq.putExtra("finisher",myResultReceiver);
                startActivity(intentReq);
            }
        });

        // Save login form and progress form view objects to show/hide corresponding UI elements
        loginPageElementsView = findViewById(R.id.loginPageElements);
        progressView = findViewById(R.id.loginProgress);

        loginUrlString = getString(R.string.app_main_link) + "/login";

        // Get shared preferences to check if user has already saved
        // auto login information
        SharedPreferences prefs = getSharedPreferences(getString(R.string.save_shared_pref_key),
                Activity.MODE_PRIVATE);

        // The saved username key is present only after a login succeeded here, because
        // checkLoginResponse writes it. In that case login is tried with the stored hash and no
        // input from the user.
        if(prefs.contains(getString(R.string.save_username_key))) {
            JSONObject sendJSON = new JSONObject();
            boolean jsonSuccess = true;
            try {
                // If the hash key is missing, the empty_string resource is sent instead, and the
                // server's reply decides what happens next.
                sendJSON.put("username", prefs.getString(getString(R.string.save_username_key),
                        getString(R.string.empty_string)));

                sendJSON.put("passwordHash", prefs.getString(getString(R.string.save_password_hash_key),
                        getString(R.string.empty_string)));
            }
            catch (Exception excp) {
                Log.e("LoginError", "Error retrieving Shared Preferences!", excp);
                jsonSuccess = false;
            }

            if(jsonSuccess) {
                // Try to login to website using the saved password hash
                hideKey();
                // The form is hidden before the request starts. checkLoginResponse shows it again
                // whatever the outcome, unless it finishes the activity on success.
                showProgress(true, getString(R.string.logging_in_text));
                if(!loginRequestStarted)
                    sendLoginRequest(sendJSON.toString());
            }
            else {
                // Reached only if building the JSON throws, so no request is sent and the form
                // stays visible.
                Toast.makeText(getBaseContext(), R.string.error_auto_login, Toast.LENGTH_SHORT).show();
            }
        }

        // Play single player game without login
        View playSingleGameButton = findViewById(R.id.playSingleGameButton);
        playSingleGameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // First show loading symbol
                showProgress(true, getString(R.string.toss_loading));

                // Try to post after some time
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Guest defaults apply when no login has ever been saved. Once one has,
                        // the stored username and full name are used, and the auth token is still
                        // empty.
                        String username = "player";
                        String fullName = "Player";

                        if(prefs.contains(getString(R.string.save_username_key))) {
                            username = prefs.getString(getString(R.string.save_username_key), "player");
                            fullName = prefs.getString(getString(R.string.save_full_name_key), "Player");
                        }

                        // Open single game activity with the information
                        Intent intentReq = new Intent(LoginActivity.this, SingleTossActivity.class);
                        intentReq.putExtra("username", username);
                        intentReq.putExtra("fullName", fullName);
                        intentReq.putExtra("authToken", "");
                        startActivity(intentReq);

                        // The spinner is hidden after starting the next activity, so the form is
                        // back in place when the user returns here.
                        showProgress(false, null);
                    }
                }, 700L);
            }
        });

        // Start an HTTP request to retrieve the latest build updates, etc..
        View notificationButton = findViewById(R.id.loginNotificationButton);
        notificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is raised here rather than in sendNotificationsRequest, and
                // checkNotificationsResponse lowers it again when either a response or an error
                // arrives.
                if(!notificationsRequestStarted) {
                    notificationsRequestStarted = true;
                    showProgress(true, getString(R.string.notifications_loading));

                    // Call function to contact website
                    sendNotificationsRequest();
                }
            }
        });

        View closeNotificationsView = findViewById(R.id.loginNotificationsViewClose);
        closeNotificationsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing false hides the overlay and brings the login form back; the
                // notifications array is not used on that path.
                showNotificationsOverlay(false, null);
            }
        });
    }

    /**
     * Cancelling by tag stops Volley from delivering callbacks that would touch views of a
     * destroyed activity. Stopping the queues ends their worker threads.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(loginRequestStarted)
            loginRequestQueue.cancelAll(loginRequestTag);
        if(notificationsRequestStarted)
            notificationsRequestQueue.cancelAll(notificationsRequestTag);
        loginRequestQueue.stop();
        notificationsRequestQueue.stop();
    }

    /**
     * Hides the soft keyboard using the window token of the focused view. If nothing has focus,
     * nothing is done. Any exception is only logged, so a keyboard problem never stops a login.
     */
    private void hideKey() {
        try {
            // Hide keyboard after login
            View view = this.getCurrentFocus();

            if (view != null) {
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                if (mgr != null)
                    mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
                else
                    Log.d("LoginDebug", "Keyboard hiding issue !");
            }
        }catch (Exception excp) {
            Log.e("LoginError", "Keyboard hiding issue !", excp);
        }
    }

    /**
     * Validates both fields and only then sends a login with the plain password. Stored logins use
     * the hash instead, and that path skips this method.
     */
    private void attemptLogin() {
        if(loginRequestStarted)
            return;

        usernameView.setError(null);
        passwordView.setError(null);

        View cursorFocusView = null;
        boolean invalid = false;

        // The username is lowercased before validation and sending, so "Alice" and "alice" log in
        // as the same user.
        String username = usernameView.getText().toString().toLowerCase();
        String password = passwordView.getText().toString();

        // Each field gets at most one error, checked in this order: empty, leading or trailing
        // whitespace, then length out of range.
        if(TextUtils.isEmpty(username)) {
            usernameView.setError(getString(R.string.error_required_field_empty));
            invalid = true;
            cursorFocusView = usernameView;
        }
        else if(!username.equals(username.trim())) {
            usernameView.setError(getString(R.string.error_extra_spaces));
            invalid = true;
            cursorFocusView = usernameView;
        }
        else if(invalidUsername(username)) {
            usernameView.setError(getString(R.string.error_invalid_username_length));
            invalid = true;
            cursorFocusView = usernameView;
        }

        // The password checks run after the username checks and overwrite cursorFocusView. When
        // both fields are invalid, focus goes to the password field, but both keep their error
        // messages.
        if(TextUtils.isEmpty(password)) {
            passwordView.setError(getString(R.string.error_required_field_empty));
            invalid = true;
            cursorFocusView = passwordView;
        }
        else if(!password.equals(password.trim())) {
            passwordView.setError(getString(R.string.error_extra_spaces));
            invalid = true;
            cursorFocusView = passwordView;
        }
        else if(invalidPassword(password)) {
            passwordView.setError(getString(R.string.error_invalid_password_length));
            invalid = true;
            cursorFocusView = passwordView;
        }

        if(invalid) {
            // invalid is set only together with cursorFocusView, so the view is never null here.
            cursorFocusView.requestFocus();
        }
        else {
            JSONObject sendJSON = new JSONObject();
            boolean jsonSuccess = true;
            try {
                sendJSON.put("username", username);
                sendJSON.put("password", password);
            }
            catch (Exception excp) {
                Log.e("LoginError", "Error trying to login!", excp);
                jsonSuccess = false;
            }

            if(jsonSuccess) {
                // Call function to contact website and try to login
                hideKey();
                showProgress(true, getString(R.string.logging_in_text));
                // No started-flag check is needed at this point because the method returned at its
                // start when a request was already pending.
                sendLoginRequest(sendJSON.toString());
            }
            else {
                Toast.makeText(getBaseContext(), R.string.error_json_login, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Lengths are compared inclusively against integer resources. For example, with bounds 6 and
     * 20, a 3-character password is invalid, while 6 or 20 characters are accepted.
     */
    private boolean invalidPassword(String password) {
        int min_pass_length = getResources().getInteger(R.integer.password_min_length);
        int max_pass_length = getResources().getInteger(R.integer.password_max_length);
        int pass_length = password.length();

        return pass_length < min_pass_length || pass_length > max_pass_length;
    }

    /**
     * Same inclusive range test as for passwords, applied to the lowercased username length with
     * the username bounds.
     */
    private boolean invalidUsername(String username) {
        int min_username_length = getResources().getInteger(R.integer.username_min_length);
        int max_username_length = getResources().getInteger(R.integer.username_max_length);
        int name_length = username.length();

        return name_length < min_username_length || name_length > max_username_length;
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    private void showProgress(final boolean show, String loadText) {
        // The app name heading is hidden together with the form so only the spinner and its text
        // remain on screen.
        if(show) {
            loginPageElementsView.setVisibility(View.GONE);
            findViewById(R.id.appName).setVisibility(View.GONE);
        } else {
            loginPageElementsView.setVisibility(View.VISIBLE);
            findViewById(R.id.appName).setVisibility(View.VISIBLE);
        }

        if(show) {
            TextView loadingTextView = findViewById(R.id.loginLoadingText);
            // loadText is read only when showing; callers pass null when hiding.
            loadingTextView.setText(loadText);
            progressView.setVisibility(View.VISIBLE);
        }
        else {
            progressView.setVisibility(View.GONE);
        }
    }

    private void sendLoginRequest(final String postRequestJSON) {
        // Set before the request is built, so the guard in attemptLogin holds from this point
        // until checkLoginResponse clears it.
        loginRequestStarted = true;

        StringRequest loginRequest = new StringRequest(Request.Method.POST, loginUrlString,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        checkLoginResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("LoginError", "Error in authentication!", error);
                        // Passing null sends network and HTTP failures through the same handling
                        // as a bad reply: parsing fails, success stays false, and the user sees
                        // the default unknown-server-error toast.
                        checkLoginResponse(null);
                    }
                }) {

            // Send the raw JSON as the request body with a JSON content type
            // instead of form-urlencoded data

            @Override
            public byte[] getBody() {
                try {
                    // Volley's default body is built from getParams as form fields; overriding
                    // both methods posts the JSON string as-is in UTF-8 instead.
                    return postRequestJSON.getBytes(StandardCharsets.UTF_8);
                } catch (Exception excp) {
                    Log.e("LoginError", "Error in authentication!", excp);
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };

        loginRequest.setTag(loginRequestTag);

        // Adding request to request queue
        loginRequestQueue.add(loginRequest);
    }

    private void checkLoginResponse(String serverResponse) {
        // Runs on the main thread through Volley's delivery, which is why it can update views
        // directly. Clearing the flag first allows a new attempt after any outcome.
        showProgress(false, null);
        loginRequestStarted = false;
        // We already logged error if serverResponse was null

        String errorType = "", username = "", fullName = "", passwordHash = "", authToken = "";
        boolean success = false;

        try {
            // Every key is required: if any getString or getBoolean throws, the values read before
            // it are kept, but success stays false, so the failure branch runs.
            JSONObject jsonResponse = new JSONObject(serverResponse);
            errorType = jsonResponse.getString("error");
            username = jsonResponse.getString("username");
            fullName = jsonResponse.getString("fullName");
            passwordHash = jsonResponse.getString("passwordHash");
            authToken = jsonResponse.getString("authToken");
            success = jsonResponse.getBoolean("success");
        }
        catch (Exception excp) {
            Log.e("LoginError", "Error in getting JSON response!", excp);
        }

        if(success) {
            SharedPreferences prefs = getSharedPreferences(getString(R.string.save_shared_pref_key),
                    Activity.MODE_PRIVATE);

            // Sound and vibration are read and written back unchanged, defaulting to on when never
            // saved. This makes sure both keys exist after the first login.
            boolean soundState = prefs.getBoolean(getString(R.string.save_sound_state_key), true);
            boolean vibrationState = prefs.getBoolean(getString(R.string.save_vibration_state_key), true);

            SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.save_shared_pref_key),
                    Activity.MODE_PRIVATE).edit();
            // The stored username and passwordHash are what onCreate uses for auto-login next
            // time, and fullName is what guest play shows.
            editor.putString(getString(R.string.save_username_key), username);
            editor.putString(getString(R.string.save_password_hash_key), passwordHash);
            editor.putString(getString(R.string.save_full_name_key), fullName);

            // Keep the existing sound and vibration settings (on by default)
            editor.putBoolean(getString(R.string.save_sound_state_key), soundState);
            editor.putBoolean(getString(R.string.save_vibration_state_key), vibrationState);
            editor.apply();

            // Now allow user into the main screen of app
            Intent intentReq = new Intent(LoginActivity.this, MainActivity.class);
            intentReq.putExtra("username", username);
            intentReq.putExtra("fullName", fullName);
            intentReq.putExtra("authToken", authToken);
            startActivity(intentReq);

            // Finishing removes the login screen from the back stack, so pressing back in the main
            // screen does not return here.
            finish();
        }
        else {
            int errorCase = -1;

            // Turns the server's error string into a small number for the display switch below.
            // For example, "password" becomes 1, which puts an error on the password field; any
            // unknown string stays -1 and gets the default toast.
            switch (errorType){
                case "username":
                    errorCase = 0;
                    break;
                case "password":
                    errorCase = 1;
                    break;
                case "passwordHash":
                    errorCase = 2;
                    break;
                case "alreadyPlaying":
                    errorCase = 3;
                    break;
                case "incompleteData":
                    errorCase = 4;
                    break;
                case "maxLoginAttempts":
                    errorCase = 5;
                    break;
                case "IPBlacklisted":
                    errorCase = 6;
                    break;
                case "network":
                    errorCase = 7;
                    break;
            }

            switch (errorCase) {
                case 0:
                    usernameView.setError(getString(R.string.error_invalid_username));
                    usernameView.requestFocus();
                    break;

                case 1:
                    passwordView.setError(getString(R.string.error_incorrect_password));
                    passwordView.requestFocus();
                    break;

                // A rejected password hash comes from the auto-login path, so it is shown as a
                // toast rather than as an error on a field the user never filled in.
                case 2:
                    Toast.makeText(getBaseContext(), R.string.error_auto_login, Toast.LENGTH_SHORT).show();
                    break;

                case 3:
                    Toast.makeText(getBaseContext(), getString(R.string.error_login_already_playing), Toast.LENGTH_SHORT).show();
                    break;

                case 4:
                    Toast.makeText(getBaseContext(), getString(R.string.error_wrong_data_sent), Toast.LENGTH_SHORT).show();
                    break;

                case 5:
                    Toast.makeText(getBaseContext(), getString(R.string.error_max_failed_login_attempts), Toast.LENGTH_SHORT).show();
                    break;

                case 6:
                    Toast.makeText(getBaseContext(), getString(R.string.error_ip_blacklisted), Toast.LENGTH_SHORT).show();
                    break;

                case 7:
                    Toast.makeText(getBaseContext(), getString(R.string.error_server_network), Toast.LENGTH_SHORT).show();
                    break;

                default:
                    Toast.makeText(getBaseContext(), R.string.error_server_unknown, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Posts with no body, unlike the login request. Both the success and the error callbacks end
     * in checkNotificationsResponse, which clears the started flag.
     */
    private void sendNotificationsRequest() {
        StringRequest notificationRequest = new StringRequest(Request.Method.POST, notificationsUrlString,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        checkNotificationsResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("LoginError", "Error in authentication!", error);
                        checkNotificationsResponse(null);
                    }
                });

        notificationRequest.setTag(notificationsRequestTag);

        // Adding request to request queue
        notificationsRequestQueue.add(notificationRequest);
    }

    /**
     * Clears the spinner and the flag first, for the same reasons as checkLoginResponse.
     */
    private void checkNotificationsResponse(String serverResponse) {
        showProgress(false, null);
        notificationsRequestStarted = false;
        // We already logged error if serverResponse was null

        String errorType = "";
        boolean success = false;
        JSONArray notifications = null;

        try {
            // The overlay is shown once the error, notifications and success keys have all been
            // read without an exception, whatever value success holds. A null response or a
            // missing key skips the overlay and falls to the error toasts below.
            JSONObject jsonResponse = new JSONObject(serverResponse);
            errorType = jsonResponse.getString("error");
            notifications = jsonResponse.getJSONArray("notifications");
            success = jsonResponse.getBoolean("success");

            // Show notifications in a dynamic UI screen
            showNotificationsOverlay(true, notifications);
        }
        catch (Exception excp) {
            Log.e("LoginError", "Error in getting JSON response!", excp);
        }

        if (!success) {
            int errorCase = -1;

            // Maps the error string the same way as for login, with its own smaller set of codes.
            // For example, "network" becomes 3 and shows the server network toast.
            switch (errorType){
                case "authToken":
                    errorCase = 0;
                    break;
                case "incompleteData":
                    errorCase = 1;
                    break;
                case "IPBlacklisted":
                    errorCase = 2;
                    break;
                case "network":
                    errorCase = 3;
                    break;
            }

            switch (errorCase) {
                case 0:
                    Toast.makeText(getBaseContext(), getString(R.string.error_authorization_expired_login_again), Toast.LENGTH_SHORT).show();
                    break;

                case 1:
                    Toast.makeText(getBaseContext(), getString(R.string.error_wrong_data_sent), Toast.LENGTH_SHORT).show();
                    break;

                case 2:
                    Toast.makeText(getBaseContext(), getString(R.string.error_ip_blacklisted), Toast.LENGTH_SHORT).show();
                    break;

                case 3:
                    Toast.makeText(getBaseContext(), getString(R.string.error_server_network), Toast.LENGTH_SHORT).show();
                    break;

                default:
                    Toast.makeText(getBaseContext(), R.string.error_server_unknown, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Shows or hides the overlay. When showing, it fills the container from the array and keeps
     * the "no new notifications" text visible unless the array has at least one item.
     */
    private void showNotificationsOverlay(boolean needToShow, JSONArray notifications) {
        if(needToShow) {
            // Hide all elements other than this one first
            loginPageElementsView.setVisibility(View.GONE);

            // Now show this overlay screen
            findViewById(R.id.loginNotificationsView).setVisibility(View.VISIBLE);
            // The default message is made visible first, so an empty array, or a null one, still
            // leaves the user with some text on screen.
            findViewById(R.id.loginNoNewNotifications).setVisibility(View.VISIBLE);

            if(notifications != null) {
                try {
                    // First we need to remove all the current children before adding the new ones
                    ((LinearLayout) findViewById(R.id.loginNotificationsContainer)).removeAllViews();

                    // An exception thrown by getJSONObject stops the loop in the catch below, so
                    // only the items before it stay on screen.
                    for (int i = 0; i < notifications.length(); i++) {
                        LinearLayout notificationView = getNotificationElementView(notifications.getJSONObject(i));
                        // An item missing a key has no view and is left out
                        if(notificationView != null)
                            ((LinearLayout) findViewById(R.id.loginNotificationsContainer)).addView(notificationView);
                    }

                    if (notifications.length() > 0) {
                        // We found/retrieved atleast some notifications from server so no default message from
                        // now onwards
                        findViewById(R.id.loginNoNewNotifications).setVisibility(View.GONE);
                    }
                } catch (Exception excp) {
                    Log.e("SettingsError", "Error creating notifications", excp);
                }
            }
        } else {
            // Hide this screen and show the main login screen
            loginPageElementsView.setVisibility(View.VISIBLE);
            findViewById(R.id.loginNotificationsView).setVisibility(View.GONE);
        }
    }

    /**
     * Builds one vertical block holding a title line and a description line from a notification
     * object. It returns null if the object lacks the title, label or desc key.
     */
    private LinearLayout getNotificationElementView(JSONObject notificationItem) {
        LinearLayout elementView = null;
        LinearLayout.LayoutParams layoutParams;

        try {
            elementView = new LinearLayout(getBaseContext());
            elementView.setOrientation(LinearLayout.VERTICAL);
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            elementView.setLayoutParams(layoutParams);

            TextView titleView = new TextView(getBaseContext());
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            titleView.setLayoutParams(layoutParams);
            String formattedTitle = notificationItem.getString("title");
            // Only the labels "update", "bug" and "info" add a suffix. Any other label leaves the
            // bare title. For example, title "New build" with label "bug" becomes "New build
            // (<font color="red">Bug</font>)".
            if(notificationItem.getString("label").equals("update")) {
                // Make label green colored
                formattedTitle += " (<font color=\"#00cc00\">Update</font>)";
            } else if(notificationItem.getString("label").equals("bug")) {
                // Make label red colored
                formattedTitle += " (<font color=\"red\">Bug</font>)";
            } else if(notificationItem.getString("label").equals("info")) {
                // Make label normal font but in brackets ()
                formattedTitle += " (Info)";
            }
            // Html.fromHtml turns the font tags into colored spans. Without it, the tags would
            // appear as literal text.
            titleView.setText(Html.fromHtml(formattedTitle));
            // getDimension already returns pixels for the current screen density, so the size is
            // applied in pixel units to avoid scaling it twice.
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.notification_title_font_size));
            titleView.setTextColor(Color.BLACK);
            titleView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);

            TextView descView = new TextView(getBaseContext());
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            descView.setLayoutParams(layoutParams);
            descView.setText(notificationItem.getString("desc"));
            descView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.notification_desc_font_size));
            descView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            descView.setTextColor(Color.BLACK);

            elementView.addView(titleView);
            elementView.addView(descView);
        }
        catch (Exception excp) {
            Log.e("GameLobbyError", "Error making player view !", excp);
            // Returning null tells showNotificationsOverlay to leave this item out rather than
            // stop the whole list.
            return null;
        }

        return elementView;
    }

}
