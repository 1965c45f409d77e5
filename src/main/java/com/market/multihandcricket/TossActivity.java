/*
 * Runs the coin-toss screen of an online match over a socket shared through the application
 * object. onCreate reads the user and game from the intent, picks a role and shows the matching
 * views: the host picks a coin face, and anyone whose username matches neither the host nor team
 * B's captain only watches. The server's tossResult shows the winner and offers the bat-or-bowl
 * choice to the winning captain, and beginGame carries the stored details to MatchActivity. A
 * timer sends heartbeats meanwhile, and goBack leaves at most once, first removing this screen's
 * socket listeners.
 */
package com.market.multihandcricket;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Socket;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class TossActivity extends AppCompatActivity {
    /**
     * Comes from the application object, so other screens use the same socket; listeners added
     * here must be removed with off before leaving.
     */
    private Socket gameSocket;
    /**
     * Filled only at the end of onCreate's try block and read by the heartbeat, both emits,
     * tossResult and beginGame; if onCreate failed before that, their getString calls throw and
     * are caught and logged.
     */
    private JSONObject myDetails;
    private View progressView;
    private View tossBothTeamView;
    private View tossFaceSelectionView;
    private View tossBatBallSelectionView;
    /**
     * Set by goBack so a second exit request returns early; it may be read from the socket's
     * thread as well as the UI thread.
     */
    private boolean goneBackOnce;
    private Timer heartbeatTimer;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toss);

        // Black status bar on Lollipop and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }

        // Listeners are registered here, before the views and myDetails below are set up.
        goneBackOnce = false;
        gameSocket = ((SocketClass) getApplication()).getSocket();
        setSocketListeners();
        myDetails = new JSONObject();
        progressView = findViewById(R.id.tossProgressView);
        tossBothTeamView = findViewById(R.id.tossBothTeamView);
        tossFaceSelectionView = findViewById(R.id.tossSelectFaceView);
        tossBatBallSelectionView = findViewById(R.id.tossSelectBatBallParent);

        // Missing extras become empty strings so later comparisons and puts get a non-null value.
        String username, fullName, authToken, gameDetails;
        boolean amICaptain = false;

        try {
            if(getIntent().hasExtra("username")) username = getIntent().getStringExtra("username");
            else username = "";

            if(getIntent().hasExtra("fullName")) fullName = getIntent().getStringExtra("fullName");
            else fullName = "";

            if(getIntent().hasExtra("authToken")) authToken = getIntent().getStringExtra("authToken");
            else authToken = "";

            if(getIntent().hasExtra("gameDetails")) gameDetails = getIntent().getStringExtra("gameDetails");
            else gameDetails = "";
            // getStringExtra can still return null when the key exists with a null value, so
            // gameDetails gets a second check before parsing.
            if(gameDetails == null) gameDetails = "";

            // An empty string is not valid JSON, so a missing gameDetails throws here and jumps to
            // the catch, leaving every role view hidden and myDetails empty.
            JSONObject gameDetailsJSON = new JSONObject(gameDetails);

            // Set the captain names to text view
            TextView tossTeamACaptainTV, tossTeamBCaptainTV;
            tossTeamACaptainTV = findViewById(R.id.tossTeamACaptain);
            tossTeamBCaptainTV = findViewById(R.id.tossTeamBCaptain);

            // Parsing json to get details about both the captains
            JSONObject teamACaptainJSON = gameDetailsJSON.getJSONObject("captains").getJSONObject("teamA");
            JSONObject teamBCaptainJSON = gameDetailsJSON.getJSONObject("captains").getJSONObject("teamB");

            tossTeamACaptainTV.setText(teamACaptainJSON.getString("fullName"));
            tossTeamBCaptainTV.setText(teamBCaptainJSON.getString("fullName"));

            // The host check comes first, so a host who is also team B's captain takes the host
            // branch.
            String gameid = gameDetailsJSON.getString("gameID");

            // Now take actions based on the user is the host or he/she is captain
            if(gameDetailsJSON.getString("host").equals(username)) {
                // You are a host
                // Set this to visible and send coinFace to server on click, and then change to visible false
                tossFaceSelectionView.setVisibility(View.VISIBLE);

                // Only the host sees these; onCoinFaceSelected hides them after the first tap.
                ImageView coinHead, coinTail;
                coinHead = findViewById(R.id.tossCoinHead);
                coinTail = findViewById(R.id.tossCoinTail);
                coinHead.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onCoinFaceSelected("heads");
                    }
                });
                coinTail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onCoinFaceSelected("tails");
                    }
                });

                // Set the bat ball image view listeners
                ImageView tossBat = findViewById(R.id.tossSelectBat);
                // Registered now though the choice view stays hidden until tossResult names this
                // user as the winner.
                ImageView tossBall = findViewById(R.id.tossSelectBall);
                tossBat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        emitBatBallSelect("batting");
                    }
                });
                tossBall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        emitBatBallSelect("bowling");
                    }
                });

                // Lets tossResult know this user may be offered the bat-or-bowl choice.
                amICaptain = true;
            }
            else if(teamBCaptainJSON.getString("username").equals(username)) {
                // You are team B's captain
                // You are not a host
                // Show the loading and wait till the data comes from the server
                tossBothTeamView.setVisibility(View.VISIBLE);

                // set the loading and make it running
                showProgress(true, getString(R.string.toss_host_choosing_coin));

                // Set the bat ball image view listeners
                ImageView tossBat = findViewById(R.id.tossSelectBat);
                // Same listeners as the host's branch, so either captain can choose once shown the
                // view.
                ImageView tossBall = findViewById(R.id.tossSelectBall);
                tossBat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        emitBatBallSelect("batting");
                    }
                });
                tossBall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        emitBatBallSelect("bowling");
                    }
                });

                // Team B's captain is flagged as a captain like the host.
                amICaptain = true;
            }
            else {
                // You are neither the host nor a captain
                // show the loading and wait till data comes from the server

                tossBothTeamView.setVisibility(View.VISIBLE);

                // set the loading and make it running
                showProgress(true, getString(R.string.toss_host_choosing_coin));
            }

            // Reached only when every JSON lookup above succeeded; amICaptain is read back by
            // tossResult.
            myDetails.put("username", username);
            myDetails.put("fullName", fullName);
            myDetails.put("authToken", authToken);
            myDetails.put("gameID", gameid);
            myDetails.put("amICaptain", amICaptain);

        } catch (Exception e) {
            // Catches both JSON errors and missing keys; the screen then shows no role view and
            // waits for socket events or the back button.
            Log.e("TossError", "Error getting userdata in toss view...", e);
        }

        // pressedBack stops a second dialog from opening while one is shown; cancelling resets it,
        // but confirming leaves it set since the screen finishes.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            boolean pressedBack = false;

            @Override
            public void handleOnBackPressed() {
                if(pressedBack) return;
                pressedBack = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(TossActivity.this);
                builder.setMessage(R.string.go_back_to_main_statement);
                builder.setTitle(getString(R.string.go_back_to_main_title));
                builder.setPositiveButton(R.string.go_back_positive,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // A null text makes goBack finish without a toast.
                                goBack(null);
                            }
                        });
                builder.setNegativeButton(R.string.go_back_negative,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // cancel() fires the OnCancelListener below, which is what lets
                                // back open the dialog again.
                                dialog.cancel();
                            }
                        });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pressedBack = false;
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                // The buttons are coloured only after show(), once the dialog has built them.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GREEN);
            }
        });

        // goBack finishes the screen but onCreate goes on to start the timer; onDestroy cancels
        // it.
        if(gameSocket.connected() == false) {
            Log.d("TossDebug", "Going back!");
            goBack(getString(R.string.error_server_unknown));
        }

        heartbeatTimer = new Timer();
        // Runs on the Timer's own thread, first immediately, then every 4000 ms (15 beats a
        // minute) until onDestroy. Fixed rate means late runs are caught up in a burst. If
        // myDetails has no authToken, each run throws and is logged.
        heartbeatTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    JSONObject send_data = new JSONObject();
                    send_data.put("authToken", myDetails.getString("authToken"));
                    gameSocket.emit("heartbeat", send_data);
                } catch (Exception e) {
                    Log.e("TossError", "Error in sending heartbeat!", e);
                }
            }
        }, 0, 4000);
    }

    /**
     * Every way out that finishes this screen has already taken its listeners off the shared
     * socket, whose events may by now be the next screen's. Destroyed without finishing (a turned
     * screen is made anew), it takes its own off here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(!isFinishing()) unsetSocketListeners();
        // A cancelled Timer cannot be rescheduled, so each onCreate makes a new one.
        heartbeatTimer.cancel();
    }

    /**
     * Host only: payload {"authToken":..., "coinFace":"heads"|"tails"}; the team view replaces the
     * coin choice before the emit, and the waiting text is shown only if the emit line did not
     * throw.
     */
    private void onCoinFaceSelected(String coinFace) {
        tossFaceSelectionView.setVisibility(View.GONE);
        tossBothTeamView.setVisibility(View.VISIBLE);
        try {
            JSONObject data = new JSONObject();
            data.put("authToken", myDetails.getString("authToken"));
            data.put("coinFace", coinFace);
            gameSocket.emit("tossCoinFace", data);
            showProgress(true, getString(R.string.server_doing_toss));
        } catch (Exception e) {
            Log.e("TossError", "Error sending toss data...", e);
        }
    }

    /**
     * Payload: {"authToken":..., "choice":"batting"|"bowling"}. The same handler serves the host
     * and team B's captain; the server gets to decide which of them may choose. The choice is
     * hidden first, so only one is sent.
     */
    private void emitBatBallSelect(String select) {
        tossBatBallSelectionView.setVisibility(View.GONE);
        try {
            JSONObject data = new JSONObject();
            data.put("authToken", myDetails.getString("authToken"));
            data.put("choice", select);
            gameSocket.emit("selectBatBall", data);
            // The progress view stays up until beginGame moves to the match screen.
            showProgress(true, getString(R.string.server_starting_game));
        } catch (Exception e) {
            Log.e("TossError", "Error sending toss data...", e);
        }
    }

    /**
     * Each visible call starts a fresh animation in place of any running one; info is ignored when
     * hiding, so null is fine then.
     */
    private void showProgress(boolean isVisible, String info) {
        ImageView loadingCoinView = findViewById(R.id.tossLoadingCoin);
        if(isVisible) {
            TextView loadingTV = findViewById(R.id.tossLoadingText);
            loadingTV.setText(info);

            // Width goes from 0 to full size while height stays full, pivoting on the centre, so
            // the coin seems to spin about its vertical axis.
            ScaleAnimation scaleAnimation = new ScaleAnimation(
                    0.0f, 1.0f, 1.0f, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            // With REVERSE repeats, one grow-and-shrink cycle takes 600 + 600 = 1200 ms and loops
            // until clearAnimation.
            scaleAnimation.setDuration(600);
            scaleAnimation.setRepeatCount(Animation.INFINITE);
            scaleAnimation.setRepeatMode(Animation.REVERSE);
            loadingCoinView.startAnimation(scaleAnimation);

            progressView.setVisibility(View.VISIBLE);
        }
        else {
            loadingCoinView.clearAnimation();
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * Socket listeners run on the socket's thread, so tossResult and goBack post their view work
     * to the UI thread with runOnUiThread.
     */
    private void setSocketListeners() {
        // Listeners for the host or a captain going offline, the toss result,
        // the game start and the socket disconnecting
        gameSocket.on("hostOffline", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // goBack's guard means only the first of these offline or disconnect events takes
                // effect.
                goBack(getString(R.string.host_went_offline));
            }
        });

        gameSocket.on("captainOffline", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                goBack(getString(R.string.captain_went_offline));
            }
        });

        gameSocket.on("tossResult", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The payload is expected to hold team, coinFace and a winner object
                            // with username and fullName; a missing key throws and is logged.
                            JSONObject tossResJSON = (JSONObject) args[0];

                            // Any team other than "teamA" counts as team B, and any face other
                            // than "heads" counts as tails; for team "teamB" and face "tails", B
                            // gets the win border and tail, A the loss border and head.
                            if(tossResJSON.getString("team").equals("teamA")) {
                                // Team A won the toss
                                findViewById(R.id.tossTeamA).setBackgroundResource(R.drawable.border_toss_win);
                                findViewById(R.id.tossTeamB).setBackgroundResource(R.drawable.border_toss_loss);

                                if(tossResJSON.getString("coinFace").equals("heads")) {
                                    // Set the winner's coin face as heads
                                    ((ImageView) findViewById(R.id.tossTeamAFace)).setImageResource(R.drawable.coin_head);
                                    // Set the loser's coin face as tails
                                    ((ImageView) findViewById(R.id.tossTeamBFace)).setImageResource(R.drawable.coin_tail);
                                }
                                else {
                                    // Set the winner's coin face as tails
                                    ((ImageView) findViewById(R.id.tossTeamAFace)).setImageResource(R.drawable.coin_tail);
                                    // Set the loser's coin face as heads
                                    ((ImageView) findViewById(R.id.tossTeamBFace)).setImageResource(R.drawable.coin_head);
                                }
                            }
                            else {
                                // Team B won the toss
                                findViewById(R.id.tossTeamB).setBackgroundResource(R.drawable.border_toss_win);
                                findViewById(R.id.tossTeamA).setBackgroundResource(R.drawable.border_toss_loss);

                                if(tossResJSON.getString("coinFace").equals("heads")) {
                                    // Set the winner's coin face as heads
                                    ((ImageView) findViewById(R.id.tossTeamBFace)).setImageResource(R.drawable.coin_head);
                                    // Set the loser's coin face as tails
                                    ((ImageView) findViewById(R.id.tossTeamAFace)).setImageResource(R.drawable.coin_tail);
                                }
                                else {
                                    // Set the winner's coin face as tails
                                    ((ImageView) findViewById(R.id.tossTeamBFace)).setImageResource(R.drawable.coin_tail);
                                    // Set the loser's coin face as head
                                    ((ImageView) findViewById(R.id.tossTeamAFace)).setImageResource(R.drawable.coin_head);
                                }
                            }

                            // The face images stay hidden until a result arrives, then both show
                            // at once.
                            findViewById(R.id.tossTeamAFace).setVisibility(View.VISIBLE);
                            findViewById(R.id.tossTeamBFace).setVisibility(View.VISIBLE);

                            // Set the loading content to say that the winning captain is selecting bat or bowl
                            JSONObject winnerJSON = tossResJSON.getJSONObject("winner");

                            // If I'm the captain of the winning team then set the bat ball selection view to visible
                            if(myDetails.getBoolean("amICaptain")) {
                                // Only a captain whose username equals the winner's gets the
                                // choice view with the spinner hidden; the losing captain and
                                // watchers see the waiting text with the winner's fullName put
                                // into the string.
                                if(myDetails.getString("username").equals(winnerJSON.getString("username"))) {
                                    tossBatBallSelectionView.setVisibility(View.VISIBLE);
                                    showProgress(false, null);
                                }
                                else {
                                    showProgress(true, getString(R.string.toss_captain_selecting_bat_bowl, winnerJSON.getString("fullName")));
                                }
                            }
                            else {
                                showProgress(true, getString(R.string.toss_captain_selecting_bat_bowl, winnerJSON.getString("fullName")));
                            }
                        } catch (Exception e) {
                            Log.e("TossError", "Error in getting toss results", e);
                        }
                    }
                });
            }
        });

        // Listeners come off first so this screen reacts to no event of the next one; finishing
        // here makes isFinishing true, so onDestroy does not remove them again.
        gameSocket.on("beginGame", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Unsetting the socket listeners on moving to MatchActivity
                unsetSocketListeners();
                JSONObject beginGameData = (JSONObject) args[0];
                try {
                    // Creating the matchDetails JSON Object for sending to matchActivity
                    JSONObject matchDetails = new JSONObject();
                    // gameID comes from this screen's stored details; bowler, batsman and
                    // currentBattingTeam are copied from the server's payload.
                    matchDetails.put("gameID", myDetails.getString("gameID"));
                    matchDetails.put("bowler", beginGameData.getJSONObject("bowler"));
                    matchDetails.put("batsman", beginGameData.getJSONObject("batsman"));
                    matchDetails.put("currentBattingTeam", beginGameData.getString("currentBattingTeam"));

                    Intent moveToMatchIntent = new Intent(TossActivity.this, MatchActivity.class);
                    moveToMatchIntent.putExtra("username", myDetails.getString("username"));
                    moveToMatchIntent.putExtra("authToken", myDetails.getString("authToken"));
                    moveToMatchIntent.putExtra("fullName", myDetails.getString("fullName"));
                    // Passed as a string since an Intent extra cannot hold a JSONObject directly.
                    moveToMatchIntent.putExtra("matchDetails", matchDetails.toString());
                    startActivity(moveToMatchIntent);
                    // finish is posted to the UI thread because this listener runs on the socket's
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });

                } catch (Exception e) {
                    Log.d("TossError", "Error moving to match activity", e);
                }
            }
        });

        gameSocket.on("disconnect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // goBack removes this listener before disconnecting, so the socket closing from
                // goBack does not call back here.
                goBack(getString(R.string.error_socket_disconnect));
            }
        });
    }

    /**
     * A non-null text is shown as a short toast before the screen finishes.
     */
    private void goBack(final String text) {
        // Only leave the view once
        if(goneBackOnce) return;
        goneBackOnce = true;

        // Removing listeners before disconnecting keeps the disconnect listener from running
        // during this exit.
        unsetSocketListeners();
        if(gameSocket.connected()) gameSocket.disconnect();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(text != null) {
                        // The base context is used so the toast does not depend on the finishing
                        // activity.
                        Toast.makeText(getBaseContext(), text, Toast.LENGTH_SHORT).show();
                    }
                    finish();
                } catch (Exception e) {
                    Log.e("TossError", "Error exiting the view!", e);
                }
            }
        });
    }

    /**
     * off with only an event name removes every listener for that event on the socket, not only
     * this screen's.
     */
    private void unsetSocketListeners() {
        gameSocket.off("hostOffline");
        gameSocket.off("captainOffline");
        gameSocket.off("tossResult");
        gameSocket.off("beginGame");
        gameSocket.off("disconnect");
    }
}
