package com.market.multihandcricket;

import static com.market.multihandcricket.AccountTest.assertError;
import static com.market.multihandcricket.AccountTest.mainIntent;
import static com.market.multihandcricket.AppRun.await;
import static com.market.multihandcricket.AppRun.click;
import static com.market.multihandcricket.AppRun.follow;
import static com.market.multihandcricket.AppRun.nextIntent;
import static com.market.multihandcricket.AppRun.shown;
import static com.market.multihandcricket.AppRun.start;
import static com.market.multihandcricket.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Multiplayer games against the running stand-in: the app is one player, the others are peers on
 * sockets of their own.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private String username;
    private String authToken;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        AppRun.setUpHost();
        username = StandIn.newUsername("jo");
        authToken = StandIn.register(username, "secret1", "Jo March").getString("authToken");
        app.getSharedPreferences("multiHandCricketPrefs", Context.MODE_PRIVATE).edit()
                .putString("username", username).putString("fullName", "Jo March").commit();
    }

    @Test
    public void joinedPlayerFollowsTheHostUntilTheHostGoesOffline() throws Exception {
        Peer host = new Peer("hank", "Hank Host");
        Peer kim = new Peer("kim", "Kim Cap");
        String gameID = host.host();
        MainActivity main = start(MainActivity.class, mainIntent(username, "Jo March", authToken));
        EditText gameIDView = main.findViewById(R.id.mainPageJoinGameID);

        for (String[] refused : new String[][] {{"", "This field is required"},
                {" " + gameID.substring(1), "Remove the spaces at the start or end"},
                {gameID.substring(1), "A game ID is 6 characters long"}}) {
            gameIDView.setText(refused[0]);
            click(main, R.id.mainPageJoinGameButton);
            assertError(main, R.id.mainPageJoinGameID, refused[1]);
            assertNull(ShadowDialog.getLatestDialog());
        }

        gameIDView.setText("000000");
        confirmDialog(main, R.id.mainPageJoinGameButton, "Join this game?");
        await(() -> "No such game".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(main, R.id.mainPageContent));
        assertNull(nextIntent());

        gameIDView.setText(gameID);
        confirmDialog(main, R.id.mainPageJoinGameButton, "Join this game?");
        GameLobbyActivity lobby = follow(GameLobbyActivity.class);
        assertEquals(username, host.nextObject("playerJoined").getString("username"));
        assertEquals(gameID, text(lobby, R.id.gameLobbyID));
        LinearLayout players = lobby.findViewById(R.id.playersInLobby);
        assertEquals(2, players.getChildCount());
        assertFalse(shown(lobby, R.id.gameLobbyConfirmPlayers));

        assertTrue(kim.join(gameID).getBoolean("success"));
        await(() -> players.getChildCount() == 3);
        assertEquals("Kim Cap", ((TextView) ((LinearLayout) players.getChildAt(2)).getChildAt(0)).getText().toString());

        // The lobby follows each of the host's steps.
        assertTrue(host.ask("confirmPlayers", new JSONObject()).getBoolean("success"));
        await(() -> shown(lobby, R.id.gameLobbyLoading));
        assertEquals("The host is choosing the captains…", text(lobby, R.id.gameLobbyLoadingText));
        host.send("selectCaptain", new JSONObject().put("player", kim.player()));
        assertTrue(host.nextObject("selectCaptainResponse").getBoolean("success"));
        LinearLayout teamA = lobby.findViewById(R.id.gameLobbyTeamA);
        LinearLayout teamB = lobby.findViewById(R.id.gameLobbyTeamB);
        await(() -> teamA.getChildCount() == 2 && teamB.getChildCount() == 2);
        assertEquals("The host is dividing the teams…", text(lobby, R.id.gameLobbyLoadingText));
        assertEquals("Kim Cap", ((TextView) teamB.getChildAt(1)).getText().toString());
        host.send("playerToTeam", new JSONObject().put("player", me()).put("team", "teamB"));
        await(() -> teamB.getChildCount() == 3);
        assertFalse(shown(lobby, R.id.playersInLobbyParent));
        assertTrue(host.ask("confirmTeams", new JSONObject()).getBoolean("success"));

        // The team view follows the captain's lineups.
        TeamViewActivity team = follow(TeamViewActivity.class);
        assertEquals("Team B", text(team, R.id.teamViewTeamName));
        assertEquals("Your captain is forming the lineups…", text(team, R.id.teamViewLoadingText));
        LinearLayout batting = team.findViewById(R.id.teamViewBattingLineup);
        LinearLayout bowling = team.findViewById(R.id.teamViewBowlingLineup);
        kim.lineup(kim, "batting");
        kim.send("playerToLineup", new JSONObject().put("player", me()).put("lineup", "batting"));
        await(() -> batting.getChildCount() == 2);
        assertEquals("Kim Cap", ((TextView) batting.getChildAt(0)).getText().toString());
        kim.lineup(kim, "bowling");
        kim.send("playerToLineup", new JSONObject().put("player", me()).put("lineup", "bowling"));
        await(() -> bowling.getChildCount() == 2);
        assertFalse(shown(team, R.id.teamViewPlayersListParent));
        assertFalse(shown(team, R.id.teamViewConfirmLineups));
        host.lineup(host, "batting");
        host.lineup(host, "bowling");
        host.send("confirmLineups", new JSONObject());
        kim.send("confirmLineups", new JSONObject());

        // The toss, watched.
        TossActivity toss = follow(TossActivity.class);
        assertEquals("Hank Host", text(toss, R.id.tossTeamACaptain));
        assertEquals("Kim Cap", text(toss, R.id.tossTeamBCaptain));
        assertEquals("The host is calling the toss…", text(toss, R.id.tossLoadingText));
        host.send("tossCoinFace", new JSONObject().put("coinFace", "heads"));
        JSONObject result = kim.nextObject("tossResult");
        boolean hostWon = result.getString("team").equals("teamA");
        await(() -> shown(toss, R.id.tossTeamAFace) && shown(toss, R.id.tossTeamBFace));
        assertEquals((hostWon ? "Hank Host" : "Kim Cap") + " is choosing to bat or bowl…", text(toss, R.id.tossLoadingText));
        assertEquals(R.drawable.border_toss_win, AppRun.background(toss, hostWon ? R.id.tossTeamA : R.id.tossTeamB));
        assertEquals(result.getString("coinFace").equals("heads") ? R.drawable.coin_head : R.drawable.coin_tail,
                AppRun.image(toss, hostWon ? R.id.tossTeamAFace : R.id.tossTeamBFace));
        assertFalse(shown(toss, R.id.tossSelectBatBallParent));
        (hostWon ? host : kim).send("selectBatBall", new JSONObject().put("choice", hostWon ? "batting" : "bowling"));

        // The match, watched: the host bats to Kim.
        MatchActivity match = follow(MatchActivity.class);
        assertEquals(View.VISIBLE, ((View) match.findViewById(R.id.matchUpdatesContainer).getParent()).getVisibility());
        assertFalse(shown(match, R.id.matchPlayingView));
        host.pick(2);
        kim.pick(5);
        LinearLayout updates = match.findViewById(R.id.matchUpdatesContainer);
        await(() -> updates.getChildCount() == 1);
        assertEquals("Hank Host hit 2, Kim Cap bowled 5", ((TextView) updates.getChildAt(0)).getText().toString());
        assertEquals("Team A: 2 runs, 0 wickets", text(match, R.id.matchTeamAStatus));

        host.leave();
        await(match::isFinishing);
        assertEquals("The host went offline", ShadowToast.getTextOfLatestToast());
        assertTrue(kim.next("hostOffline") == JSONObject.NULL);
    }

    private JSONObject me() throws Exception {
        return new JSONObject().put("username", username).put("fullName", "Jo March");
    }

    /** Taps a host or join button and continues in the dialog that it opens. */
    static void confirmDialog(Activity main, int button, String description) {
        click(main, button);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(description, ((TextView) dialog.findViewById(R.id.gameInfoDesc)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle(0);
    }
}
