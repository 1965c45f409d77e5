/*
 * Main menu screen that starts each game mode for a logged-in user. Username, full name and auth
 * token arrive as intent extras, and the full name is refreshed from shared preferences on every
 * resume. Hosting or joining stores a game ID, where the sentinel "none" means host, confirms it
 * in a dialog, then connects the app-wide socket. The connect listener emits hostGame or joinGame,
 * and its acknowledgement either opens the lobby or shows an error. The bot game instead POSTs the
 * auth token with Volley and opens the toss screen on success, while socket listeners are added in
 * onResume and removed in onPause or just before leaving for another game screen.
 */
package com.market.multihandcricket;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Ack;
import com.github.nkzawa.socketio.client.Socket;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Tag set on the bot-game request so onPause can cancel it with cancelAll; it only has to
     * match the tag passed in sendSinglePlayRequest.
     */
    private String singlePlayRequestTag;
    private RequestQueue singlePlayRequestQueue;
    private String singlePlayUrlString;
    private View progressView;
    private View mainContentView;
    private Socket gameSocket;
    private String username, fullName, authToken;
    /**
     * Read by the socket connect listener: "none" makes it emit hostGame, and any other value is
     * sent as gameID with joinGame. The host and join buttons set it before the dialog opens.
     */
    private String gameID;
    /**
     * disconnectedOnce lets socketDisconnected act once per attempt, because disconnect, connect
     * error and timeout can each fire for the same failure. The dialog buttons reset it before
     * connecting or disconnecting. singlePlayStarted marks a bot request in flight.
     */
    private boolean disconnectedOnce, singlePlayStarted;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // setStatusBarColor exists from API 21. The translucent flag is cleared and system bar
        // drawing is enabled so the black colour actually shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }

        disconnectedOnce = false;
        singlePlayStarted = false;

        final EditText gameIDView = findViewById(R.id.mainPageJoinGameID);
        final EditText usernameView = findViewById(R.id.mainPageViewOtherUserProfileInput);

        progressView = findViewById(R.id.mainPageLoading);
        mainContentView = findViewById(R.id.mainPageContent);

        // The bot-game endpoint is the base link resource plus a fixed path.
        singlePlayUrlString = getString(R.string.app_main_link) + "/userVsBotGame";
        singlePlayRequestTag = getString(R.string.single_play_title);
        // Each activity gets its own queue, which onDestroy stops.
        singlePlayRequestQueue = Volley.newRequestQueue(getBaseContext());

        // The request body is built once and holds only the auth token; each tap sends its string
        // form.
        final JSONObject singlePlayObject = new JSONObject();
        // Defaults to empty strings, so a missing extra leaves an empty value rather than a null.
        // JSONObject.put treats a null value as removing the key.
        username = fullName = authToken = "";
        gameID = "none";

        if (getIntent().hasExtra("username")) {
            username = getIntent().getStringExtra("username");
        }
        if (getIntent().hasExtra("fullName")) {
            fullName = getIntent().getStringExtra("fullName");
        }
        if (getIntent().hasExtra("authToken")) {
            authToken = getIntent().getStringExtra("authToken");
        }

        // put declares JSONException, hence the try even for a plain string value.
        try {
            singlePlayObject.put("authToken", authToken);
        } catch (Exception e) {
            Log.e("MainError", "Error putting authToken for single play data", e);
        }

        // Get the data from application class
        gameSocket = ((SocketClass) this.getApplication()).getSocket();

        // Join game
        findViewById(R.id.mainPageJoinGameButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in order and stop at the first failure: "" gets the required error, "
                // abc" the extra-spaces error, and a trimmed ID of the wrong length the length
                // error. Only an ID passing all three is stored in gameID.
                final String gID = gameIDView.getText().toString();

                if (TextUtils.isEmpty(gID)) {
                    gameIDView.setError(getString(R.string.error_required_field_empty));
                    gameIDView.requestFocus();
                } else if (!gID.equals(gID.trim())) {
                    gameIDView.setError(getString(R.string.error_extra_spaces));
                    gameIDView.requestFocus();
                } else if (gID.length() != getResources().getInteger(R.integer.game_id_length)) {
                    gameIDView.setError(getString(R.string.error_game_id_length));
                    gameIDView.requestFocus();
                } else {
                    gameID = gID;
                    createDialogueBox();
                }
            }
        });

        // Host game
        findViewById(R.id.mainPageHostGameButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting to "none" stops an ID entered earlier for a join from turning this
                // host action into a join.
                gameID = "none";
                createDialogueBox();
            }
        });

        // View other user profile
        findViewById(R.id.mainPageViewOtherUserProfileButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This local shadows the field, so the signed-in user's name and token are read
                // through MainActivity.this. It is lowercased before validation, so "Bob" is sent
                // as "bob", but surrounding spaces are still rejected.
                final String username = usernameView.getText().toString().toLowerCase();

                if (TextUtils.isEmpty(username)) {
                    usernameView.setError(getString(R.string.error_required_field_empty));
                    usernameView.requestFocus();
                } else if (!username.equals(username.trim())) {
                    usernameView.setError(getString(R.string.error_extra_spaces));
                    usernameView.requestFocus();
                } else {
                    Intent profileIntent = new Intent(MainActivity.this, ProfileActivity.class);
                    profileIntent.putExtra("username", MainActivity.this.username);
                    profileIntent.putExtra("authToken", MainActivity.this.authToken);
                    profileIntent.putExtra("otherUsername", username);
                    startActivity(profileIntent);
                }
            }
        });

        // Settings page
        findViewById(R.id.mainSettingsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
                settingsIntent.putExtra("username", MainActivity.this.username);
                settingsIntent.putExtra("authToken", MainActivity.this.authToken);
                startActivity(settingsIntent);
            }
        });

        // Toss page
        findViewById(R.id.mainPagePlaySingleGameButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before sending so repeated taps issue one request.
                // checkSinglePlayResponse clears it, or onPause when it cancels the request.
                if (!singlePlayStarted) {
                    singlePlayStarted = true;
                    sendSinglePlayRequest(singlePlayObject.toString());
                }
            }
        });

    }

    /**
     * Shows the toss loading state, then queues a POST whose raw body is the JSON text. Both
     * listeners end in checkSinglePlayResponse, and the error listener passes null.
     */
    private void sendSinglePlayRequest(final String toSend) {
        showProgress(true, getString(R.string.toss_loading));
        StringRequest stringRequest = new StringRequest(Request.Method.POST, singlePlayUrlString, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                checkSinglePlayResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("MainError", "Error in sending single player data!", error);
                checkSinglePlayResponse(null);
            }
        }) {
            @Override
            public byte[] getBody() {
                try {
                    return toSend.getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    Log.e("MainError", "Error in sending single player data!", e);
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        stringRequest.setTag(singlePlayRequestTag);
        singlePlayRequestQueue.add(stringRequest);
    }

    /**
     * Expects {"success": bool, "error": string}. Both keys must be present even on success, or
     * the catch shows the unknown-error toast. The error listener passes null, which also ends in
     * the catch.
     */
    private void checkSinglePlayResponse(String response) {
        try {
            // Cleared before parsing so that a malformed response still lets the user tap again.
            singlePlayStarted = false;
            JSONObject obj = new JSONObject(response);
            boolean success = obj.getBoolean("success");
            String errorType = obj.getString("error");
            if (success) {
                // Socket listeners are dropped before the toss screen starts, so socket events no
                // longer drive this screen while it is hidden.
                unsetSocketListeners();
                Intent startSinglePlayIntent = new Intent(MainActivity.this, SingleTossActivity.class);
                startSinglePlayIntent.putExtra("username", username);
                startSinglePlayIntent.putExtra("fullName", fullName);
                startActivity(startSinglePlayIntent);
            } else {
                String finalError;
                // For example {"success":false,"error":"IPBlacklisted"} shows the blacklist toast,
                // and any code not listed falls back to the unknown-server message.
                switch (errorType) {
                    case "authToken":
                        finalError = getString(R.string.error_authorization_expired_login_again);
                        break;
                    case "IPBlacklisted":
                        finalError = getString(R.string.error_ip_blacklisted);
                        break;
                    case "incompleteData":
                        finalError = getString(R.string.error_wrong_data_sent);
                        break;
                    default:
                        finalError = getString(R.string.error_server_unknown);
                }
                Toast.makeText(getBaseContext(), finalError, Toast.LENGTH_SHORT).show();
            }
            // The loading view is hidden in both branches, so the menu is usable again after an
            // error toast.
            showProgress(false, null);
        } catch (Exception e) {
            Log.e("MainError", "Error in single player response ! ", e);
            showProgress(false, null);
            Toast.makeText(getBaseContext(), R.string.error_server_unknown, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listeners are added again on each resume because onPause removes them from the shared
        // socket.
        setSocketListeners();

        TextView toChange = findViewById(R.id.mainPageFullName);

        // A saved full name overrides the one from the intent, so a name changed elsewhere shows
        // up on return to this screen.
        SharedPreferences prefs = getSharedPreferences(getString(R.string.save_shared_pref_key), Context.MODE_PRIVATE);
        if (prefs.contains(getString(R.string.save_full_name_key))) {
            toChange.setText(prefs.getString(getString(R.string.save_full_name_key), ""));
            fullName = prefs.getString(getString(R.string.save_full_name_key), "");
        }

    }

    /**
     * The description text depends on gameID. Continue hides the keyboard, shows the lobby loading
     * state and calls connect only when the socket is not connected, and the flow then continues
     * in the connect listener. Cancel resets disconnectedOnce before disconnecting, so the
     * resulting disconnect event shows a single toast.
     */
    private void createDialogueBox() {
        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);

            View view = View.inflate(getBaseContext(), R.layout.game_info, null);
            final TextView desc = view.findViewById(R.id.gameInfoDesc);
            if (gameID.equals("none")) {
                desc.setText(R.string.game_info_desc_host);
            } else {
                desc.setText(R.string.game_info_desc_join);
            }

            dialogBuilder.setView(view);

            dialogBuilder.setPositiveButton(R.string.game_info_continue, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    hideKey();
                    showProgress(true, getString(R.string.game_lobby_loading));
                    if (!gameSocket.connected()) {
                        disconnectedOnce = false;
                        gameSocket.connect();
                    }
                }
            });
            dialogBuilder.setNegativeButton(R.string.game_info_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                    if (gameSocket.connected()) {
                        disconnectedOnce = false;
                        gameSocket.disconnect();
                    }
                }
            });

            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();

            // Dialog buttons exist only after show(), so their colour is applied afterwards.
            final Button negativeButton = alertDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE);
            final Button positiveButton = alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);

            final int myColor = getResources().getColor(R.color.dialogueButtonColor);
            negativeButton.setTextColor(myColor);
            positiveButton.setTextColor(myColor);
        } catch (Exception e) {
            Log.e("MainError", "Error getting data for fragment...", e);
            Toast.makeText(getBaseContext(), R.string.error_getting_data_restart, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Registers the connect listener that sends the host or join request. The disconnect,
     * connect-error and timeout events all route to socketDisconnected with the same message.
     */
    private void setSocketListeners() {

        // On connect
        gameSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    JSONObject dataToSend = new JSONObject();
                    dataToSend.put("username", username);
                    dataToSend.put("authToken", authToken);
                    // The same payload serves both events; join adds only the gameID key.
                    if (gameID.equals("none")) {
                        gameSocket.emit("hostGame", dataToSend, new Ack() {
                            @Override
                            public void call(Object... args) {
                                // The server's acknowledgement arrives as the first argument and
                                // is handed to checkResponse as a JSONObject.
                                checkResponse((JSONObject) args[0]);
                            }
                        });
                    } else {
                        dataToSend.put("gameID", gameID);
                        gameSocket.emit("joinGame", dataToSend, new Ack() {
                            @Override
                            public void call(Object... args) {
                                checkResponse((JSONObject) args[0]);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e("MainError", "Error in socket listener: connect", e);
                }
            }
        });

        // On disconnect
        gameSocket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                socketDisconnected(getString(R.string.error_socket_disconnect));
            }
        });

        // On connect failed
        gameSocket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                socketDisconnected(getString(R.string.error_socket_disconnect));
            }
        });

        // Connection timeout
        gameSocket.on(Socket.EVENT_CONNECT_TIMEOUT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                socketDisconnected(getString(R.string.error_socket_disconnect));
            }
        });

    }

    /**
     * The first call per attempt closes the socket if it is still open and restores the menu with
     * a toast, and later calls return at once. UI work goes through runOnUiThread because socket
     * callbacks can arrive off the main thread.
     */
    private void socketDisconnected(final String text) {
        if (disconnectedOnce) {
            return;
        }

        disconnectedOnce = true;

        if (gameSocket.connected()) {
            gameSocket.disconnect();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(false, null);
                Toast.makeText(getBaseContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Expects success, error and, on success, gameDetails. Success passes the credentials and the
     * gameDetails JSON text to the lobby. Failure maps the code to a message, so "playersOverflow"
     * shows the max-players error, then closes the socket through socketDisconnected. A JSON error
     * is only logged.
     */
    private void checkResponse(JSONObject data) {
        try {

            boolean success = data.getBoolean("success");
            String errorType = data.getString("error");

            if (success) {
                // Removed before the lobby opens, so later socket events do not reach this
                // screen's handlers.
                unsetSocketListeners();
                JSONObject gameDetails = data.getJSONObject("gameDetails");
                Intent gameIntent = new Intent(MainActivity.this, GameLobbyActivity.class);
                gameIntent.putExtra("username", username);
                gameIntent.putExtra("fullName", fullName);
                gameIntent.putExtra("authToken", authToken);
                gameIntent.putExtra("gameDetails", gameDetails.toString());
                startActivity(gameIntent);
                // The acknowledgement may run off the main thread, so the view change is posted to
                // it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false, null);
                    }
                });
            } else {
                String toShow;
                switch (errorType) {
                    case "gameID":
                        toShow = getString(R.string.error_invalid_game_id);
                        break;
                    case "alreadyPlaying":
                    case "username":
                    case "alreadyHosting":
                        toShow = getString(R.string.error_wrong_data_sent);
                        break;
                    case "authToken":
                        toShow = getString(R.string.error_authorization_expired_login_again);
                        break;
                    case "IPBlacklisted":
                        toShow = getString(R.string.error_ip_blacklisted);
                        break;
                    case "network":
                        toShow = getString(R.string.error_server_network);
                        break;
                    case "playersOverflow":
                        toShow = getString(R.string.error_max_players_reached);
                        break;
                    default:
                        toShow = getString(R.string.error_server_unknown);
                }
                socketDisconnected(toShow);
            }

        } catch (Exception e) {
            Log.e("MainError", "Error in game response socket listener! ", e);
        }
    }

    /**
     * off(event) removes every listener for that event on the shared socket, not only those added
     * in setSocketListeners.
     */
    private void unsetSocketListeners() {
        gameSocket.off(Socket.EVENT_CONNECT);
        gameSocket.off(Socket.EVENT_DISCONNECT);
        gameSocket.off(Socket.EVENT_CONNECT_TIMEOUT);
        gameSocket.off(Socket.EVENT_CONNECT_ERROR);
    }

    /**
     * Loading and the main content are shown as opposites, and the settings button is hidden while
     * loading so it cannot be opened mid-request. The text applies only when showing.
     */
    private void showProgress(boolean show, String text) {
        if (show) {
            // Show loading
            progressView.setVisibility(View.VISIBLE);
            TextView textView = findViewById(R.id.mainPageLoadingText);
            textView.setText(text);

            findViewById(R.id.mainSettingsButton).setVisibility(View.GONE);

            // Hide main content
            mainContentView.setVisibility(View.GONE);
        } else {
            // Hide loading
            progressView.setVisibility(View.GONE);

            findViewById(R.id.mainSettingsButton).setVisibility(View.VISIBLE);

            // Show main content
            mainContentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the soft keyboard from whichever view has focus. It does nothing when no view has
     * focus.
     */
    private void hideKey() {
        try {
            View myView = getCurrentFocus();
            if (myView != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(myView.getWindowToken(), 0);
                } else {
                    Log.d("MainDebug", "Keyboard hiding issue !");
                }
            }
        } catch (Exception e) {
            Log.e("MainError", "Keyboard hiding issue !", e);
        }
    }

    @Override
    public void onPause() {
        unsetSocketListeners();
        // Cancelling by tag drops the pending bot request so its response is not delivered after
        // leaving. A cancelled request never calls back, so the screen is made ready for another
        // try here.
        if (singlePlayStarted) {
            singlePlayRequestQueue.cancelAll(singlePlayRequestTag);
            singlePlayStarted = false;
            showProgress(false, null);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue ends its dispatch threads when the activity is destroyed.
        singlePlayRequestQueue.stop();
    }

}
