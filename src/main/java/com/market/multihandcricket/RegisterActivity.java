package com.market.multihandcricket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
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

import org.json.JSONObject;

/**
 * Sign-up screen. It checks four fields locally, posts them as JSON, and on success saves the
 * account in shared preferences and opens MainActivity.
 */
public class RegisterActivity extends AppCompatActivity {

    //The register request queue, URL, request tag, and request started boolean
    private RequestQueue registerRequestQueue;
    private String registerUrlString;
    private String registerRequestTag;
    /**
     * True from queueing the request until checkResponse runs. It blocks repeat submissions and
     * decides whether onDestroy cancels anything.
     */
    private boolean registerRequestStarted;

    //The username, password, confirm password and full name edit texts
    private EditText usernameView;
    private EditText passwordView;
    private EditText confirmPasswordView;
    private EditText fullNameView;

    //The views to show register progress and to hide when progress present
    private View progressView;
    private View registerPageElementsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        //For changing status bar for versions above lollipop
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }

        //Initialisation of the request queue and other properties
        registerRequestQueue = Volley.newRequestQueue(this);
        registerRequestStarted = false;
        registerRequestTag = getString(R.string.register_title); //Important as it allows us to stop the request on destroy

        //Initialisation of the other views
        usernameView = findViewById(R.id.registerUsername);
        passwordView = findViewById(R.id.registerPassword);
        confirmPasswordView = findViewById(R.id.registerConfirmPassword);
        fullNameView = findViewById(R.id.registerFullName);

        fullNameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                //On the enter button on the keyboard, just act as though the register button is pressed
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    attemptRegister();
                    return true;
                }
                return false;
            }
        });

        //To detect the click of register button..
        Button registerButton = findViewById(R.id.registerButton);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptRegister();
            }
        });

        progressView = findViewById(R.id.registerProgress);
        registerPageElementsView = findViewById(R.id.registerPageElements);

        registerUrlString = getString(R.string.app_main_link) + "/register";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //To cancel the request if it is in progress on destroy, for example when device rotation occur
        if (registerRequestStarted)
            registerRequestQueue.cancelAll(registerRequestTag);
        registerRequestQueue.stop();
    }

    //The main function to check the credentials and send the register request
    private void attemptRegister() {
        //Checks to even register to not go on pushing requests if it is already in progress...
        if (registerRequestStarted) return;

        //Resetting errors...
        usernameView.setError(null);
        passwordView.setError(null);
        confirmPasswordView.setError(null);
        fullNameView.setError(null);

        //Getting strings from fields...
        String username = usernameView.getText().toString().toLowerCase();
        // The username was lowercased above, before any check, so validation and the request both
        // use the lowercase form. Password and full name keep their case.
        String password = passwordView.getText().toString();
        String confirmPassword = confirmPasswordView.getText().toString();
        String fullName = fullNameView.getText().toString();

        //The focus view and cancel boolean to focus on invalid views and cancel the register.
        View focusView = null;
        boolean cancel = false;

        // Checks run in the order full name, confirm password, password, username. Each failing
        // field gets its own error, but each failure overwrites focusView, so focus ends on the
        // last failing field in this order. Reordering these blocks changes which field is
        // focused.
        if (TextUtils.isEmpty(fullName)) {
            //Trying to check full name
            fullNameView.setError(getString(R.string.error_required_field_empty));
            focusView = fullNameView;
            cancel = true;
        } else if (!fullName.equals(fullName.trim())) {
            //Checking for spaces at the beginning or end of the full name
            fullNameView.setError(getString(R.string.error_extra_spaces));
            focusView = fullNameView;
            cancel = true;
        } else if (invalidFullName(fullName)) {
            fullNameView.setError(getString(R.string.error_invalid_full_name_length));
            focusView = fullNameView;
            cancel = true;
        }

        // Only this field reports a mismatch. An empty password with a filled confirm fails here
        // as a mismatch and again at the password check below.
        if (TextUtils.isEmpty(confirmPassword)) {
            //Trying to check confirm password
            confirmPasswordView.setError(getString(R.string.error_required_field_empty));
            focusView = confirmPasswordView;
            cancel = true;
        } else if (!password.equals(confirmPassword)) {
            confirmPasswordView.setError(getString(R.string.error_invalid_confirm_password));
            focusView = confirmPasswordView;
            cancel = true;
        }

        // Leading or trailing spaces are rejected rather than trimmed, so the value sent is
        // exactly what was typed.
        if (TextUtils.isEmpty(password)) {
            //Trying to check password
            passwordView.setError(getString(R.string.error_required_field_empty));
            focusView = passwordView;
            cancel = true;
        } else if (!password.equals(password.trim())) {
            //Checking for spaces...
            passwordView.setError(getString(R.string.error_extra_spaces));
            focusView = passwordView;
            cancel = true;
        } else if (invalidPassword(password)) {
            passwordView.setError(getString(R.string.error_invalid_password_length));
            focusView = passwordView;
            cancel = true;
        }

        if (TextUtils.isEmpty(username)) {
            //Trying to check username
            usernameView.setError(getString(R.string.error_required_field_empty));
            focusView = usernameView;
            cancel = true;
        } else if (!username.equals(username.trim())) {
            //Checking for spaces...
            usernameView.setError(getString(R.string.error_extra_spaces));
            focusView = usernameView;
            cancel = true;
        } else if (invalidUsername(username)) {
            usernameView.setError(getString(R.string.error_invalid_username_length));
            focusView = usernameView;
            cancel = true;
        }

        // cancel is only set together with focusView, so focusView is non-null whenever cancel is
        // true.
        if (cancel) {
            //Focus on the field-
            focusView.requestFocus();
        } else {
            //Creating the register string JSON object...
            JSONObject toSendRegisterDataJson = new JSONObject();
            // If building the JSON fails, nothing is sent and the form stays visible and editable.
            boolean registerJSONCreated = true;
            try {
                //Creating the JSON object...
                toSendRegisterDataJson.put("username", username);
                toSendRegisterDataJson.put("password", password);
                toSendRegisterDataJson.put("fullName", fullName);
            } catch (Exception er) {
                registerJSONCreated = false;
                Log.e("RegisterError", "Error trying to register!", er);
            }
            //Making the post request only if the json object of data is created
            if (registerJSONCreated) {
                // The keyboard is hidden while a field still holds focus, because hideKey needs
                // the focused view's window token. The spinner then replaces the form.
                hideKey(); //Hiding the keyboard
                showProgress(true); //Showing the register progress spinner...
                sendRegisterRequest(toSendRegisterDataJson.toString());
            } else {
                //However if the JSON could not be created, showing an error message
                Toast.makeText(getBaseContext(),R.string.error_json_register,Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * True when the length is outside the inclusive range from resources. With min 6 and max 20,
     * lengths 5 and 21 are invalid and 6 and 20 are valid. length() counts UTF-16 chars.
     */
    private boolean invalidPassword(String password) {
        //The min and max len of the password
        int requiredPasswordLen = getResources().getInteger(R.integer.password_min_length);
        int maxPasswordLen = getResources().getInteger(R.integer.password_max_length);
        int passwordLength = password.length();
        return (passwordLength < requiredPasswordLen || passwordLength > maxPasswordLen);
    }

    /**
     * Same inclusive range rule, applied to the already lowercased username.
     */
    private boolean invalidUsername(String username) {
        //The min and max len of the username
        int requiredUsernameLen = getResources().getInteger(R.integer.username_min_length);
        int maxUsernameLen = getResources().getInteger(R.integer.username_max_length);
        int usernameLength = username.length();
        return (usernameLength < requiredUsernameLen || usernameLength > maxUsernameLen);
    }

    private boolean invalidFullName(String fullName) {
        //The min and max len of the full name
        int requiredFullNameLen = getResources().getInteger(R.integer.full_name_min_length);
        int maxFullNameLen = getResources().getInteger(R.integer.full_name_max_length);
        int fullNameLength = fullName.length();
        return (fullNameLength < requiredFullNameLen || fullNameLength > maxFullNameLen);
    }

    /**
     * Switches between spinner and form. The title hides and shows together with the form.
     */
    private void showProgress(boolean showProgress) {
        //The function to handle showing and hiding the progress spinner
        if (showProgress) {
            progressView.setVisibility(View.VISIBLE);
            registerPageElementsView.setVisibility(View.GONE);
            findViewById(R.id.registerTitle).setVisibility(View.GONE);
        } else {
            progressView.setVisibility(View.GONE);
            registerPageElementsView.setVisibility(View.VISIBLE);
            findViewById(R.id.registerTitle).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Failures are only logged, so registration goes ahead even if the keyboard stays open.
     */
    private void hideKey() {
        //Method to hide the keyboard...
        try {
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                else
                    Log.d("RegisterDebug", "Keyboard hiding issue !");
            }
        } catch (Exception er) {
            Log.e("RegisterError", "Keyboard hiding issue !", er);
        }
    }

    /**
     * The flag is set before queueing, so a second tap during the round trip is ignored.
     */
    private void sendRegisterRequest(final String toSend) {
        //Creating the string request
        registerRequestStarted = true;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, registerUrlString, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                //Use the response to derive out if the operation was a success or a failure...
                checkResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("RegisterError", "Error in registering!", error);
                checkResponse(null);
            }
        }) {
            // Overriding getBody makes the request carry the prepared JSON string as UTF-8 bytes
            // instead of form params. The content type below must match it.
            @Override
            public byte[] getBody() {
                //For sending the data to server...
                try {
                    return toSend.getBytes(StandardCharsets.UTF_8);
                } catch (Exception er) {
                    Log.e("RegisterError", "Error in registering!", er);
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        //Setting the tag...
        stringRequest.setTag(registerRequestTag);
        // The tag is set before adding, so onDestroy's cancelAll(tag) can find the pending
        // request.
        registerRequestQueue.add(stringRequest);
    }

    /**
     * Handles both outcomes. The error listener passes null.
     */
    private void checkResponse(String response) {
        //Getting the response strings...
        String username = "", fullName = "", authToken = "", error = "", hashedPassword = "";
        boolean success = false;

        // The progress view and the started flag are reset first. Every path, including a parse
        // failure, therefore returns to an editable form and allows a retry.
        showProgress(false);
        registerRequestStarted = false;
        try {
            // A null or malformed response throws here. The catch leaves success false and error
            // empty, so the generic server-error toast is shown. error is read first, so a failure
            // reply missing the other keys still keeps its error code.
            JSONObject jsonResponse = new JSONObject(response);
            error = jsonResponse.getString("error");

            username = jsonResponse.getString("username");
            fullName = jsonResponse.getString("fullName");
            authToken = jsonResponse.getString("authToken");
            hashedPassword = jsonResponse.getString("passwordHash");
            success = jsonResponse.getBoolean("success");
        } catch (Exception er) {
            Log.e("RegisterError", "Error in getting JSON response!", er);
        }
        // success stays false unless every key above was present, because the boolean is read
        // last.
        if (success){
            //Save everything in Shared Memory...
            SharedPreferences sharedPref = getSharedPreferences(getString(R.string.save_shared_pref_key), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(getString(R.string.save_username_key),username);
            editor.putString(getString(R.string.save_password_hash_key),hashedPassword);
            editor.putString(getString(R.string.save_full_name_key),fullName);
            // A new account starts with sound and vibration on, the same defaults SettingsActivity
            // reads when keys are missing.
            editor.putBoolean(getString(R.string.save_sound_state_key),true);
            editor.putBoolean(getString(R.string.save_vibration_state_key),true);
            editor.apply();

            // The auth token is passed to MainActivity through the intent. It is not written to
            // the preferences above.
            Intent loginIntent = new Intent(RegisterActivity.this, MainActivity.class);
            loginIntent.putExtra("username", username);
            loginIntent.putExtra("fullName", fullName);
            loginIntent.putExtra("authToken", authToken);
            startActivity(loginIntent);

            //Getting the result receiver and sending a successful result code...
            ResultReceiver finisher = getIntent().getParcelableExtra("finisher");
            if (finisher != null) {
                //To let know the previous activity that operation was a success by sending result code...
                finisher.send(Activity.RESULT_FIRST_USER, new Bundle());
            }
            finish();
        } else {
            //Following steps in order...
            if (error.contentEquals("username")) {
                usernameView.setError(getString(R.string.error_username_exists));
                usernameView.requestFocus();
            } else if (error.contentEquals("incompleteData")) {
                Toast.makeText(getBaseContext(),R.string.error_wrong_data_sent,Toast.LENGTH_SHORT).show();
            } else if (error.contentEquals("IPBlacklisted")){
                Toast.makeText(getBaseContext(),R.string.error_ip_blacklisted,Toast.LENGTH_SHORT).show();
            } else if (error.contentEquals("network")){
                Toast.makeText(getBaseContext(),R.string.error_server_network,Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getBaseContext(),R.string.error_server_unknown,Toast.LENGTH_SHORT).show();
            }
        }
    }
}
