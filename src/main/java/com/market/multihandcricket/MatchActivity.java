/*
 * Runs one hand-cricket match screen over a Socket.IO connection that is shared with other
 * screens. onCreate reads the player and match state from the launching intent and decides whether
 * this player bats, bowls or watches. It then registers the socket listeners and starts a
 * heartbeat timer. Number taps are sent as handNumberSelection; each matchUpdate replaces
 * matchDetails and is compared with the previous batsman and bowler to log the ball and show
 * per-player results, sound and vibration. After fixed delays the screen switches between the
 * playing panel, the updates list and a progress panel. Server loss, offline notices or a
 * confirmed back press lead to goBack, while a gameOver update hands the final state to
 * MatchStatsActivity; both paths remove the socket listeners first.
 */
package com.market.multihandcricket;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Socket;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Socket callbacks arrive off the UI thread, so every view change made from them goes through
 * runOnUiThread or rootView.postDelayed, and the delayed steps are timed against each other in
 * milliseconds.
 */
public class MatchActivity extends AppCompatActivity {

    /**
     * Taken from the application object rather than created here, so the listeners this screen
     * adds must be taken off again by unsetSocketListeners.
     */
    private Socket gameSocket;
    /**
     * matchFinished turns true once an update carries gameOver and stops goBack from finishing the
     * screen; goneBackOnce lets only the first goBack finish it. soundState and vibrationState
     * come from shared preferences and default to on.
     */
    private boolean matchFinished, goneBackOnce, soundState, vibrationState;
    /**
     * myDetails holds username, fullName, authToken and gameID for payloads and username checks;
     * matchDetails is the latest match state, first parsed from the intent and then replaced by
     * each matchUpdate.
     */
    private JSONObject myDetails, matchDetails;
    /**
     * The three panels are switched only through showProgress and the hide/show helpers; rootView
     * serves as the handler for every delayed UI step.
     */
    private View progressView, matchPlayingView, rootView;
    /**
     * Gets one TextView per logged event; its parent must be a ScrollView, and that parent is what
     * is shown or hidden as the updates panel.
     */
    private LinearLayout matchUpdatesContainerView;
    /**
     * Created once here and released in onDestroy; makeSound starts them per event.
     */
    private MediaPlayer hitSixSound, wicketTakenSound;
    private Vibrator phoneVibrator;
    private Timer heartbeatTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match);

        // Colouring the status bar needs API 21, and the flags let the window draw its own status
        // bar background, here in black.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor( Color.BLACK );
        }

        rootView = this.findViewById(android.R.id.content).getRootView();
        matchFinished = false; goneBackOnce = false;

        // Listeners are registered before any intent parsing, so socket events are handled even if
        // the parsing below fails.
        gameSocket = ((SocketClass) getApplication()).getSocket();
        setSocketListeners();
        myDetails = new JSONObject(); matchDetails = new JSONObject();

        progressView = findViewById( R.id.matchProgressView );
        matchPlayingView = findViewById( R.id.matchPlayingView );
        matchUpdatesContainerView = findViewById( R.id.matchUpdatesContainer );
        hitSixSound = MediaPlayer.create( getBaseContext(), R.raw.six_hit );
        wicketTakenSound = MediaPlayer.create( getBaseContext(), R.raw.howazzat );
        phoneVibrator = (Vibrator) getSystemService ( Context.VIBRATOR_SERVICE );

        try {

            // Each button sends its face value, 1 to 6. These are wired before the extras are
            // read, so they stay active even if that parsing fails.
            findViewById( R.id.matchNumberOne ).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    sendSelectedNumber( 1 );
                }
            });

            findViewById( R.id.matchNumberTwo ).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    sendSelectedNumber( 2 );
                }
            });

            findViewById( R.id.matchNumberThree ).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    sendSelectedNumber( 3 );
                }
            });

            findViewById( R.id.matchNumberFour ).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    sendSelectedNumber( 4 );
                }
            });

            findViewById( R.id.matchNumberFive ).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    sendSelectedNumber( 5 );
                }
            });

            findViewById( R.id.matchNumberSix ).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    sendSelectedNumber( 6 );
                }
            });

            // Missing extras fall back to empty strings, so myDetails gets all four keys as long
            // as matchDetails parses and holds gameID.
            String username = "", fullName = "", authToken = "", gameID = "", matchDetailsString = "";

            if ( getIntent().hasExtra( "username" ) ) {
                username = getIntent().getStringExtra( "username" );
            }

            if ( getIntent().hasExtra( "fullName" ) ) {
                fullName = getIntent().getStringExtra( "fullName" );
            }

            if ( getIntent().hasExtra( "authToken" ) ) {
                authToken = getIntent().getStringExtra( "authToken" );
            }

            if ( getIntent().hasExtra( "matchDetails" ) ) {
                matchDetailsString = getIntent().getStringExtra( "matchDetails" );
            }

            // getStringExtra can still give null, which this guard replaces before parsing. Any
            // parse failure or missing key from here on jumps to the catch, which only logs and
            // skips the rest of the block, including the role and panel setup.
            if( matchDetailsString == null ) { matchDetailsString = ""; }
            matchDetails = new JSONObject( matchDetailsString );
            gameID = matchDetails.getString( "gameID" );

            myDetails.put( "username", username );
            myDetails.put( "fullName", fullName );
            myDetails.put( "authToken", authToken );
            myDetails.put( "gameID", gameID );

            // The starting batsman and bowler decide which panel this player sees first.
            JSONObject batsmanDetails = matchDetails.getJSONObject( "batsman" );
            JSONObject bowlerDetails = matchDetails.getJSONObject( "bowler" );
            setTeamPlayingBorder( matchDetails.getString( "currentBattingTeam" ) );
            // Passing null shows 0 runs and 0 wickets for both teams.
            updateBothTeamStatus( null, null );

            // Roles are matched by username: the batsman gets the hit prompt, the bowler gets the
            // bowl prompt, and anyone else sees only the updates list.
            if( batsmanDetails.getString( "username" ).equals( username ) ) {
                ((TextView) findViewById( R.id.matchSelectNumber )).setText( R.string.match_number_to_hit );
                matchPlayingView.setVisibility( View.VISIBLE );
            }
            else if( bowlerDetails.getString( "username" ).equals( username ) ) {
                ((TextView) findViewById( R.id.matchSelectNumber )).setText( R.string.match_number_to_bowl );
                matchPlayingView.setVisibility( View.VISIBLE );
            }
            else {
                ( (View) matchUpdatesContainerView.getParent() ).setVisibility( View.VISIBLE );
            }

        } catch ( Exception ex ) { Log.e( "MatchError", "Error getting userdata in match view...", ex ); }

        // pressedBack keeps repeated back presses from stacking dialogs. It is reset only when the
        // dialog is cancelled, and the negative button cancels, so after declining, the next back
        // press asks again.
        OnBackPressedCallback callback = new OnBackPressedCallback( true ) {
            boolean pressedBack = false;
            @Override
            public void handleOnBackPressed() {
                if ( pressedBack ) { return; }
                pressedBack = true;

                AlertDialog.Builder builder = new AlertDialog.Builder ( MatchActivity.this );
                builder.setMessage( R.string.go_back_to_main_statement );
                builder.setTitle( getString(R.string.go_back_to_main_title) );
                builder.setPositiveButton(R.string.go_back_positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Null means no toast; goBack still does nothing visible if the match has
                        // finished or goBack already ran.
                        goBack( null );
                    }
                });
                builder.setNegativeButton(R.string.go_back_negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pressedBack = false;
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
                // The colours are applied after show, once the dialog's buttons exist.
                dialog.getButton( AlertDialog.BUTTON_POSITIVE ).setTextColor( Color.RED );
                dialog.getButton( AlertDialog.BUTTON_NEGATIVE ).setTextColor( Color.GREEN );
            }
        };
        getOnBackPressedDispatcher().addCallback( this, callback );

        // If the shared socket is already down, the screen leaves at once with a server error
        // toast. The code below still runs, so the timer is started here and later cancelled by
        // onDestroy.
        if ( !gameSocket.connected() ) {
            Log.d( "MatchDebug", "Going back!" );
            goBack( getString( R.string.error_server_unknown ) );
        }

        // Both settings default to true when they were never saved.
        SharedPreferences sharedPrefs = getSharedPreferences ( getString(R.string.save_shared_pref_key), Context.MODE_PRIVATE );
        soundState = sharedPrefs.getBoolean( getString(R.string.save_sound_state_key), true );
        vibrationState = sharedPrefs.getBoolean( getString(R.string.save_vibration_state_key), true );

        // Sends a heartbeat right away and every 4000 ms after that, on the timer thread, until
        // onDestroy. If authToken is absent, getString throws and each tick only logs.
        heartbeatTimer = new Timer();
        heartbeatTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    JSONObject args = new JSONObject();
                    args.put("authToken", myDetails.getString("authToken"));
                    gameSocket.emit( "heartbeat", args );
                } catch (Exception ex) { Log.e("MatchError", "Error in sending heartbeat!", ex); }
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
        if ( !isFinishing() ) { unsetSocketListeners(); }
        // Stops further heartbeat emits from the timer thread; after this the two sound players
        // are released and must not be started again.
        heartbeatTimer.cancel();
        hitSixSound.release();
        wicketTakenSound.release();
    }

    /**
     * Any value other than teamA is treated as team B batting. The batting team's status view gets
     * the border and the other's background is cleared.
     */
    private void setTeamPlayingBorder( String battingTeam ) {
        if( battingTeam.equals( "teamA" ) ) {
            findViewById( R.id.matchTeamAStatus ).setBackgroundResource(R.drawable.border_match_team_status);
            findViewById( R.id.matchTeamBStatus ).setBackground( null );
        }
        else {
            findViewById( R.id.matchTeamBStatus ).setBackgroundResource(R.drawable.border_match_team_status);
            findViewById( R.id.matchTeamAStatus ).setBackground( null );
        }
    }

    /**
     * Builds the payload from the authToken and the current batsman and bowler objects, hides the
     * number buttons and the prompt, shows the chosen number, and then emits. If any of those keys
     * is missing, the throw comes before any view change, so nothing is hidden and nothing is
     * sent. The buttons stay hidden until removePlayingTexts restores them after the next
     * matchUpdate, so one ball gets one pick from this screen.
     */
    private void sendSelectedNumber( int handNumberSelected ) {

        try {

            JSONObject args = new JSONObject();
            args.put( "authToken", myDetails.getString( "authToken" ) );
            args.put( "bowler", matchDetails.getJSONObject( "bowler" ) );
            args.put( "batsman", matchDetails.getJSONObject( "batsman" ) );
            args.put( "numberSelected", handNumberSelected );

            findViewById( R.id.matchHandNumbers ).setVisibility( View.GONE );
            findViewById( R.id.matchSelectNumber ).setVisibility( View.GONE );

            TextView youSelectedNumberView = findViewById( R.id.matchYouSelectedNumber );
            youSelectedNumberView.setText( Html.fromHtml( getString( R.string.match_you_selected_num, handNumberSelected ) ) );
            youSelectedNumberView.setVisibility( View.VISIBLE );

            gameSocket.emit( "handNumberSelection", args );

        } catch ( Exception ex ) { Log.e( "MatchError", "Error sending selected number to server...", ex ); }

    }

    /**
     * With show true, the progress panel and its text replace the playing panel, the updates list
     * and the team scores. With show false, only the progress panel goes and the scores return,
     * leaving the caller to pick which of the other two panels to show. text is read only when
     * show is true, so null is fine otherwise.
     */
    private void showProgress( boolean show, String text ) {

        if ( show ) {
            progressView.setVisibility( View.VISIBLE );
            ((TextView) findViewById( R.id.matchLoadingText )).setText( text );
            matchPlayingView.setVisibility( View.GONE );
            ( (View) matchUpdatesContainerView.getParent() ).setVisibility( View.GONE );
            findViewById( R.id.matchBothTeamsStatus ).setVisibility( View.GONE );
        }

        else {
            progressView.setVisibility( View.GONE );
            findViewById( R.id.matchBothTeamsStatus ).setVisibility( View.VISIBLE );
        }

    }

    /**
     * Wraps fullName in a font colour tag when the player object has an isBot key, whatever its
     * value, ready for Html.fromHtml. For example, a player with isBot set gets the coloured name,
     * and a player without it gets the bare name. A missing fullName gives an empty string.
     */
    private String getPlayerFullName( JSONObject playerDetails ) {

        try {

            String colorStart = "", colorEnd = "";

            if( playerDetails.has( "isBot" ) ) {
                colorStart = "<font color=\"#008b8b\">"; colorEnd = "</font>";
            }

            return ( colorStart + playerDetails.getString( "fullName" ) + colorEnd );

        } catch ( Exception ex ) { Log.e( "MatchError", "Error creating player full name to display", ex ); return ""; }

    }

    /**
     * Null for either argument shows 0/0 for both teams. Otherwise each count stays 0 when its key
     * is absent from the passed object, but the value itself is read from matchDetails runs and
     * wickets, which are the same objects in the only non-null call. Team A's line is formatted
     * with team A's runs and the wickets stored under teamB, and team B's line the other way
     * round.
     */
    private void updateBothTeamStatus( JSONObject runs, JSONObject wickets ) {

        if( runs == null || wickets == null ) {
            ((TextView) findViewById( R.id.matchTeamAStatus )).setText(Html.fromHtml(getString(R.string.match_team_a_status, 0, 0)));
            ((TextView) findViewById( R.id.matchTeamBStatus )).setText(Html.fromHtml(getString(R.string.match_team_b_status, 0, 0)));
        }

        else {
            try {

                int teamARuns = 0, teamBRuns = 0, teamAWickets = 0, teamBWickets = 0;

                if( runs.has( "teamA" ) )
                    teamARuns = matchDetails.getJSONObject( "runs" ).getInt( "teamA" );

                if( runs.has( "teamB" ) )
                    teamBRuns = matchDetails.getJSONObject( "runs" ).getInt( "teamB" );

                if( wickets.has( "teamA" ) )
                    teamAWickets = matchDetails.getJSONObject( "wickets" ).getInt( "teamA" );

                if( wickets.has( "teamB" ) )
                    teamBWickets = matchDetails.getJSONObject( "wickets" ).getInt( "teamB" );

                ((TextView) findViewById(R.id.matchTeamAStatus)).setText(Html.fromHtml(getString(R.string.match_team_a_status, teamARuns, teamBWickets)));
                ((TextView) findViewById(R.id.matchTeamBStatus)).setText(Html.fromHtml(getString(R.string.match_team_b_status, teamBRuns, teamAWickets)));

            } catch ( Exception ex ) { Log.e( "MatchError", "Error updating team statuses to display", ex ); }
        }

    }

    /**
     * All five handlers are removed together by unsetSocketListeners. They run on the socket's
     * thread, so UI work is handed to runOnUiThread, and goBack does that itself.
     */
    private void setSocketListeners() {

        // Host or captain going offline, and a socket disconnect, each end the screen through
        // goBack with their own toast.
        gameSocket.on( "hostOffline", new Emitter.Listener() {
            @Override
            public void call( Object... args ) { goBack( getString( R.string.host_went_offline ) ); }
        });

        gameSocket.on( "captainOffline", new Emitter.Listener() {
            @Override
            public void call( Object... args ) { goBack( getString( R.string.captain_went_offline ) ); }
        });

        gameSocket.on( "matchUpdate", new Emitter.Listener() {
            @Override
            public void call( Object... args ) {

                try {

                    // The previous batsman and bowler are read before matchDetails is replaced,
                    // because this ball is reported against who played it, while the new objects
                    // say who plays next.
                    JSONObject oldBowlerDetails = matchDetails.getJSONObject("bowler");
                    JSONObject oldBatsmanDetails = matchDetails.getJSONObject("batsman");
                    matchDetails = (JSONObject) args[0];

                    // gameOver only needs to be present; from then on matchFinished stays true and
                    // goBack no longer finishes the screen.
                    if( matchDetails.has( "gameOver" ) ) { matchFinished = true; }

                    JSONObject newBowlerDetails = matchDetails.getJSONObject("bowler");
                    JSONObject newBatsmanDetails = matchDetails.getJSONObject("batsman");

                    String oldBatsmanUsername = oldBatsmanDetails.getString("username");
                    String oldBowlerUsername = oldBowlerDetails.getString("username");
                    String newBatsmanUsername = newBatsmanDetails.getString("username");
                    String newBowlerUsername = newBowlerDetails.getString("username");

                    String oldBatsmanFullNameHtml = getPlayerFullName(oldBatsmanDetails);
                    String oldBowlerFullNameHtml = getPlayerFullName(oldBowlerDetails);
                    String newBatsmanFullNameHtml = getPlayerFullName(newBatsmanDetails);
                    String newBowlerFullNameHtml = getPlayerFullName(newBowlerDetails);

                    String myUsername = myDetails.getString("username");
                    // The presence of inningChange suppresses the new-batsman and bowler-change
                    // notices and adds the longer inning transition below.
                    boolean inningChange = matchDetails.has("inningChange");

                    // Values read here on the socket thread are captured for the UI runnable, but
                    // matchDetails itself is read again when the runnable runs.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            try {

                                updateBothTeamStatus( matchDetails.getJSONObject("runs"), matchDetails.getJSONObject("wickets") );

                                // These are the two numbers played on this ball; everyone gets
                                // them in the log line, and the two involved players also see the
                                // opponent's pick.
                                int bowlerNum = matchDetails.getInt("bowlerNum");
                                int batsmanNum = matchDetails.getInt("batsmanNum");
                                // set when this player is out or finished the over and only watches the updates next
                                boolean showMatchUpdatesNext = false;
                                String nextScreenActive = "none"; // "none", "bowling" or "batting"

                                addToMatchUpdatesContainer( getString( R.string.match_number_selections, oldBatsmanFullNameHtml, batsmanNum, oldBowlerFullNameHtml, bowlerNum ) );

                                // Only the old batsman and the old bowler get the opponent's
                                // number; watchers see the log line only.
                                if (oldBatsmanUsername.equals(myUsername)) {
                                    TextView opponentSelectedNumberView = findViewById(R.id.matchOpponentSelectedNumber);
                                    opponentSelectedNumberView.setText(Html.fromHtml(getString(R.string.match_bowler_selected, oldBowlerFullNameHtml, bowlerNum)));
                                    opponentSelectedNumberView.setVisibility(View.VISIBLE);
                                }

                                else if (oldBowlerUsername.equals(myUsername)) {
                                    TextView opponentSelectedNumberView = findViewById(R.id.matchOpponentSelectedNumber);
                                    opponentSelectedNumberView.setText(Html.fromHtml(getString(R.string.match_batsman_selected, oldBatsmanFullNameHtml, batsmanNum)));
                                    opponentSelectedNumberView.setVisibility(View.VISIBLE);
                                }

                                // Out: the dismissed batsman sees the out notice, gets a vibration
                                // and moves to the updates list. The bowler sees the wicket notice
                                // with a sound and, unless the inning or match ended, the next
                                // batsman's name. Whoever is the new batsman is queued for the
                                // batting panel.
                                if (matchDetails.has("batsmanOut")) {

                                    addToMatchUpdatesContainer( getString( R.string.match_batsman_out, oldBowlerFullNameHtml, oldBatsmanFullNameHtml ) );

                                    if ( !matchFinished && !inningChange ) {
                                        addToMatchUpdatesContainer( getString( R.string.match_new_batsman, newBatsmanFullNameHtml ) );
                                    }

                                    if (oldBatsmanUsername.equals(myUsername)) {
                                        findViewById(R.id.matchYouOut).setVisibility(View.VISIBLE);
                                        vibratePhone("wicketTaken"); showMatchUpdatesNext = true;
                                    }

                                    else if (oldBowlerUsername.equals(myUsername)) {

                                        findViewById(R.id.matchYouTookWicket).setVisibility(View.VISIBLE);
                                        makeSound("wicketTaken");

                                        if ( !matchFinished && !inningChange ) {
                                            findViewById(R.id.matchBatsmanChange).setVisibility(View.VISIBLE);
                                            ((TextView) findViewById(R.id.matchBatsmanChange)).setText(Html.fromHtml(getString(R.string.match_new_batsman, newBatsmanFullNameHtml)));
                                        }
                                    }

                                    if (newBatsmanUsername.equals(myUsername)) {
                                        nextScreenActive = "batting";
                                    }

                                }

                                else {
                                    // Not out: a 6 from the batsman vibrates the bowler's phone
                                    // and plays the six sound for the batsman; nobody else gets
                                    // either.
                                    if( oldBowlerUsername.equals(myUsername) && batsmanNum == 6 )
                                        vibratePhone("hitSix");
                                    else if( oldBatsmanUsername.equals(myUsername) && batsmanNum == 6 )
                                        makeSound("hitSix");
                                }

                                // Over finished: the bowler who just finished moves to the updates
                                // list and the new bowler is queued for bowling. The batsman is
                                // told of the bowler change unless the inning or match ended.
                                // Being set later, bowling here overrides a batting role set
                                // above.
                                if (matchDetails.has("overFinished")) {

                                    if ( !matchFinished && !inningChange ) {
                                        addToMatchUpdatesContainer( getString( R.string.match_bowler_over_finished, newBowlerFullNameHtml, oldBowlerFullNameHtml ) );
                                    }

                                    if (oldBowlerUsername.equals(myUsername)) {
                                        findViewById(R.id.matchYourOverFinished).setVisibility(View.VISIBLE);
                                        showMatchUpdatesNext = true;
                                    }

                                    if (newBowlerUsername.equals(myUsername)) {
                                        nextScreenActive = "bowling";
                                    }

                                    if (oldBatsmanUsername.equals(myUsername) && !matchFinished && !inningChange) {
                                        findViewById(R.id.matchBowlerChange).setVisibility(View.VISIBLE);
                                        ((TextView) findViewById(R.id.matchBowlerChange)).setText(Html.fromHtml(getString(R.string.match_bowler_over_finished, newBowlerFullNameHtml, oldBowlerFullNameHtml)));
                                    }

                                }

                                // Delay before this ball's notices clear and the next panel
                                // appears: 1500 ms normally, or 3500 ms at an inning change so the
                                // transition below can run first.
                                int loadTimeToShowNext = 1500;

                                // At 1200 ms the progress panel shows the next-inning text, the
                                // updates list is cleared and the border moves to the new batting
                                // team. At 2900 ms progress hides and the updates list shows. At
                                // 3500 ms the new batsman or bowler switches to the playing panel
                                // below, while everyone else stays on the list. Roles set earlier
                                // are overwritten here from the new batsman and bowler.
                                if ( inningChange ) {

                                    loadTimeToShowNext = 3500;
                                    String currentTeamBatting = matchDetails.getString("currentBattingTeam");

                                    if (newBatsmanUsername.equals(myUsername)) {
                                        nextScreenActive = "batting";
                                    }
                                    else if (newBowlerUsername.equals(myUsername)) {
                                        nextScreenActive = "bowling";
                                    }

                                    rootView.postDelayed(new Runnable() {
                                        public void run() {
                                            showProgress( true, getString( R.string.match_loading_next_inning ) );

                                            if( matchUpdatesContainerView.getChildCount() > 0 )
                                                matchUpdatesContainerView.removeAllViews();

                                            setTeamPlayingBorder( currentTeamBatting );
                                            rootView.postDelayed(new Runnable() {
                                                public void run() {
                                                    showProgress(false, null);
                                                    ( (View) matchUpdatesContainerView.getParent() ).setVisibility( View.VISIBLE );
                                                }
                                            }, 1700);
                                        }
                                    }, 1200);
                                }

                                // Clears this ball's notices and restores the number buttons after
                                // the delay, whichever panel this player sees next.
                                removePlayingTexts( loadTimeToShowNext );
                                // Order of choice: a player who is out or has finished an over
                                // watches the updates list, unless the inning or match ended; a
                                // finished match goes to stats; otherwise a player with a new role
                                // gets the playing panel. A player matching none of these keeps
                                // the current panel.
                                if( showMatchUpdatesNext && !inningChange && !matchFinished ) {
                                    hideMatchPlayingShowMatchUpdates( loadTimeToShowNext );
                                }

                                else if( matchFinished ) {
                                    // Listeners come off before disconnecting, so a disconnect
                                    // event from this call finds no handler; goBack would not
                                    // finish the screen anyway, since matchFinished is set.
                                    unsetSocketListeners();
                                    gameSocket.disconnect();

                                    try {

                                        // The stats screen receives the player's username,
                                        // authToken and fullName, plus the final match state as
                                        // JSON text.
                                        Intent matchStatsIntent = new Intent( MatchActivity.this, MatchStatsActivity.class );

                                        matchStatsIntent.putExtra( "username", myDetails.getString("username") );
                                        matchStatsIntent.putExtra( "authToken", myDetails.getString("authToken") );
                                        matchStatsIntent.putExtra( "fullName", myDetails.getString("fullName") );
                                        matchStatsIntent.putExtra( "matchDetails", matchDetails.toString() );

                                        // The stats progress text shows at loadTimeToShowNext ms;
                                        // at 3000 ms the stats screen starts and this one
                                        // finishes.
                                        rootView.postDelayed(new Runnable() {
                                            public void run() { showProgress( true, getString( R.string.match_loading_stats ) ); }
                                        }, loadTimeToShowNext );

                                        rootView.postDelayed(new Runnable() {
                                            public void run() {
                                                startActivity( matchStatsIntent );
                                                finish();
                                            }
                                        }, 3000 );

                                    } catch ( Exception ex ) {
                                        Log.d( "MatchError", "Error moving to match stats activity", ex );
                                    }
                                }

                                else if( !nextScreenActive.equals( "none" ) ) {
                                    hideMatchUpdatesShowPlaying( nextScreenActive, loadTimeToShowNext );
                                }

                            } catch (Exception ex) { Log.e("MatchError", "Error updating game details...", ex); }

                        }
                    });

                } catch (Exception ex) { Log.e("MatchError", "Error updating game details...", ex); }

            }
        });

        // Shows a short toast naming the player who was replaced by a bot; a payload without
        // fullName only logs.
        gameSocket.on( "playerToBot", new Emitter.Listener() {
            @Override
            public void call( Object... args ) {

                try {

                    JSONObject playerData = (JSONObject) args[0];
                    String playerName = playerData.getString( "fullName" );

                    runOnUiThread( new Runnable() {
                        public void run() {
                            Toast.makeText( getBaseContext(), getString( R.string.player_replaced_by_bot, playerName ), Toast.LENGTH_SHORT ).show();
                        }
                    });

                } catch ( Exception ex ) { Log.e( "MatchError", "Error in listener:playerToBot", ex ); }

            }
        });

        gameSocket.on( "disconnect", new Emitter.Listener() {
            @Override
            public void call( Object... args ) { goBack( getString( R.string.error_socket_disconnect ) ); }
        });

    }

    /**
     * Always removes the listeners and disconnects if still connected, even after the match has
     * finished. Only the first call before the match ends finishes the screen, so several offline
     * or disconnect events, or a back confirm racing them, give at most one toast. It is called
     * from socket threads too, which is why the UI part goes through runOnUiThread. A null message
     * finishes without a toast.
     */
    private void goBack( String toastMessage ) {

        unsetSocketListeners();
        if ( gameSocket.connected() ) { gameSocket.disconnect(); }

        if ( !matchFinished && !goneBackOnce ) {
            goneBackOnce = true;

            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    try {

                        if ( toastMessage != null ) {
                            Toast.makeText( getBaseContext(), toastMessage, Toast.LENGTH_SHORT ).show();
                        }

                        finish();

                    } catch (Exception ex) { Log.e("MatchError", "Error exiting the view!", ex); }
                }
            });
        }

    }

    /**
     * After timeTaken ms, hides progress and the playing panel and shows the updates list; used
     * for a player who was just out or has finished an over.
     */
    private void hideMatchPlayingShowMatchUpdates( int timeTaken ) {
        rootView.postDelayed(new Runnable() {
            public void run() {
                showProgress(false, null);
                matchPlayingView.setVisibility(View.GONE);
                ( (View) matchUpdatesContainerView.getParent() ).setVisibility( View.VISIBLE );
            }
        }, timeTaken );
    }

    /**
     * The prompt text changes at once, and any value other than batting gives the bowl prompt. The
     * switch from the updates list to the playing panel waits timeTaken ms, the same delay
     * removePlayingTexts uses, so the buttons reappear together with the panel.
     */
    private void hideMatchUpdatesShowPlaying( String nextScreenActive, int timeTaken ) {

        try {

            TextView selectNumberText = findViewById( R.id.matchSelectNumber );
            if ( nextScreenActive.equals( "batting" ) ) {
                selectNumberText.setText( R.string.match_number_to_hit );
            }

            else {
                selectNumberText.setText( R.string.match_number_to_bowl );
            }

            rootView.postDelayed(new Runnable() {
                public void run() {
                    showProgress(false, null);
                    ( (View) matchUpdatesContainerView.getParent() ).setVisibility( View.GONE );
                    matchPlayingView.setVisibility(View.VISIBLE);
                }
            }, timeTaken );

        } catch ( Exception ex ) { Log.e( "MatchError", "Error trying to remove playing text views...", ex ); }

    }

    /**
     * Posted with the same delay as the panel switches, so the last ball's notices stay readable
     * until then.
     */
    private void removePlayingTexts( int timeTaken ) {

        try {

            rootView.postDelayed(new Runnable() {
                public void run() {
                    findViewById(R.id.matchYouSelectedNumber).setVisibility(View.GONE);
                    findViewById(R.id.matchOpponentSelectedNumber).setVisibility(View.GONE);
                    findViewById(R.id.matchYouOut).setVisibility(View.GONE);
                    findViewById(R.id.matchYouTookWicket).setVisibility(View.GONE);
                    findViewById(R.id.matchYourOverFinished).setVisibility(View.GONE);
                    findViewById(R.id.matchBatsmanChange).setVisibility(View.GONE );
                    findViewById(R.id.matchBowlerChange).setVisibility(View.GONE);
                    findViewById(R.id.matchHandNumbers).setVisibility(View.VISIBLE);
                    findViewById(R.id.matchSelectNumber).setVisibility(View.VISIBLE);
                }
            }, timeTaken );

        } catch ( Exception ex ) { Log.e( "MatchError", "Error trying to remove playing text views...", ex ); }

    }

    /**
     * Adds one bordered, centred TextView per event and renders its text as HTML, so coloured bot
     * names show. The container's parent is cast to ScrollView, so the layout must keep the
     * container directly inside one.
     */
    private void addToMatchUpdatesContainer( String changedText ) {

        TextView matchUpdateText = new TextView( getBaseContext() );
        matchUpdateText.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
        matchUpdateText.setText( Html.fromHtml( changedText ) );
        matchUpdateText.setTextSize( TypedValue.COMPLEX_UNIT_PX, getResources().getDimension( R.dimen.team_view_player_name_font_size ) );
        matchUpdateText.setTextAlignment( View.TEXT_ALIGNMENT_CENTER );
        int listPadding = getResources().getDimensionPixelSize( R.dimen.match_update_list_padding );
        matchUpdateText.setPadding( listPadding, listPadding, listPadding, listPadding );
        matchUpdateText.setBackgroundResource( R.drawable.border_match_update );
        matchUpdatesContainerView.addView( matchUpdateText );
        final ScrollView matchUpdateParentScrollView = (ScrollView) matchUpdatesContainerView.getParent();

        // Posted so the scroll runs after the new child is laid out; scrolling by a full viewport
        // height moves the view towards the newest entry at the bottom.
        matchUpdateParentScrollView.post(new Runnable() {
            @Override
            public void run() { matchUpdateParentScrollView.smoothScrollBy(0, matchUpdateParentScrollView.getHeight()); }
        });

    }

    /**
     * Plays only when sound is on; types other than the two named do nothing.
     */
    private void makeSound( String type ) {

        if ( soundState ) {
            if( type.equals( "hitSix" ) ) {
                hitSixSound.start();
            }
            else if( type.equals( "wicketTaken" ) ) {
                wicketTakenSound.start();
            }
        }

    }

    /**
     * Both known types give the same 500 ms vibration; nothing happens when vibration is off or
     * for any other type.
     */
    private void vibratePhone( String type ) {

        if( vibrationState ) {
            if ( type.equals("hitSix") ) {
                createVibration();
            } else if (type.equals("wicketTaken")) {
                createVibration();
            }
        }

    }

    /**
     * API 26 and above use a one-shot VibrationEffect at default amplitude; older versions use the
     * plain millisecond overload.
     */
    private void createVibration() {

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            phoneVibrator.vibrate( VibrationEffect.createOneShot( 500, VibrationEffect.DEFAULT_AMPLITUDE ) );
        } else {
            phoneVibrator.vibrate( 500 );
        }

    }

    /**
     * off with only an event name drops every listener for that event on the shared socket,
     * including any that another screen registered under the same name.
     */
    private void unsetSocketListeners() {
        gameSocket.off( "hostOffline" );
        gameSocket.off( "captainOffline" );
        gameSocket.off( "matchUpdate" );
        gameSocket.off( "playerToBot" );
        gameSocket.off( "disconnect" );
    }

}
