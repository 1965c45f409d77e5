/*
 * Runs the multiplayer game lobby over a Socket.IO connection shared through the application
 * object. onCreate parses the game JSON from the intent, shows one row per player, stores the
 * user's own details in myDetails, registers the socket listeners and starts a heartbeat. Server
 * acks and events then move the lobby through its stages: players join and leave, the host
 * confirms players, the host picks a captain, the remaining players are placed into team A or B,
 * and the host's team confirmation opens TeamViewActivity with the final game JSON. gameDetails is
 * the shared state: socket callbacks replace or edit it off the UI thread, and they hand UI work
 * to runOnUiThread. Player views are found by their username tag, and errors or disconnects end in
 * goBack, which acts at most once.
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
import com.github.nkzawa.socketio.client.Ack;
import com.github.nkzawa.socketio.client.Socket;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameLobbyActivity extends AppCompatActivity {
    /**
     * The socket belongs to the application and outlives this screen, so every listener added in
     * setSocketListeners must be removed before another screen relies on the same events.
     */
    private Socket gameSocket;
    /**
     * Holds username, fullName, authToken, gameID and amIHost, all filled in onCreate only after
     * the game JSON parses; every emit reads authToken from here.
     */
    private JSONObject myDetails;
    /**
     * The game as the server describes it: host, gameID and a players array, later also captains
     * and the teamA/teamB arrays. The confirmPlayers ack, hostConfirmedPlayers and
     * hostConfirmedTeams replace it wholesale, while the other listeners edit it in place.
     */
    private JSONObject gameDetails;
    private View progressView;
    private View gameLobbyContentView;
    private TextView loadingTextView;
    /**
     * Holds one row per player not yet placed in a team, each tagged with the username. Rows are
     * removed as players move into a team column, and an empty container means every player has
     * been placed.
     */
    private LinearLayout playersInLobbyView;
    /**
     * Set by the first goBack call so that later error or disconnect events can't finish the
     * screen or disconnect the socket a second time.
     */
    private boolean goneBackOnce;
    private Timer heartbeatTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_lobby);

        // setStatusBarColor only exists from Lollipop on, so older devices keep the default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }

        goneBackOnce=false;

        // Listeners go on before gameDetails is parsed below. A playerJoined or playerLeft
        // arriving that early finds an empty object, and its getJSONArray call throws and is only
        // logged.
        gameSocket=((SocketClass)getApplication()).getSocket();
        setSocketListeners();

        // Both start empty, not null, so a failed parse below leaves lookups that throw
        // JSONException inside the existing catch blocks and never a NullPointerException.
        myDetails =new JSONObject();
        gameDetails=new JSONObject();

        progressView=findViewById(R.id.gameLobbyLoading);
        gameLobbyContentView=findViewById(R.id.gameLobbyContent);
        playersInLobbyView=findViewById(R.id.playersInLobby);
        loadingTextView=findViewById(R.id.gameLobbyLoadingText);

        try{
            // A missing extra becomes an empty string, so parsing or a later lookup fails and the
            // catch at the end of this block logs it.
            final String myUserName =getIntent().hasExtra("username")? getIntent().getStringExtra("username"):"";
            final String myFullName=getIntent().hasExtra("fullName")? getIntent().getStringExtra("fullName"):"";
            final String authToken=getIntent().hasExtra("authToken")? getIntent().getStringExtra("authToken"):"";
            String inGameDetails=getIntent().hasExtra("gameDetails")? getIntent().getStringExtra("gameDetails"):"";
            // getStringExtra can still return null when the key exists with a null value, and
            // JSONObject would reject null.
            if(inGameDetails ==null)
                inGameDetails="";

            // new JSONObject("") throws, which skips everything up to the catch: no rows, no
            // myDetails keys and no button handlers are set.
            gameDetails=new JSONObject(inGameDetails);
            final String gameID=gameDetails.getString("gameID");
            boolean amIHost=false;

            // Hosts are matched by username. The host sees the player-number warning from the
            // start, because the confirm-players button stays disabled until a join or leave event
            // re-counts the rows.
            if(gameDetails.getString("host").equals(myUserName)){
                findViewById(R.id.gameLobbyPlayerNumberWarning).setVisibility(View.VISIBLE);
                amIHost=true;
            }

            JSONArray players=gameDetails.getJSONArray("players");

            LinearLayout nextPlayer;
            for(int i=0;i<players.length();i++){
                nextPlayer=getPlayerView((JSONObject) players.get(i));
                playersInLobbyView.addView(nextPlayer);
            }

            // Filled only once the parse and the row building above have succeeded, so a failure
            // leaves myDetails without authToken and every later emit payload without it.
            myDetails.put("username", myUserName);
            myDetails.put("fullName", myFullName);
            myDetails.put("authToken", authToken);
            myDetails.put("gameID", gameID);
            myDetails.put("amIHost", amIHost);

            ((TextView)findViewById(R.id.gameLobbyID)).setText(gameID);
            // Shares the plain game ID through the system chooser so other players can join with
            // it.
            findViewById(R.id.shareGameIDButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent shareIntent=new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.game_lobby_share_id));
                    shareIntent.putExtra(Intent.EXTRA_TEXT,gameID);

                    startActivity(Intent.createChooser(shareIntent,getString(R.string.game_lobby_share_id_via)));
                }
            });

            // Host-only controls. The confirm-teams button is wired here, but addPlayerToTeam
            // makes it visible only once every player has left the lobby list.
            if(myDetails.getBoolean("amIHost")){
                Button confirmTeamsButton=findViewById(R.id.gameLobbyConfirmTeams);
                confirmTeamsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showProgress(getString(R.string.game_lobby_please_wait));
                        confirmTeams();
                    }
                });

                // Starts disabled; the playerJoined and playerLeft handlers enable it based on how
                // many rows the lobby holds. It is final so the click handler can hide it, which
                // stops a second confirmPlayers emit.
                final Button confirmPlayersButton=findViewById(R.id.gameLobbyConfirmPlayers);
                confirmPlayersButton.setVisibility(View.VISIBLE);
                confirmPlayersButton.setEnabled(false);
                confirmPlayersButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmPlayersButton.setVisibility(View.GONE);
                        showProgress(getString(R.string.game_lobby_please_wait));
                        confirmPlayers();
                    }
                });
            }

        }
        catch(Exception jsone){
            Log.e("GameLobbyError","Error getting userdata in game lobby...",jsone);
        }

        // The first back press asks for confirmation. pressedBack stops further presses from
        // stacking dialogs, and onCancel clears it again because the negative button cancels the
        // dialog.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            boolean pressedBack=false;
            @Override
            public void handleOnBackPressed() {
                if(pressedBack)
                    return;

                pressedBack=true;
                AlertDialog.Builder goBackAlert=new AlertDialog.Builder(GameLobbyActivity.this);
                goBackAlert.setMessage(R.string.go_back_to_main_statement);
                goBackAlert.setTitle(GameLobbyActivity.this.getString(R.string.go_back_to_main_title));
                goBackAlert.setPositiveButton(R.string.go_back_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // goBack(null) leaves without a toast. It also drops the listeners and
                        // disconnects the socket.
                        goBack(null);
                    }
                });
                goBackAlert.setNegativeButton(R.string.go_back_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                goBackAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pressedBack=false;
                    }
                });
                AlertDialog goBackAlertDialog = goBackAlert.create();
                goBackAlertDialog.show();
                // getButton returns the dialog's buttons only after show() has built them, so the
                // colours are set after showing.
                goBackAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
                goBackAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GREEN);
            }
        });

        // A socket that is already down means no lobby events can arrive. goBack then posts
        // finish, yet the rest of onCreate, including the heartbeat timer, still runs first.
        if(!gameSocket.connected()){
            Log.d("GameLobbyDebug","Going back !");
            goBack(getString(R.string.error_server_unknown));
        }

        // A heartbeat carrying the auth token is sent at once and then every 4000 ms on the
        // Timer's own thread, until onDestroy cancels it. If myDetails has no authToken, each tick
        // throws and is only logged.
        heartbeatTimer = new Timer();
        heartbeatTimer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            JSONObject heartbeatObj = new JSONObject();
                            heartbeatObj.put("authToken", myDetails.getString("authToken"));
                            gameSocket.emit("heartbeat", heartbeatObj);
                        }
                        catch(Exception e){
                            Log.e("GameLobbyError", "Error in sending heartbeat!", e);
                        }
                    }
                }
                , 0, 4000L);
    }

    /**
     * Every way out that finishes this screen has already taken its listeners off the shared
     * socket, whose events may by now be the next screen's. Destroyed without finishing (a turned
     * screen is made anew), it takes its own off here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(!isFinishing())
            unsetSocketListeners();
        // Cancelling stops the timer thread. Without it, heartbeats would keep going out on the
        // shared socket after this screen is gone.
        heartbeatTimer.cancel();
    }

    /**
     * Host only: asks the server to lock the teams. Success needs no handling here, because the
     * move to the team view comes through the hostConfirmedTeams event. The "please wait" overlay
     * shown by the click stays up until then.
     */
    private void confirmTeams(){
        try{
            JSONObject confirmTeamsJSON=new JSONObject();
            confirmTeamsJSON.put("authToken",myDetails.getString("authToken"));

            gameSocket.emit("confirmTeams", confirmTeamsJSON, new Ack() {
                @Override
                public void call(Object... args) {
                    try{
                        // The ack's first argument is the server's JSON reply. An error code maps
                        // to a message, for example "network" to error_server_network, and
                        // anything unknown to error_server_unknown, after which the lobby is left.
                        JSONObject response=(JSONObject)args[0];
                        if(!response.getBoolean("success")){
                            String responseError=response.getString("error");
                            String toastMessage;
                            if(responseError.equals("network"))
                                toastMessage=getString(R.string.error_server_network);
                            else if(responseError.equals("incompleteData"))
                                toastMessage=getString(R.string.error_wrong_data_sent);
                            else
                                toastMessage=getString(R.string.error_server_unknown);

                            goBack(toastMessage);
                        }
                    }
                    catch (Exception e){
                        Log.e("GameLobbyError", "Error getting CONFIRM_TEAMS response...", e);
                    }
                }
            });
        }
        catch(Exception e){
            Log.e("GameLobbyError","Error trying to confirm teams!",e);
        }
    }

    /**
     * A non-null message shows the overlay and fades the content to 10% opacity; null hides the
     * overlay and restores full opacity. It touches views, so callers must be on the UI thread.
     */
    private void showProgress(String message){

        if(message!=null){
            progressView.setVisibility(View.VISIBLE);
            gameLobbyContentView.setAlpha(0.1f);
            loadingTextView.setText(message);
        }
        else{
            progressView.setVisibility(View.GONE);
            gameLobbyContentView.setAlpha(1f);
        }
    }

    /**
     * Called from the confirmPlayers ack or the hostConfirmedPlayers event, both off the UI
     * thread, so the work is posted. It rebuilds the lobby rows from the freshly replaced
     * gameDetails. Non-hosts wait behind an overlay while the host gets a captain-picking tap on
     * every row except their own.
     */
    private void onConfirmPlayers(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    final boolean amIHost=myDetails.getBoolean("amIHost");
                    if(!amIHost)
                        showProgress(getString(R.string.host_choosing_captain));
                    else
                        showProgress(null);

                    JSONArray playersInGame=gameDetails.getJSONArray("players");
                    final String currentHost=gameDetails.getString("host");
                    // Clears the old rows first, since gameDetails may now list a different set of
                    // players than the ones shown.
                    playersInLobbyView.removeAllViews();

                    LinearLayout nextPlayer;
                    String playerName;
                    for(int i=0;i<playersInGame.length();i++){
                        // Declared final inside the loop so each row's click handler sends its own
                        // player object.
                        final JSONObject player=(JSONObject)playersInGame.get(i);
                        playerName=player.getString("username");

                        nextPlayer=getPlayerView(player);
                        // getPlayerView returns null when a player entry lacks fields, and such a
                        // player simply gets no row.
                        if (nextPlayer == null)
                            continue;

                        // The host's own row gets no listener, so the host can never pick
                        // themselves as captain.
                        if(!playerName.equals(currentHost)){
                            if(amIHost){
                                nextPlayer.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try{
                                            JSONObject selectCaptainJSON=new JSONObject();
                                            selectCaptainJSON.put("authToken",myDetails.getString("authToken"));
                                            selectCaptainJSON.put("player",player);

                                            // Sent without an ack; the outcome comes back as the
                                            // selectCaptainResponse event, whose handler clears
                                            // this overlay.
                                            gameSocket.emit("selectCaptain",selectCaptainJSON);

                                            findViewById(R.id.gameLobbySelectCaptain).setVisibility(View.GONE);
                                            showProgress(getString(R.string.game_lobby_please_wait));
                                        }
                                        catch(Exception e){
                                            Log.e("GameLobbyError","Error in Emitter:selectCaptain",e);
                                        }

                                    }
                                });
                            }
                        }
                        playersInLobbyView.addView(nextPlayer);
                    }
                    // Swaps the host's confirm-players button for the select-captain prompt.
                    if(amIHost){
                        Toast.makeText(getBaseContext(),R.string.game_lobby_select_captain_toast,Toast.LENGTH_SHORT).show();
                        findViewById(R.id.gameLobbyConfirmPlayers).setVisibility(View.GONE);
                        findViewById(R.id.gameLobbySelectCaptain).setVisibility(View.VISIBLE);
                    }
                }
                catch(Exception e){
                    Log.e("GameLobbyError","Error in listener:confirmPlayers",e);
                }
            }
        });
    }

    /**
     * Host only. The server replies through the ack with either the updated game or an error code.
     */
    private void confirmPlayers(){
        //Confirms the players; on success, captain selection is enabled
        JSONObject confirmPlayersObj=new JSONObject();
        try{
            confirmPlayersObj.put("authToken",myDetails.getString("authToken"));
        }
        catch(Exception e){
            // If the token can't be read, only the log is written, and the emit below still goes
            // out with an object that has no authToken.
            Log.e("GameLobbyError","Error making data to send for player confirmation !",e);
        }

        gameSocket.emit("confirmPlayers", confirmPlayersObj, new Ack() {
            @Override
            public void call(Object... args) {
                try{
                    JSONObject respObject=(JSONObject)args[0];
                    final boolean success=respObject.getBoolean("success");
                    if(success){
                        // Replaced here on the socket thread before onConfirmPlayers posts its UI
                        // work, which then reads this new copy.
                        gameDetails =respObject.getJSONObject("gameDetails");
                        onConfirmPlayers();
                    }
                    else{
                        String errorMessage=respObject.getString("error");
                        String toastMessage;
                        // For example, an error of "playersUnderflow" shows error_less_players and
                        // then leaves the lobby through goBack.
                        switch (errorMessage){
                            case "playersUnderflow":
                                toastMessage=getString(R.string.error_less_players);
                                break;
                            case "incompleteData":
                                toastMessage=getString(R.string.error_wrong_data_sent);
                                break;
                            case "network":
                                toastMessage=getString(R.string.error_server_network);
                                break;
                            default:
                                toastMessage=getString(R.string.error_server_unknown);
                                break;
                        }
                        goBack(toastMessage);
                    }

                }
                catch(Exception e){
                    Log.e("GameLobbyError","Error in listener:confirmPlayers",e);
                }
            }
        });
    }

    /**
     * Host only, called once both captains are in their columns. Each player still in the lobby
     * list, except the two captains, gets a team A and a team B button on their row.
     */
    private void selectTeams(){
        try{
            JSONArray playersInGame=gameDetails.getJSONArray("players");
            JSONObject captains=gameDetails.getJSONObject("captains");
            // Captains are matched by username against gameDetails.captains, which
            // selectCaptainResponse stored before calling this.
            final String teamACaptainUserName=captains.getJSONObject("teamA").getString("username");
            final String teamBCaptainUserName=captains.getJSONObject("teamB").getString("username");

            //Player neither captain of A or B team
            for(int i=0;i<playersInGame.length();i++){
                final JSONObject player=(JSONObject)playersInGame.get(i);
                String playerName=player.getString("username");

                if(playerName.equals(teamACaptainUserName) || playerName.equals(teamBCaptainUserName))
                    continue;

                // The row is found by its username tag. A missing row throws here, the catch logs
                // it, and the loop ends.
                LinearLayout playerView=playersInLobbyView.findViewWithTag(playerName);
                // The two name cells weigh 1 each and the two buttons 0.5 each, so the weight sum
                // of 3 (1 + 1 + 0.5 + 0.5) lets the four share the row's width.
                playerView.setWeightSum(3f);
                //Replace any previous click listener with a no-op
                playerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });

                // The row is rebuilt with new buttons for each player, and each click handler
                // captures that player's JSON object.
                Button teamABtn=new Button(getBaseContext());
                teamABtn.setLayoutParams(new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        0.5f
                ));
                teamABtn.setText(R.string.game_lobby_team_a_button);
                teamABtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        emitPlayerToTeam(player,"teamA");
                    }
                });

                Button teamBBtn=new Button(getBaseContext());
                teamBBtn.setLayoutParams(new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        0.5f
                ));
                teamBBtn.setText(R.string.game_lobby_team_b_button);
                teamBBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        emitPlayerToTeam(player,"teamB");
                    }
                });

                playerView.addView(teamABtn);
                playerView.addView(teamBBtn);
            }
        }
        catch(Exception e){
            Log.e("GameLobbyError","Error dividing teams as host...",e);
        }
    }

    /**
     * The move happens on screen first: addPlayerToTeam removes the player's row, and the row's
     * team buttons with it, so one row can place its player only once. The server is told
     * afterwards.
     */
    private void emitPlayerToTeam(JSONObject player,String team){
        //Add the player to the team locally, then tell the server
        try{
            addPlayerToTeam(player , team);
            JSONObject playerToTeamObj=new JSONObject();
            playerToTeamObj.put("authToken",myDetails.getString("authToken"));
            playerToTeamObj.put("player",player);
            playerToTeamObj.put("team",team);

            gameSocket.emit("playerToTeam",playerToTeamObj);
        }
        catch(Exception e){
            Log.e("GameLobbyError","Error on clicking team button...",e);
        }

    }

    /**
     * Registers every event this screen reacts to. The socket delivers callbacks off the UI
     * thread, so any view work inside them is posted with runOnUiThread.
     */
    private void setSocketListeners(){
        gameSocket.on("playerLeft", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try{
                    //reflect player left in gameDetails,
                    JSONObject playerForLeaveObj=(JSONObject)args[0];
                    JSONArray playersForUserName=gameDetails.getJSONArray("players");
                    for(int i=0;i<playersForUserName.length();++i){
                        final JSONObject player=(JSONObject) playersForUserName.get(i);

                        final String username=player.getString("username");
                        // The full name is read before removal so the toast can still show it.
                        final String fullName=player.getString("fullName");

                        if(username.equals(playerForLeaveObj.getString("username"))){
                            //Remove from JSONArray
                            playersForUserName.remove(i);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    View view=playersInLobbyView.findViewWithTag(username);
                                    if(view!=null){
                                        //Remove from playersInLobbyView
                                        playersInLobbyView.removeView(view);
                                        Toast.makeText(getBaseContext(),getString(R.string.one_player_left_game,fullName),Toast.LENGTH_SHORT).show();
                                        // Counts the rows left after the removal. One or fewer
                                        // disables confirmation and shows the minimum-players
                                        // warning, while 2 to 22 rows re-enable it; for example 3
                                        // rows minus one leaves 2, and the button is enabled.
                                        if(playersInLobbyView.getChildCount()<=1){
                                            Button confirmPlayersButton=findViewById(R.id.gameLobbyConfirmPlayers);
                                            confirmPlayersButton.setEnabled(false);
                                            findViewById(R.id.gameLobbyPlayerNumberWarning).setVisibility(View.VISIBLE);
                                            ((TextView) findViewById(R.id.gameLobbyPlayerNumberWarning)).setText(R.string.game_lobby_min_players);
                                        }
                                        else if(playersInLobbyView.getChildCount()<=22){
                                            Button confirmPlayersButton=findViewById(R.id.gameLobbyConfirmPlayers);
                                            confirmPlayersButton.setEnabled(true);
                                            findViewById(R.id.gameLobbyPlayerNumberWarning).setVisibility(View.GONE);
                                        }
                                    }
                                }
                            });
                            break;
                        }
                    }
                    gameDetails.put("players",playersForUserName);
                }
                catch(Exception e){
                    Log.e("GameLobbyError","Error in listener:playerLeft",e);
                }
            }
        });

        gameSocket.on("playerJoined", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try{
                    final JSONObject playerDetail=(JSONObject)args[0];
                    JSONArray playersForJoin=gameDetails.getJSONArray("players");
                    // The joining player is appended to the players array that gameDetails already
                    // holds.
                    playersForJoin.put(playerDetail);
                    gameDetails.put("players", playersForJoin);

                    final String fullNameOfPlayer=playerDetail.getString("fullName");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The count is taken before the new row is added. At 21 rows the
                            // button stays enabled and the join makes 22; the next join sees 22,
                            // so confirmation is disabled and the maximum-players warning shown.
                            if(playersInLobbyView.getChildCount()>=22){
                                findViewById(R.id.gameLobbyConfirmPlayers).setEnabled(false);
                                findViewById(R.id.gameLobbyPlayerNumberWarning).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.gameLobbyPlayerNumberWarning)).setText(R.string.game_lobby_max_players);
                            }
                            else{
                                findViewById(R.id.gameLobbyConfirmPlayers).setEnabled(true);
                                findViewById(R.id.gameLobbyPlayerNumberWarning).setVisibility(View.GONE);
                            }

                            // The new row is built from the event payload, so it gets the same
                            // username tag and host colouring as the initial rows.
                            LinearLayout nextPlayer=getPlayerView(playerDetail);
                            playersInLobbyView.addView(nextPlayer);
                            Toast.makeText(getBaseContext(),getString(R.string.one_player_joined_game,fullNameOfPlayer),Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                catch(Exception e){
                    Log.e("GameLobbyError","Error in listener:playerJoined",e);
                }
            }
        });

        gameSocket.on("hostOffline", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // A host or captain leaving ends the lobby for everyone here. goBack also
                // disconnects the socket.
                goBack(getString(R.string.host_went_offline));
            }
        });

        gameSocket.on("captainOffline", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                goBack(getString(R.string.captain_went_offline));
            }
        });

        gameSocket.on("hostConfirmedPlayers", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try{
                    // The payload is the whole game JSON, replacing gameDetails just as the host's
                    // confirmPlayers ack does.
                    gameDetails=(JSONObject)args[0];
                    onConfirmPlayers();
                }
                catch(Exception e){
                    Log.e("GameLobbyError","Error in listener:hostConfirmedPlayers",e);
                }

            }
        });

        gameSocket.on("hostSelectedCaptains", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            // Captains come as an object with teamA and teamB players. They are
                            // stored so gameDetails matches the server, then moved into the two
                            // columns, where each becomes the first entry and so gets captain
                            // styling.
                            JSONObject captains=(JSONObject) args[0];
                            gameDetails.put("captains",captains);

                            // Players who aren't the host wait behind this overlay while the host
                            // splits the remaining players.
                            showProgress(getString(R.string.host_dividing_teams));
                            addPlayerToTeam(captains.getJSONObject("teamA"),"teamA");
                            addPlayerToTeam(captains.getJSONObject("teamB"),"teamB");
                        }
                        catch(Exception e){
                            Log.e("GameLobbyError","Error in listener:hostSelectedCaptains",e);
                        }
                    }
                });
            }
        });

        gameSocket.on("selectCaptainResponse", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try{
                    // The host's reply to selectCaptain. The payload is read for both success and
                    // error before branching.
                    JSONObject respObject=(JSONObject)args[0];
                    boolean respSuccess=respObject.getBoolean("success");
                    final String respError=respObject.getString("error");

                    if(respSuccess){
                        //Add to captain to team view
                        final JSONObject captains=respObject.getJSONObject("captains");
                        gameDetails.put("captains",captains);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Captains are moved first so each column's first entry, which
                                    // addPlayerToTeam styles as captain, is the captain.
                                    // selectTeams then adds buttons to the rows still left.
                                    addPlayerToTeam(captains.getJSONObject("teamA"),"teamA");
                                    addPlayerToTeam(captains.getJSONObject("teamB"),"teamB");

                                    showProgress(null);
                                    selectTeams();
                                }
                                catch(Exception e){
                                    Log.e("GameLobbyError","Error in listener:selectCaptainResponse",e);
                                }
                            }
                        });
                    }
                    else{
                        String toastMessage;
                        if(respError.equals("network"))
                            toastMessage=getString(R.string.error_server_network);
                        else if(respError.equals("incompleteData"))
                            toastMessage=getString(R.string.error_wrong_data_sent);
                        else
                            toastMessage=getString(R.string.error_server_unknown);

                        // Error codes map to messages the same way as in confirmTeams, and the
                        // lobby is then left.
                        goBack(toastMessage);
                    }
                }
                catch(Exception e){
                    Log.e("GameLobbyError","Error in listener:selectCaptainResponse",e);
                }
            }
        });

        gameSocket.on("playerToTeam", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            // A placement made by the host, carrying the player JSON and the team
                            // name "teamA" or "teamB". Any other team name lands in team B,
                            // because addPlayerToTeam checks only for "teamA".
                            JSONObject movePlayerToTeamObj=(JSONObject)args[0];
                            JSONObject playerForTeam=movePlayerToTeamObj.getJSONObject("player");
                            final String teamName=movePlayerToTeamObj.getString("team");

                            //add player to teamview UI
                            addPlayerToTeam(playerForTeam,teamName);
                        }
                        catch(Exception e){
                            Log.e("GameLobbyError","Error in listener:playerToTeam",e);
                        }
                    }
                });
            }
        });

        // A player taken over by a bot stays in the lobby or team, and is recoloured rather than
        // removed.
        gameSocket.on("playerToBot", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            JSONObject playerToBotObj=(JSONObject)args[0];
                            Toast.makeText(getBaseContext(),getString(R.string.player_replaced_by_bot,playerToBotObj.getString("fullName")),Toast.LENGTH_SHORT).show();
                            highlightPlayerAsBot(playerToBotObj);
                        }
                        catch(Exception e){
                            Log.e("GameLobbyError","Error in listener:playerToBot",e);
                        }
                    }
                });
            }
        });

        gameSocket.on("hostConfirmedTeams", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Listeners come off before anything else, because TeamViewActivity shares this
                // socket. goBack is not used, so the socket stays connected for the next screen.
                unsetSocketListeners();
                try{
                    gameDetails=(JSONObject)args[0];

                    Intent toTeamViewIntent=new Intent(GameLobbyActivity.this, TeamViewActivity.class);
                    toTeamViewIntent.putExtra("username",myDetails.getString("username"));
                    toTeamViewIntent.putExtra("authToken",myDetails.getString("authToken"));
                    toTeamViewIntent.putExtra("fullName",myDetails.getString("fullName"));
                    // The final game JSON, with captains and teams, travels as a string extra,
                    // just as this screen received its own.
                    toTeamViewIntent.putExtra("gameDetails",gameDetails.toString());

                    startActivity(toTeamViewIntent);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // finish runs on the UI thread after the next activity has been
                            // started. isFinishing is then true, so onDestroy won't remove
                            // listeners the next screen may have added.
                            finish();
                        }
                    });
                }

                catch(Exception e){
                    Log.d("GameLobbyError","Error moving to team view activity",e);
                }
            }
        });

        gameSocket.on("disconnect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // goBack sees the socket as no longer connected and skips calling disconnect, but
                // it still drops the listeners and finishes.
                goBack(getString(R.string.error_socket_disconnect));
            }
        });
    }

    /**
     * Leaves the lobby with an optional toast. It is called from socket threads and UI callbacks
     * alike, so finishing is posted to the UI thread.
     */
    private void goBack(final String alertToShow){
        if(goneBackOnce)
            return;

        goneBackOnce=true;
        // Listeners are removed before disconnecting so this screen's own disconnect handler can't
        // fire in the middle of leaving.
        unsetSocketListeners();

        if(gameSocket.connected())
            gameSocket.disconnect();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(alertToShow!=null)
                    Toast.makeText(getBaseContext(),alertToShow,Toast.LENGTH_SHORT).show();

                finish();
            }
        });

    }

    /**
     * Moves a player's row out of the lobby list into the team A or team B column and records them
     * in gameDetails. The first player placed in an empty column becomes its captain. A missing
     * row throws at the first lookup, which the catch logs, leaving both the screen and
     * gameDetails unchanged.
     */
    private void addPlayerToTeam(JSONObject player,String teamToAddTo){
        try{
            // Child 0 of a lobby row is the full-name TextView from getPlayerView. Its colour
            // carries the host red or the bot colour into the team column.
            TextView fullNameView=(TextView)(((LinearLayout)playersInLobbyView.findViewWithTag(player.getString("username"))).getChildAt(0));
            int fullNameViewColor=fullNameView.getCurrentTextColor();

            playersInLobbyView.removeView(playersInLobbyView.findViewWithTag(player.getString("username")));

            LinearLayout teamToAddPlayerTo;
            // Any team name other than "teamA" goes to team B.
            if(teamToAddTo.equals("teamA"))
                teamToAddPlayerTo=findViewById(R.id.gameLobbyTeamA);
            else
                teamToAddPlayerTo=findViewById(R.id.gameLobbyTeamB);

            TextView fullNameTextView=new TextView(getBaseContext());
            fullNameTextView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            fullNameTextView.setText(player.getString("fullName"));
            // The team entry keeps the username tag so highlightPlayerAsBot can still find it
            // inside the columns.
            fullNameTextView.setTag(player.getString("username"));
            fullNameTextView.setTextColor(fullNameViewColor);
            fullNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.game_lobby_team_name_font_size));
            fullNameTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

            // An empty column means this is the captain. The captain's name gets a border and red
            // text, and a team title is added above it. The column then holds two children, so
            // later players go to the else branch.
            if(teamToAddPlayerTo.getChildCount()==0){
                //empty -> so make captain, add captain title
                fullNameTextView.setBackgroundResource(R.drawable.border);
                fullNameTextView.setTextColor(Color.RED);

                TextView captainTextView=new TextView(getBaseContext());
                captainTextView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                ));
                if(teamToAddTo.equals("teamA"))
                    captainTextView.setText(R.string.game_lobby_team_a_title);
                else
                    captainTextView.setText(R.string.game_lobby_team_b_title);

                captainTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.game_lobby_team_title_font_size));
                captainTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                captainTextView.setTextColor(Color.DKGRAY);
                teamToAddPlayerTo.addView(captainTextView);

                // The captain starts a fresh team array, replacing any earlier teamA or teamB
                // value in gameDetails. Later players are appended to that array.
                JSONArray teamAB=new JSONArray();
                teamAB.put(player);
                gameDetails.put(teamToAddTo,teamAB);

            }
            else
                gameDetails.getJSONArray(teamToAddTo).put(player);

            teamToAddPlayerTo.addView(fullNameTextView);
            // With no player left to place, the lobby list is hidden, and only the host is shown
            // the confirm-teams button.
            if(playersInLobbyView.getChildCount()==0){
                //No player pending to be divided into team,
                findViewById(R.id.playersInLobbyParent).setVisibility(View.GONE);
                if(myDetails.getBoolean("amIHost"))
                    findViewById(R.id.gameLobbyConfirmTeams).setVisibility(View.VISIBLE);
            }
        }
        catch(Exception e){
            Log.e("GameLobbyError","Error adding player to team...",e);
        }
    }

    /**
     * Builds one lobby row tagged with the username: the full name and the bracketed username,
     * each at weight 1 of the row's sum of 2. For a username of "abc" the second cell reads
     * "(abc)". Both cells are red when the player is the host. On missing JSON fields it returns
     * null after logging.
     */
    private LinearLayout getPlayerView(JSONObject player){
        try{
            LinearLayout playerView=new LinearLayout(getBaseContext());
            playerView.setOrientation(LinearLayout.HORIZONTAL);
            playerView.setWeightSum(2f);
            playerView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));

            TextView fullName=new TextView(getBaseContext());
            fullName.setLayoutParams(new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
            ));
            fullName.setText(player.getString("fullName"));
            //Host player is in red
            if(player.getString("username").equals(gameDetails.getString("host")))
                fullName.setTextColor(Color.RED);
            else
                fullName.setTextColor(Color.BLACK);
            fullName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.game_lobby_full_name_font_size));
            fullName.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);


            String userName="("+player.getString("username")+")";
            TextView username=new TextView(getBaseContext());
            username.setLayoutParams(new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
            ));
            username.setText(userName);
            if(player.getString("username").equals(gameDetails.getString("host")))
                username.setTextColor(Color.RED);
            else
                username.setTextColor(Color.BLACK);
            username.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.game_lobby_username_font_size));
            username.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

            playerView.setTag(player.getString("username"));
            playerView.addView(fullName);
            playerView.addView(username);

            playerView.setGravity(Gravity.CENTER);

            return playerView;
        }

        catch(Exception e){
            Log.e("GameLobbyError","Error making player view !",e);
            return null;
        }
    }

    /**
     * Recolours a player taken over by a bot, wherever that player is shown. It checks the team A
     * column, then team B, then the lobby list, matching by username tag.
     */
    private void highlightPlayerAsBot(JSONObject player){
        try{
            View containsPlayer;
            containsPlayer=findViewById(R.id.gameLobbyTeamA).findViewWithTag(player.getString("username"));
            if(containsPlayer==null){
                containsPlayer=findViewById(R.id.gameLobbyTeamB).findViewWithTag(player.getString("username"));
            }

            if(containsPlayer!=null) {
                // Inside a team column the tagged view is the single name TextView that
                // addPlayerToTeam created.
                TextView teamPlayer=(TextView)containsPlayer;
                teamPlayer.setTextColor(getResources().getColor(R.color.botPlayerColor));
            }
            else{
                LinearLayout playerView=playersInLobbyView.findViewWithTag(player.getString("username"));
                if(playerView!=null) {
                    for (int i = 0; i < playerView.getChildCount(); i++){
                        // A lobby row may hold team buttons added by selectTeams. Those keep their
                        // colour, and only the name cells are recoloured.
                        if(playerView.getChildAt(i) instanceof Button)
                            continue;

                        ((TextView)(playerView.getChildAt(i))).setTextColor(getResources().getColor(R.color.botPlayerColor));
                    }
                }
            }
        }
        catch(Exception e){
            Log.e("GameLobbyError","Error highlighting player as bot...",e);
        }
    }

    /**
     * off(event) drops every listener for that event name on the shared socket, not only this
     * screen's, including the beginToss and beginGame events that this class does not register
     * itself.
     */
    private void unsetSocketListeners(){
        gameSocket.off("hostOffline");
        gameSocket.off("captainOffline");
        gameSocket.off("playerJoined");
        gameSocket.off("playerLeft");
        gameSocket.off("hostConfirmedPlayers");
        gameSocket.off("hostSelectedCaptains");
        gameSocket.off("selectCaptainResponse");
        gameSocket.off("playerToTeam");
        gameSocket.off("playerToBot");
        gameSocket.off("hostConfirmedTeams");
        gameSocket.off("beginToss");
        gameSocket.off("beginGame");
        gameSocket.off("disconnect");
    }
}
