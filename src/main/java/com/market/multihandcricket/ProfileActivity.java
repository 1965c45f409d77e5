/*
 * Shows a player's profile fetched from a server and, when the profile is the user's own, lets
 * them change their full name. onCreate reads the username, auth token and profile to view from
 * the launching intent and keeps the first two in myDetails. It then posts a JSON body to the
 * userDetails endpoint; the reply either fills the stat labels or, on failure, shows a toast and
 * leaves through goBack. The edit overlay checks the typed name locally, shows it at once and
 * posts it to updateFullName. Only a name the server accepts is stored in myDetails, which goBack
 * writes to shared preferences before finishing; two flag-and-tag pairs track in-flight requests
 * so onDestroy can cancel them.
 */
package com.market.multihandcricket;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {

    /**
     * Holds the caller's "username" and "authToken" from the intent, plus "fullName" once an edit
     * is accepted; both request bodies copy their credentials from here.
     */
    private JSONObject myDetails;
    /**
     * Set by sendProfileDetailsRequest and cleared when its reply is handled; onDestroy cancels
     * the details request only while this is true.
     */
    private boolean profileDetailsRequestStarted;
    /**
     * Each tag comes from a string resource and is used both to tag a request and to cancel it, so
     * the two uses always match.
     */
    private String profileDetailsRequestTag;
    /**
     * While this is true, a confirm tap still updates the shown name but sends no second update
     * request.
     */
    private boolean editFullNameRequestStarted;
    private String editFullNameRequestTag;
    private RequestQueue profileRequestQueue;
    /**
     * Base address from resources; "/userDetails" and "/updateFullName" are appended to it.
     */
    private String urlString;
    private View progressView, profileContentView, fullNameEditOverlay;
    private TextView editFullNameInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Status bar colouring exists from Lollipop (API 21) on, so older devices skip this block
        // and keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(Color.BLACK);
        }

        // The queue is created here and stopped in onDestroy, so it lives exactly as long as this
        // screen.
        profileRequestQueue = Volley.newRequestQueue(getBaseContext());
        profileDetailsRequestStarted = false;
        profileDetailsRequestTag = getString(R.string.profile_title);
        editFullNameRequestStarted = false;
        editFullNameRequestTag = getString(R.string.profile_edit_full_name);

        urlString = getString(R.string.app_main_link);
        progressView = findViewById(R.id.profileLoading);
        profileContentView = findViewById(R.id.profileContent);
        fullNameEditOverlay = findViewById(R.id.profileFullNameEditOverlay);
        editFullNameInput = findViewById(R.id.profileEditFullNameInput);

        findViewById(R.id.profileEditFullName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOverlay(true);
            }
        });

        // The loading view hides the content and overlay until the details reply arrives.
        showProgress(true, getString(R.string.loading_user_profile));

        // Extras that are absent leave these strings empty rather than null.
        myDetails = new JSONObject();
        String username = "";
        String otherUsername = "";
        String authToken = "";
        if(getIntent().hasExtra("username")) {
            username = getIntent().getStringExtra("username");
        }
        if(getIntent().hasExtra("authToken")) {
            authToken = getIntent().getStringExtra("authToken");
        }
        if(getIntent().hasExtra("otherUsername")) {
            otherUsername = getIntent().getStringExtra("otherUsername");
        }
        // Only the user's own profile can be edited
        boolean editable = false;
        try {
            myDetails.put("username", username);
            myDetails.put("authToken", authToken);
            // Editable only when the caller views their own profile, e.g. username "alice" with
            // otherUsername "alice"; the null check covers an extra that is present but holds
            // null.
            if(username != null && username.equals(otherUsername)) {
                editable = true;
            }
        } catch(Exception e) {
            Log.e("ProfileError", "Error getting my details !", e);
        }

        // Hiding the edit button is what keeps the overlay from being opened on someone else's
        // profile.
        if(!editable) {
            findViewById(R.id.profileEditFullName).setVisibility(View.GONE);
        }

        if(!profileDetailsRequestStarted) {
            // Body is {"username", "otherUsername", "authToken"}; the catch only logs, so the
            // request still goes out with whatever keys were put before a failure.
            JSONObject toPut = new JSONObject();
            try {
                toPut.put("username", myDetails.getString("username"));
                toPut.put("otherUsername", otherUsername);
                toPut.put("authToken", myDetails.getString("authToken"));
            } catch(Exception e) {
                Log.e("ProfileError", "Error putting profile credentials !", e);
            }
            sendProfileDetailsRequest(toPut.toString());
        }

        // Confirm hides the keyboard, then validates; on a rule failure the message is set on the
        // input and the overlay stays open for another try.
        findViewById(R.id.profileConfirmNewFullNameButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKey();
                String err = checkFullName(editFullNameInput.getText().toString());
                if(err != null) {
                    editFullNameInput.setError(err);
                    editFullNameInput.requestFocus();
                } else {
                    try {
                        // The overlay closes and the new name is shown before the server answers;
                        // a rejected update does not change the label back.
                        showOverlay(false);
                        ((TextView) findViewById(R.id.profileFullName)).setText("Full Name: " + editFullNameInput.getText().toString());
                    } catch(Exception e) {
                        Log.e("ProfileError", "Error putting profile credentials !", e);
                    }
                    if(!editFullNameRequestStarted) {
                        // Hides content and overlay until checkEditFullNameResponse runs.
                        showProgress(true, getString(R.string.profile_updating_full_name));
                        JSONObject toPut = new JSONObject();
                        try {
                            toPut.put("username", myDetails.getString("username"));
                            toPut.put("authToken", myDetails.getString("authToken"));
                            // The name is read from the input again here, the same text that
                            // passed checkFullName just above.
                            toPut.put("newFullName", editFullNameInput.getText().toString());
                        } catch(Exception e) {
                            Log.e("ProfileError", "Error putting edit credentials !", e);
                        }
                        sendEditFullNameRequest(toPut.toString());
                    }
                }
            }
        });

        // Back is routed through goBack so an accepted name is saved before the activity finishes.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goBack();
            }
        });
    }

    /**
     * "fullName" is only put into myDetails when the server accepts an edit. Without one, getString
     * throws, the catch logs it, the preference is left unchanged, and finish() still runs.
     */
    private void goBack() {
        try {
            SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.save_shared_pref_key), MODE_PRIVATE).edit();
            editor.putString(getString(R.string.save_full_name_key), myDetails.getString("fullName"));
            if (editor.commit()) {
                Log.d("ProfileDebug", "Successfully written");
            } else {
                Log.d("ProfileDebug", "Error writing full name");
            }
        } catch(Exception e) {
            Log.e("ProfileError", "Error going back...", e);
        }
        finish();
    }

    /**
     * Closes the soft keyboard for whichever view has focus; with nothing focused it does nothing.
     */
    private void hideKey() {
        try {
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                } else {
                    Log.d("ProfileDebug", "Keyboard hiding issue !");
                }
            }
        } catch(Exception e) {
            Log.e("ProfileError", "Keyboard hiding issue !", e);
        }
    }

    /**
     * Returns the message for the first rule that fails, or null when all pass; order is empty,
     * then leading or trailing spaces, then length. " Ann" fails the spaces rule before length is
     * checked.
     */
    private String checkFullName(String fullName) {
        String err = null;
        if(TextUtils.isEmpty(fullName)) {
            err = getString(R.string.error_required_field_empty);
        } else if(!fullName.equals(fullName.trim())) {
            err = getString(R.string.error_extra_spaces);
        } else if(invalidFullName(fullName)) {
            err = getString(R.string.error_invalid_full_name_length);
        }
        return err;
    }

    /**
     * Both bounds come from integer resources and are inclusive: if the minimum were 3, "Al"
     * (length 2) would be invalid and "Ann" (length 3) valid.
     */
    private boolean invalidFullName(String fullName) {
        int minFullNameLength = getResources().getInteger(R.integer.full_name_min_length);
        int maxFullNameLength = getResources().getInteger(R.integer.full_name_max_length);
        int entered = fullName.length();

        return (entered < minFullNameLength || entered > maxFullNameLength);
    }

    /**
     * The content stays laid out under the overlay, faded to 5% opacity rather than hidden, and
     * returns to full opacity when the overlay closes.
     */
    private void showOverlay(boolean show) {
        if(show) {
            profileContentView.setAlpha(0.05f);
            fullNameEditOverlay.setVisibility(View.VISIBLE);
        } else {
            profileContentView.setAlpha(1f);
            fullNameEditOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Pending requests are cancelled by tag so their listeners do not run on a finished screen;
     * stop() then halts the queue's dispatching.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(editFullNameRequestStarted) {
            profileRequestQueue.cancelAll(editFullNameRequestTag);
        }
        if(profileDetailsRequestStarted) {
            profileRequestQueue.cancelAll(profileDetailsRequestTag);
        }
        profileRequestQueue.stop();
    }

    /**
     * Showing hides both the content and the overlay; hiding restores only the content, so the
     * overlay reappears only through showOverlay(true). The message is used only when showing,
     * which is why callers pass null to hide.
     */
    private void showProgress(boolean show, String msg) {
        if(show) {
            ((TextView) findViewById(R.id.profileLoadingText)).setText(msg);
            progressView.setVisibility(View.VISIBLE);
            fullNameEditOverlay.setVisibility(View.GONE);
            profileContentView.setVisibility(View.GONE);
        } else {
            progressView.setVisibility(View.GONE);
            profileContentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Labels are set in order; the first missing key throws, so earlier labels keep their new
     * values and this one and later ones keep their old text.
     */
    private void showUserDetails(JSONObject obj) {
        try {
            ((TextView) findViewById(R.id.profileUsername)).setText("Username: " + obj.getString("username"));
            ((TextView) findViewById(R.id.profileFullName)).setText("Full Name: " + obj.getString("fullName"));
            ((TextView) findViewById(R.id.profileMatchesPlayed)).setText(obj.getString("matchesPlayed"));
            ((TextView) findViewById(R.id.profileMatchesWon)).setText(obj.getString("matchesWon"));
            ((TextView) findViewById(R.id.profileMatchesLost)).setText(obj.getString("matchesLost"));
            ((TextView) findViewById(R.id.profileMatchesDrawn)).setText(obj.getString("matchesDrawn"));
            ((TextView) findViewById(R.id.profileMatchesHosted)).setText(obj.getString("matchesHosted"));
            ((TextView) findViewById(R.id.profileMatchesCaptained)).setText(obj.getString("matchesCaptained"));
            ((TextView) findViewById(R.id.profileRunsScored)).setText(obj.getString("runsScored"));
            ((TextView) findViewById(R.id.profileWicketsTaken)).setText(obj.getString("wicketsTaken"));
        } catch(Exception e) {
            Log.e("ProfileError", "Error getting data for profile", e);
        }
    }

    /**
     * Posts the JSON text as the raw body; the error listener passes null so network failures go
     * through the same handling as server replies.
     */
    private void sendProfileDetailsRequest(final String toSend) {
        profileDetailsRequestStarted = true;
        StringRequest request = new StringRequest(Request.Method.POST, urlString + "/userDetails", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                checkProfileDetailsResponse(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("ProfileDetailsError", "Error in getting profile details!", error);
                checkProfileDetailsResponse(null);
            }
        }) {
            @Override
            public byte[] getBody() {
                // The string is encoded as UTF-8 to match the charset declared in
                // getBodyContentType.
                byte[] body = null;
                try {
                    body = toSend.getBytes(StandardCharsets.UTF_8);
                } catch(Exception e) {
                    Log.e("ProfileDetailsError", "Error in getting profile details!", e);
                }
                return body;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

        };
        // The tag lets onDestroy cancel this request.
        request.setTag(profileDetailsRequestTag);
        profileRequestQueue.add(request);
    }

    /**
     * Clears the flag first so onDestroy no longer cancels a request that has finished.
     */
    private void checkProfileDetailsResponse(String response) {
        showProgress(false, null);
        profileDetailsRequestStarted = false;
        String error = "";
        JSONObject obj = new JSONObject();
        boolean success = false;
        try {
            // A null response, from the error listener, fails to parse; the catch leaves error ""
            // and success false, which ends in the unknown-error toast.
            obj = new JSONObject(response);
            error = obj.getString("error");
            success = obj.getBoolean("success");
        } catch (Exception e) {
            Log.e("ProfileError", "Error in getting JSON response!", e);
        }

        // Every failure leaves the screen through goBack; only the toast text depends on the error
        // code, and codes not listed below fall to the unknown-server message.
        if (!success) {
            if (error.contentEquals("otherUsername")) {
                Toast.makeText(getBaseContext(), R.string.error_invalid_username, Toast.LENGTH_SHORT).show();
                goBack();
            } else if (error.contentEquals("incompleteData") || error.contentEquals("username")) {
                Toast.makeText(getBaseContext(), R.string.error_wrong_data_sent, Toast.LENGTH_SHORT).show();
                goBack();
            } else if (error.contentEquals("authToken")) {
                Toast.makeText(getBaseContext(), R.string.error_authorization_expired_login_again, Toast.LENGTH_SHORT).show();
                goBack();
            } else if (error.contentEquals("IPBlacklisted")) {
                Toast.makeText(getBaseContext(), R.string.error_ip_blacklisted, Toast.LENGTH_SHORT).show();
                goBack();
            } else if (error.contentEquals("network")) {
                Toast.makeText(getBaseContext(), R.string.error_server_network, Toast.LENGTH_SHORT).show();
                goBack();
            } else {
                Toast.makeText(getBaseContext(), R.string.error_server_unknown, Toast.LENGTH_SHORT).show();
                goBack();
            }
        } else {
            // On success the whole reply object carries the fields that showUserDetails reads.
            showUserDetails(obj);
        }
    }

    /**
     * Built like the details request, with a different endpoint, tag and flag.
     */
    private void sendEditFullNameRequest(final String toSend) {
        editFullNameRequestStarted = true;
        StringRequest request = new StringRequest(Request.Method.POST, urlString + "/updateFullName", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                checkEditFullNameResponse(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("EditFullNameError", "Error in updating full name!", error);
                checkEditFullNameResponse(null);
            }
        }) {
            @Override
            public byte[] getBody() {
                byte[] body = null;
                try {
                    body = toSend.getBytes(StandardCharsets.UTF_8);
                } catch(Exception e) {
                    Log.e("EditFullNameError", "Error in updating full name!", e);
                }
                return body;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

        };
        request.setTag(editFullNameRequestTag);
        profileRequestQueue.add(request);
    }

    /**
     * Unlike the details check, failures here only show a toast and keep the screen open. The new
     * name already shown is not rolled back; only an accepted one is kept in myDetails, for
     * goBack to save.
     */
    private void checkEditFullNameResponse(String response) {
        // Shows the content again and clears the flag so later confirm taps can send another
        // update.
        showProgress(false, null);
        editFullNameRequestStarted = false;
        boolean success = false;
        String error = "";
        try {
            JSONObject obj = new JSONObject(response);
            error = obj.getString("error");
            success = obj.getBoolean("success");
            // The stored name is the input's text when the reply arrives, which is what goBack
            // later saves.
            if(success) myDetails.put("fullName", editFullNameInput.getText().toString());
        } catch (Exception e) {
            Log.e("ProfileError", "Error in getting JSON response!", e);
        }
        // Failures here only show a toast and keep the screen open, so the user can edit again.
        if(!success) {
            if(error.contentEquals("username")) {
                Toast.makeText(getBaseContext(), R.string.error_invalid_username, Toast.LENGTH_SHORT).show();
            } else if (error.contentEquals("incompleteData")) {
                Toast.makeText(getBaseContext(), R.string.error_wrong_data_sent, Toast.LENGTH_SHORT).show();
            } else if (error.contentEquals("authToken")) {
                Toast.makeText(getBaseContext(), R.string.error_authorization_expired_login_again, Toast.LENGTH_SHORT).show();
            } else if (error.contentEquals("IPBlacklisted")) {
                Toast.makeText(getBaseContext(), R.string.error_ip_blacklisted, Toast.LENGTH_SHORT).show();
            } else if (error.contentEquals("network")) {
                Toast.makeText(getBaseContext(), R.string.error_server_network, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getBaseContext(), R.string.error_server_unknown, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
