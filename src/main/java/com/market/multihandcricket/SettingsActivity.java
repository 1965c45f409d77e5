/*
 * Runs the settings screen: it takes the username and auth token from the launching intent, wires
 * buttons for the profile, an info overlay, a notifications fetch, a logout dialog and app
 * sharing, and stores the sound and vibration switches in shared preferences. A notifications tap
 * sets a busy flag, shows a loading view and posts a Volley request. Either response path ends in
 * checkResponse, which hides the loading view, clears the flag, parses the JSON and builds the
 * notifications overlay. The main content, the info overlay and the notifications overlay share
 * one screen, so each show or hide toggles the others. onDestroy cancels the tagged request and
 * stops the queue.
 */
package com.market.multihandcricket;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {

    /**
     * The main settings content; it is hidden while notifications load or while either overlay is
     * visible.
     */
    private View settingsFragmentContentView;
    /**
     * Default to empty strings when the launching intent lacks the extras; both are forwarded
     * unchanged to the profile screen.
     */
    private String username, authToken;

    //The volley request related objects
    private RequestQueue notificationsRequestQueue;
    private String notificationsUrlString;
    private String notificationsRequestTag;
    /**
     * True from the notifications tap until checkResponse runs; it blocks duplicate requests and
     * tells onDestroy whether a request may still be queued.
     */
    private boolean notificationsRequestStarted;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        //The important variables...
        notificationsRequestQueue = Volley.newRequestQueue(this);
        notificationsRequestStarted = false;
        // The same tag is set on the request and later passed to cancelAll, so both must use this
        // one value.
        notificationsRequestTag = getString(R.string.notifications_title);
        notificationsUrlString = getString(R.string.app_main_link) + "/getNotifications";

        //For changing status bar for versions above lollipop
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }

        settingsFragmentContentView = findViewById(R.id.settingsContent);
        final SwitchCompat soundToggle = findViewById(R.id.settingsSoundToggle);
        final SwitchCompat vibrationToggle = findViewById(R.id.settingsVibrationToggle);

        try {
            username = "";
            authToken = "";
            // hasExtra is checked first, so a missing extra leaves the empty-string default
            // instead of replacing it.
            if (getIntent().hasExtra("username")) {
                username = getIntent().getStringExtra("username");
            }
            if (getIntent().hasExtra("authToken")){
                authToken = getIntent().getStringExtra("authToken");
            }

        } catch (Exception er){
            Log.e("SettingsError", "Error getting userdata in settings fragment...", er);
        }

        //For view profile button
        findViewById(R.id.settingsViewProfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Creating an intent to start profile activity
                Intent profileIntent = new Intent(SettingsActivity.this, ProfileActivity.class);
                profileIntent.putExtra("username", username);
                profileIntent.putExtra("authToken", authToken);
                // otherUsername is the signed-in user's own name, so the profile opened here is
                // the user's own.
                profileIntent.putExtra("otherUsername",username);
                startActivity(profileIntent);
            }
        });

        findViewById(R.id.settingsGetInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view ){
                showInfoOverlay(true);
            }
        });

        findViewById(R.id.settingsInfoViewClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view ){
                showInfoOverlay(false);
            }
        });

        findViewById(R.id.settingsCheckNotifications).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                if(!notificationsRequestStarted){
                    // The flag is set before the request is sent, so a second tap while the
                    // spinner shows is ignored.
                    notificationsRequestStarted = true;
                    showNotificationsProgress(true);
                    sendNotificationsRequest();
                }
            }
        });

        findViewById(R.id.settingsNotificationsViewClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                // The hide branch ignores the array, so null is enough here.
                showNotificationsOverlay(false,null);
            }
        });

        findViewById(R.id.settingsLogout).setOnClickListener(new View.OnClickListener() {
            //Boolean to mark if already clicked while dialog is open
            private boolean clickedLogout;

            @Override
            public void onClick(View view) {
                //Not continuing if logout is clicked...
                if (clickedLogout) return;
                clickedLogout = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setMessage(R.string.settings_logout_desc);
                builder.setTitle(getString(R.string.settings_logout_title));
                builder.setPositiveButton(R.string.settings_logout_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        logMeOut();
                    }
                });
                builder.setNegativeButton(R.string.settings_logout_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // cancel() rather than dismiss() makes the OnCancelListener run, which
                        // clears clickedLogout; a back press or outside tap reaches the same
                        // listener.
                        dialogInterface.cancel();
                    }
                });
                //To make clickedLogout false after the dialog is cancelled
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        clickedLogout = false;
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                // getButton returns the dialog buttons only after show(), so the colours are set
                // after it.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GREEN);
            }
        });

        findViewById(R.id.settingsShareApp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //For sharing the app
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                //Share the subject and the text using this intent
                shareIntent.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.settings_share_app));
                shareIntent.putExtra(Intent.EXTRA_TEXT,getString(R.string.settings_share_app_text));
                startActivity(Intent.createChooser(shareIntent,getString(R.string.settings_share_app_via)));
            }
        });

        // The same preferences file and keys that RegisterActivity writes; the default of true
        // matches the values saved at registration.
        final SharedPreferences pref = getSharedPreferences(getString(R.string.save_shared_pref_key), Context.MODE_PRIVATE);
        boolean toggleSound = pref.getBoolean(getString(R.string.save_sound_state_key), true);
        boolean toggleVibration = pref.getBoolean(getString(R.string.save_vibration_state_key), true);
        // The initial states are set before the listeners are attached, so loading them does not
        // write back to preferences.
        soundToggle.setChecked(toggleSound);
        vibrationToggle.setChecked(toggleVibration);

        soundToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Each change is saved at once with apply(), which writes asynchronously and does
                // not block the UI thread.
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean(getString(R.string.save_sound_state_key), checked);
                editor.apply();
            }
        });
        vibrationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean(getString(R.string.save_vibration_state_key), checked);
                editor.apply();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only requests with this screen's tag are cancelled, and only if one may be pending; the
        // queue is stopped in every case.
        if(notificationsRequestStarted) notificationsRequestQueue.cancelAll(notificationsRequestTag);
        notificationsRequestQueue.stop();
    }

    private void sendNotificationsRequest(){
        // A plain POST; no body or parameters are added here, unlike the register request.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, notificationsUrlString, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                //Use the response to derive out if the operation was a success or a failure...
                checkResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("LoginError", "Error in authentication!", error);
                // Passing null sends failures through the same path: parsing null throws inside
                // the try, so success stays false and error stays empty, which reaches the default
                // toast.
                checkResponse(null);
            }
        });
        stringRequest.setTag(notificationsRequestTag);
        notificationsRequestQueue.add(stringRequest);
    }

    private void checkResponse(String response){
        String error = "";
        boolean success=false;
        JSONArray notifications = null;
        // Loading view and busy flag are reset before parsing, so any outcome, even a parse
        // failure, restores the screen and allows another tap.
        showNotificationsProgress(false);
        notificationsRequestStarted = false;
        try {
            // All three keys must be present; a missing one throws, skips the overlay and leaves
            // success false.
            JSONObject jsonResponse = new JSONObject(response);
            error = jsonResponse.getString("error");
            notifications = jsonResponse.getJSONArray("notifications");
            success = jsonResponse.getBoolean("success");
            // Runs whenever parsing succeeds, regardless of the success value, so a false success
            // shows both the overlay and an error toast.
            showNotificationsOverlay(true,notifications);
        } catch (Exception er) {
            Log.e("LoginError", "Error in getting JSON response!", er);
        }
        if(!success){
            // Maps the server error code to a toast; an empty or unrecognised code, including the
            // one left by a failed parse, falls to the default.
            switch(error){
                case "incompleteData":
                    Toast.makeText(getBaseContext(),getString(R.string.error_wrong_data_sent),Toast.LENGTH_SHORT).show();
                    break;
                case "IPBlacklisted":
                    Toast.makeText(getBaseContext(),getString(R.string.error_ip_blacklisted),Toast.LENGTH_SHORT).show();
                    break;
                case "authToken":
                    Toast.makeText(getBaseContext(),getString(R.string.error_authorization_expired_login_again),Toast.LENGTH_SHORT).show();
                    break;
                case "network":
                    Toast.makeText(getBaseContext(),getString(R.string.error_server_network),Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(getBaseContext(),R.string.error_server_unknown,Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * The loading view replaces the main content; it does not touch the two overlays.
     */
    private void showNotificationsProgress(boolean show){
        if(show){
            settingsFragmentContentView.setVisibility(View.GONE);
            findViewById(R.id.settingsNotificationsLoading).setVisibility(View.VISIBLE);
        } else {
            settingsFragmentContentView.setVisibility(View.VISIBLE);
            findViewById(R.id.settingsNotificationsLoading).setVisibility(View.GONE);
        }
    }

    /**
     * Showing the info overlay also hides the notifications overlay, so at most one overlay is
     * visible; hiding closes both.
     */
    private void showInfoOverlay(boolean show){
        if(show){
            settingsFragmentContentView.setVisibility(View.GONE);
            findViewById(R.id.settingsInfoView).setVisibility(View.VISIBLE);
            findViewById(R.id.settingsNotificationsView).setVisibility(View.GONE);
        } else {
            settingsFragmentContentView.setVisibility(View.VISIBLE);
            findViewById(R.id.settingsInfoView).setVisibility(View.GONE);
            findViewById(R.id.settingsNotificationsView).setVisibility(View.GONE);
        }
    }

    private void showNotificationsOverlay(boolean show, JSONArray notifications){
        if(show){
            settingsFragmentContentView.setVisibility(View.GONE);
            findViewById(R.id.settingsInfoView).setVisibility(View.GONE);
            findViewById(R.id.settingsNotificationsView).setVisibility(View.VISIBLE);
            // The "no new notifications" label is shown first and hidden below only when the array
            // is non-empty.
            findViewById(R.id.settingsNoNewNotifications).setVisibility(View.VISIBLE);
            if(notifications!=null) {
                try {
                    ((LinearLayout) findViewById(R.id.settingsNotificationsContainer)).removeAllViews();
                    for (int i = 0; i < notifications.length(); i++) {
                        // A getJSONObject failure jumps to the catch and ends the loop, keeping
                        // the views already added.
                        LinearLayout notificationView = getNotificationElementView(notifications.getJSONObject(i));
                        // An item missing a key has no view and is left out
                        if(notificationView != null)
                            ((LinearLayout) findViewById(R.id.settingsNotificationsContainer)).addView(notificationView);
                    }
                    // The check uses the array length, not the number of views added, so an array
                    // of two items that both fail still hides the label.
                    if(notifications.length() > 0){
                        findViewById(R.id.settingsNoNewNotifications).setVisibility(View.GONE);
                    }
                } catch (Exception er) {
                    Log.e("SettingsError", "Error creating notifications", er);
                }
            }
        } else {
            settingsFragmentContentView.setVisibility(View.VISIBLE);
            findViewById(R.id.settingsInfoView).setVisibility(View.GONE);
            findViewById(R.id.settingsNotificationsView).setVisibility(View.GONE);
        }
    }

    /**
     * Builds one vertical block with a title line and a description line for a notification. The
     * title gets a suffix by label: title "v2" with label "bug" becomes "v2 (<font
     * color="red">Bug</font>)", which Html.fromHtml renders as a coloured tag; any other label
     * adds nothing. A missing title, label or desc throws, is logged, and null is returned, which
     * the caller skips.
     */
    private LinearLayout getNotificationElementView(JSONObject notification){
        try {
            //Making the base linear layout!
            LinearLayout notificationLayout = new LinearLayout(getBaseContext());
            notificationLayout.setOrientation(LinearLayout.VERTICAL);
            notificationLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            //Making Text Views to be added to the layout
            TextView title = new TextView(getBaseContext());
            title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            String titleText = notification.getString("title");
            if(notification.getString("label").equals("update")){
                titleText += " (<font color=\"#00cc00\">Update</font>)";
            } else if(notification.getString("label").equals("bug")){
                titleText += " (<font color=\"red\">Bug</font>)";
            } else if(notification.getString("label").equals("info")){
                titleText += " (Info)";
            }
            // The whole title string, server text included, is parsed as HTML here, not only the
            // added suffix.
            title.setText(Html.fromHtml(titleText));
            // getDimension already returns pixels, so COMPLEX_UNIT_PX applies the size without
            // scaling it a second time.
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.notification_title_font_size));
            title.setTextColor(Color.BLACK);
            title.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            TextView desc = new TextView(getBaseContext());
            desc.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            desc.setText(notification.getString("desc"));
            desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.notification_desc_font_size));
            desc.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            desc.setTextColor(Color.BLACK);
            //Adding the views in the layout...
            notificationLayout.addView(title);
            notificationLayout.addView(desc);
            return notificationLayout;
        } catch (Exception er) {
            Log.e("SettingsError", "Error making notification view !", er);
        }
        return null;
    }

    private void logMeOut(){
        //Logging the user out. Erasing the shared preferences...
        try{
            // The base context is not an Activity, so starting LoginActivity from it needs
            // FLAG_ACTIVITY_NEW_TASK below. FLAG_ACTIVITY_CLEAR_TASK closes the signed-in screens
            // beneath it, so back cannot return to them.
            Context context = getBaseContext();
            SharedPreferences.Editor editor = context.getSharedPreferences(getString(R.string.save_shared_pref_key), Context.MODE_PRIVATE).edit();
            // clear() removes every key in the file, including the sound and vibration settings,
            // not only the login data.
            editor.clear();
            editor.apply();
            //Starting login screen activity...
            Intent loginIntent = new Intent(context, LoginActivity.class);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(loginIntent);
            // This screen is closed after the login screen has been started.
            finish();
        } catch (Exception er){
            Log.e("SettingsError","Error when trying to logout...",er);
        }
    }
}
