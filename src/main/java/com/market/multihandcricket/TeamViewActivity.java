/*
 * Lets a team's captain build the batting lineup and then the bowling lineup, using the socket
 * shared through the Application. The player list comes from the gameDetails JSON passed in the
 * intent. The captain gets an add button on each row, while other members see a progress overlay
 * and follow the captain's picks through playerToLineup events. When the pending list empties
 * after batting, it is refilled for bowling. When it empties again, the list is hidden and the
 * captain can confirm. A beginToss event moves everyone to TossActivity, while offline and
 * disconnect events leave through goBack, and a heartbeat is sent every 4 seconds until onDestroy.
 */
package com.market.multihandcricket;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Socket;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamViewActivity extends AppCompatActivity {
    /**
     * Filled in onCreate with username, fullName, authToken, gameID and amICaptain, then read by
     * click handlers, the heartbeat and the beginToss handler.
     */
    private JSONObject myDetails;
    /**
     * Must hold gameID, captain.username, team, players and bots. The beginToss handler replaces
     * it with the event's payload.
     */
    private JSONObject gameDetails;
    private Socket gameSocket;
    /**
     * Makes goBack act only on its first call, so a second offline event or the back dialog cannot
     * repeat the disconnect and finish.
     */
    private boolean goneBackOnce;
    /**
     * Holds the rows not yet placed in a lineup, each a LinearLayout tagged with the player's
     * username. Its becoming empty is what moves the screen to the next phase.
     */
    private LinearLayout playersInTeamView;
    private View progressView;
    private View teamContentView;
    private Timer heartbeatTimer;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_view);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }
        this.goneBackOnce = false;
        // The socket is app-wide and outlives this screen, so every listener added below must be
        // taken off by event name before another screen relies on it.
        this.gameSocket = ((SocketClass) getApplication()).getSocket();
        this.setSocketListeners();
        this.myDetails = new JSONObject();
        this.gameDetails = new JSONObject();
        this.progressView = findViewById(R.id.teamViewLoading);
        this.teamContentView = findViewById(R.id.teamViewContent);
        this.playersInTeamView = findViewById(R.id.playersInTeam);

        try {
            // Missing extras become "". An empty gameDetails string makes the JSONObject
            // constructor throw, which skips to the catch below and leaves no rows and no confirm
            // handler.
            String username = getIntent().hasExtra("username") ? getIntent().getStringExtra("username"):"";
            String fullName = getIntent().hasExtra("fullName") ? getIntent().getStringExtra("fullName"):"";
            String authToken = getIntent().hasExtra("authToken") ? getIntent().getStringExtra("authToken"):"";
            String gameDetails = getIntent().hasExtra("gameDetails") ? getIntent().getStringExtra("gameDetails"):"";
            if(gameDetails == null) gameDetails = "";
            this.gameDetails = new JSONObject(gameDetails);
            String gameID = this.gameDetails.getString("gameID");
            // The captain is found only by comparing the captain's username in gameDetails with
            // this user's username. Non-captains get the overlay at once and never get add
            // buttons.
            boolean amIACaptain = this.gameDetails.getJSONObject("captain").getString("username").equals(username);
            if(!amIACaptain) this.showProgress(getString(R.string.team_view_captain_forming_lineups));
            this.myDetails.put("username",username);
            this.myDetails.put("fullName",fullName);
            this.myDetails.put("authToken",authToken);
            this.myDetails.put("gameID",gameID);
            this.myDetails.put("amICaptain",amIACaptain);

            TextView teamNameTextView = findViewById(R.id.teamViewTeamName);
            if(this.gameDetails.getString("team").equals("teamA")) teamNameTextView.setText(R.string.team_view_team_a);
            else teamNameTextView.setText(R.string.team_view_team_b);

            this.createBattingButtons();

            Button confirmButton = findViewById(R.id.teamViewConfirmLineups);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        JSONObject confirmDetails = new JSONObject();
                        confirmDetails.put("authToken",myDetails.getString("authToken"));
                        // The lineups were already sent one player at a time through
                        // playerToLineup, so only the token is sent here.
                        gameSocket.emit("confirmLineups",confirmDetails);
                        showProgress(getString(R.string.team_view_other_captain_confirming_lineups));
                    } catch (Exception e) {
                        Log.e("TeamViewError","Error sending team lineups",e);
                    }
                }
            });
        } catch (Exception e) {
            Log.e("TeamViewError","Error getting userdata in team view...",e);
        }
        // pressedBack stops a second dialog from opening while one is showing. Cancelling, by the
        // negative button or a tap outside, clears it again. The positive button passes null to
        // goBack, so no toast is shown.
        OnBackPressedCallback pressBackCallback = new OnBackPressedCallback(true) {
            boolean pressedBack = false;
            @Override
            public void handleOnBackPressed() {
                if(pressedBack) return;
                pressedBack = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(TeamViewActivity.this);
                builder.setMessage(R.string.go_back_to_main_statement);
                builder.setTitle(getString(R.string.go_back_to_main_title));
                builder.setPositiveButton(R.string.go_back_positive, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                TeamViewActivity.this.goBack(null);
                            }
                        });
                builder.setNegativeButton(R.string.go_back_negative, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pressedBack = false;
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                // AlertDialog only creates its buttons during show(), so they can be coloured only
                // after that call.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GREEN);
            }
        };
        getOnBackPressedDispatcher().addCallback(this,pressBackCallback);
        // If the shared socket is not connected here, the screen leaves with a server error. The
        // finish is posted to the UI thread, so the rest of onCreate, including the timer, still
        // runs first.
        if(!this.gameSocket.connected()) {
            Log.d("TeamViewDebug","Going back!");
            this.goBack(getString(R.string.error_server_unknown));
        }
        // Runs on the Timer's own thread: first at 0 ms, then every 4000 ms, until onDestroy.
        this.heartbeatTimer = new Timer();
        this.heartbeatTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    JSONObject heartbeatDetails = new JSONObject();
                    heartbeatDetails.put("authToken",myDetails.getString("authToken"));
                    gameSocket.emit("heartbeat",heartbeatDetails);
                } catch (Exception e) {
                    Log.e("TeamViewError","Error in sending heartbeat!",e);
                }

            }
        },0,4000);
    }

    /**
     * Every way out that finishes this screen has already taken its listeners off the shared
     * socket, whose events may by now be the next screen's. Destroyed without finishing (a turned
     * screen is made anew), it takes its own off here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(!isFinishing()) this.unsetSocketListeners();
        // Cancelling stops future heartbeats. A heartbeat that is already running still completes.
        this.heartbeatTimer.cancel();
    }

    private void showProgress(String message) {
        this.progressView.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.teamViewLoadingText)).setText(message);
        // The content stays in the layout but is dimmed to 10% opacity under the overlay message.
        this.teamContentView.setAlpha(0.1f);
    }

    /**
     * Socket.IO listeners fire on the client's own thread, so every view change is posted through
     * runOnUiThread. goBack posts its own UI work. Each event name used here also appears in
     * unsetSocketListeners.
     */
    private void setSocketListeners() {
        this.gameSocket.on("hostOffline", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                goBack(getString(R.string.host_went_offline));
            }
        });

        this.gameSocket.on("captainOffline", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                goBack(getString(R.string.captain_went_offline));
            }
        });

        // Mirrors the captain's picks on the other devices. It goes through addPlayerToLineup, the
        // same path as a local click, but does not emit anything.
        this.gameSocket.on("playerToLineup", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject playerDetails = (JSONObject) args[0];
                            addPlayerToLineup(playerDetails.getJSONObject("player"), playerDetails.getString("lineup"));
                        } catch (Exception e) {
                            Log.e("TeamViewError", "Error in listener:playerToLineup", e);
                        }
                    }
                });
            }
        });

        // The payload must carry username and fullName. The username finds every view tagged for
        // that player.
        this.gameSocket.on("playerToBot", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject playerDetails = (JSONObject) args[0];
                            Toast.makeText(getBaseContext(),getString(R.string.player_replaced_by_bot,playerDetails.getString("fullName")),Toast.LENGTH_SHORT).show();
                            highlightPlayerAsBot(playerDetails);
                        } catch (Exception e) {
                            Log.e("TeamViewError", "Error in listener:playerToBot", e);
                        }
                    }
                });
            }
        });


        // Listeners are removed first so that no later event reaches this finishing screen. The
        // payload replaces gameDetails and goes to TossActivity as a string. The activity starts
        // from the socket thread, while finish is posted to the UI thread.
        this.gameSocket.on("beginToss", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                unsetSocketListeners();
                try {
                    gameDetails = (JSONObject) args[0];
                    Intent tossIntent = new Intent(TeamViewActivity.this,TossActivity.class);
                    tossIntent.putExtra("username", myDetails.getString("username"));
                    tossIntent.putExtra("authToken",myDetails.getString("authToken"));
                    tossIntent.putExtra("fullName",myDetails.getString("fullName"));
                    tossIntent.putExtra("gameDetails",gameDetails.toString());
                    startActivity(tossIntent);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TeamViewActivity.this.finish();
                        }
                    });
                } catch (Exception e) {
                    Log.d("TeamViewError","Error moving to toss activity",e);
                }
            }
        });

        this.gameSocket.on("disconnect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                goBack(getString(R.string.error_socket_disconnect));
            }
        });

    }

    /**
     * Listeners come off before disconnect(), so the local disconnect does not reach this screen's
     * disconnect handler. The toast and finish go through runOnUiThread because socket threads
     * also call this method.
     */
    private void goBack(String errMsg) {
        if(this.goneBackOnce) return;
        this.goneBackOnce = true;
        this.unsetSocketListeners();
        if(this.gameSocket.connected()) this.gameSocket.disconnect();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(errMsg!=null) Toast.makeText(getBaseContext(), errMsg, Toast.LENGTH_SHORT).show();
                TeamViewActivity.this.finish();
            }
        });
    }

    /**
     * Builds one batting row for each entry in gameDetails.players. It marks bots by setting isBot
     * on the player object itself, inside the players array, so the bowling rows built later from
     * the same array see the flag too.
     */
    private void createBattingButtons() {
        try {
            JSONArray playersInATeam = this.gameDetails.getJSONArray("players");
            JSONArray botsInGame = this.gameDetails.getJSONArray("bots");

            // Keyed by the bot usernames, so membership can be checked with has()
            JSONObject botsInGameObject = botsInGame.toJSONObject(botsInGame);
            for(int ctr=0;ctr<playersInATeam.length();ctr ++) {
                JSONObject playerDetails = playersInATeam.getJSONObject(ctr);
                // toJSONObject returns null for an empty array, which happens when a game has no
                // bots.
                if(botsInGameObject!=null) {
                    if(botsInGameObject.has(playerDetails.getString("username"))) {
                        playerDetails.put("isBot",true);
                    }
                }
                LinearLayout playerLayout = this.getPlayerView(playerDetails,"batting");
                this.playersInTeamView.addView(playerLayout);
            }
        } catch (Exception e) {
            Log.e("TeamViewError","Error in creating batting buttons",e);
        }
    }

    /**
     * Runs when the batting list has emptied. It rebuilds a row for each player, skips any row
     * getPlayerView could not build, and copies the name colour from the same player's batting
     * lineup entry, so a player who became a bot during batting keeps the bot colour.
     */
    private void createBowlingButtons() {
        try {
            JSONArray playersInATeam = this.gameDetails.getJSONArray("players");
            for(int ctr=0;ctr<playersInATeam.length();ctr ++) {
                JSONObject playerDetails = playersInATeam.getJSONObject(ctr);
                LinearLayout playerLayout = this.getPlayerView(playerDetails,"bowling");
                if(playerLayout != null) {
                    TextView battingTextView = findViewById(R.id.teamViewBattingLineup).findViewWithTag(playerDetails.getString("username"));
                    if(battingTextView != null) {
                        ((TextView) playerLayout.getChildAt(0)).setTextColor(battingTextView.getCurrentTextColor());
                    }
                    this.playersInTeamView.addView(playerLayout);
                }
            }
        } catch (Exception e) {
            Log.e("TeamViewError","Error in creating bowling buttons",e);
        }
    }
    /**
     * Recolours the player in both lineups and in a pending row if one exists. In the row, Button
     * children are skipped and only text views change colour.
     */
    private void highlightPlayerAsBot(JSONObject playerDetails) {
        try {
            View bowlingTextView = findViewById(R.id.teamViewBowlingLineup).findViewWithTag(playerDetails.getString("username"));
            if(bowlingTextView!=null) {
                ((TextView) bowlingTextView).setTextColor(getResources().getColor(R.color.botPlayerColor));
            }
            View battingTextView = findViewById(R.id.teamViewBattingLineup).findViewWithTag(playerDetails.getString("username"));
            if(battingTextView!=null) {
                ((TextView) battingTextView).setTextColor(getResources().getColor(R.color.botPlayerColor));
            }
            View playerRowView = this.playersInTeamView.findViewWithTag(playerDetails.getString("username"));
            if(playerRowView!=null) {
                LinearLayout playerTextLayout = (LinearLayout) playerRowView;
                for(int i=0;i<playerTextLayout.getChildCount();i++) {
                    View layoutChild = playerTextLayout.getChildAt(i);
                    if(!(layoutChild instanceof Button)) {
                        ((TextView) playerTextLayout.getChildAt(i)).setTextColor(getResources().getColor(R.color.botPlayerColor));
                    }
                }
            }
        } catch (Exception e) {
            Log.e("TeamViewError","Error highlighting player as bot...",e);
        }
    }

    /**
     * Moves one player from the pending list into a lineup. The row's name colour is read before
     * the row is removed so the lineup entry keeps it. If no row carries the tag, for example on a
     * repeated event, getChildAt throws on null, the error is logged, and nothing changes.
     */
    private void addPlayerToLineup(JSONObject playerDetails, String lineup) {
        try {
            LinearLayout playerTextLayout = this.playersInTeamView.findViewWithTag(playerDetails.getString("username"));
            int color = ((TextView) playerTextLayout.getChildAt(0)).getCurrentTextColor();

            this.playersInTeamView.removeView(this.playersInTeamView.findViewWithTag(playerDetails.getString("username")));

            LinearLayout lineupLayout;
            if(lineup.equals("batting")) lineupLayout = findViewById(R.id.teamViewBattingLineup);
            else lineupLayout = findViewById(R.id.teamViewBowlingLineup);

            TextView playerLineupText = new TextView(this.getBaseContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            playerLineupText.setLayoutParams(params);
            playerLineupText.setText(playerDetails.getString("fullName"));
            playerLineupText.setTag(playerDetails.getString("username"));
            playerLineupText.setTextColor(color);
            playerLineupText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.team_view_player_name_font_size));
            playerLineupText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            lineupLayout.addView(playerLineupText);

            // The phase changes only when the last pending row goes. With three players, the third
            // batting pick empties the list and createBowlingButtons refills it with three rows.
            // The third bowling pick then hides the list and shows the confirm button to the
            // captain.
            if(this.playersInTeamView.getChildCount() == 0) {
                if(lineup.equals("batting")) this.createBowlingButtons();
                else {
                    findViewById(R.id.teamViewPlayersListParent).setVisibility(View.GONE);
                    if(this.myDetails.getBoolean("amICaptain")) findViewById(R.id.teamViewConfirmLineups).setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            Log.e("TeamViewError","Error adding player to team...",e);
        }
    }

    /**
     * Each row is tagged with the username. Its name reads as fullName(username): red for the
     * captain even if marked as a bot, the bot colour for isBot, and black otherwise. The
     * captain's row gives the name 1.5 and the button 0.5 out of a weight sum of 2. Other members'
     * rows use a sum of 1.5, so the name fills the row. Returns null if building fails.
     */
    private LinearLayout getPlayerView(JSONObject playerDetails, String lineup) {
        LinearLayout playerLayout = null;
        try {
            playerLayout = new LinearLayout(this.getBaseContext());
            playerLayout.setOrientation(LinearLayout.HORIZONTAL);
            playerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));

            TextView playerNameView = new TextView(this.getBaseContext());
            playerNameView.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1.5f));
            playerNameView.setText(playerDetails.getString("fullName") + "(" + playerDetails.getString("username") +")");
            JSONObject captainDetails = this.gameDetails.getJSONObject("captain");
            if(playerDetails.getString("username").equals(captainDetails.getString("username"))) {
                playerNameView.setTextColor(Color.RED);
            } else if(playerDetails.has("isBot")) {
                playerNameView.setTextColor(getResources().getColor(R.color.botPlayerColor));
            } else {
                playerNameView.setTextColor(Color.BLACK);
            }
            playerNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.team_view_player_name_font_size));
            playerNameView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            playerLayout.setTag(playerDetails.getString("username"));
            playerLayout.setGravity(Gravity.CENTER);
            playerLayout.addView(playerNameView);

            if(this.myDetails.getBoolean("amICaptain")) {
                playerLayout.setWeightSum(2f);
                Button addToLineupButton = new Button(this.getBaseContext());
                addToLineupButton.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,0.5f));
                if(lineup.equals("batting")) addToLineupButton.setText(R.string.team_view_add_to_batting_lineup);
                else addToLineupButton.setText(R.string.team_view_add_to_bowling_lineup);
                addToLineupButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // The local views update before the emit, and the full player object
                            // is sent so other devices can find the row by username and show
                            // fullName.
                            addPlayerToLineup(playerDetails, lineup);
                            JSONObject lineupDetails = new JSONObject();
                            lineupDetails.put("authToken",myDetails.getString("authToken"));
                            lineupDetails.put("player", playerDetails);
                            lineupDetails.put("lineup",lineup);
                            gameSocket.emit("playerToLineup",lineupDetails);
                        } catch (Exception e) {
                            Log.e("TeamViewError","Error on clicking add to bat button...",e);
                        }
                    }
                });
                playerLayout.addView(addToLineupButton);
            } else {
                playerLayout.setWeightSum(1.5f);
            }
        } catch (Exception e) {
            Log.e("TeamViewError","Error making player view !",e);
            playerLayout = null;
        }
        return playerLayout;
    }

    /**
     * off(event) removes every listener registered under that name on the shared socket, not only
     * this screen's, which is why onDestroy skips this call when the screen is finishing.
     */
    private void unsetSocketListeners() {
        this.gameSocket.off("hostOffline");
        this.gameSocket.off("captainOffline");
        this.gameSocket.off("playerToLineup");
        this.gameSocket.off("playerToBot");
        this.gameSocket.off("beginToss");
        this.gameSocket.off("disconnect");
    }

}
