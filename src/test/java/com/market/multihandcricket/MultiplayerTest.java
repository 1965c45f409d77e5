/*
 * Plays multiplayer games with the app as Jo, while Peer objects act as the other players. Each
 * test first saves Jo's account through StandIn.savedAccount. The test then alternates between
 * peer actions (join, send, ask, pick, leave) and awaits on the app's views, and it reads events
 * with a peer's next or nextObject to check what the app sent out. Screens are reached with
 * follow, as in AccountTest. Some screens are also recreated with turned to check that they keep a
 * single socket listener. Of the three tests, one has Jo join and watch, one has Jo host a game to
 * its result, and one covers a full game and a captain leaving.
 */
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
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Multiplayer games against the running stand-in: the app is one player, the others are peers on
 * sockets of their own.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerTest {

    /**
     * Also cast to SocketClass in turned, to count the listeners on the app's socket.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private String username;
    private String authToken;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        AppRun.setUpHost();
        username = StandIn.newUsername("jo");
        // The returned token is the one every main intent and profile request in these tests uses.
        authToken = StandIn.savedAccount(username, "Jo March");
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void joinedPlayerFollowsTheHostUntilTheHostGoesOffline() throws Exception {
        // The timer threads alive before the game. At the end the test waits until no other timer
        // threads remain.
        Set<Thread> timersBefore = AppRun.timerThreads();
        Peer host = new Peer("hank", "Hank Host");
        Peer kim = new Peer("kim", "Kim Cap");
        Peer lou = new Peer("lou", "Lou Later");
        // Hank hosts, so Jo always joins a game that already has a host.
        String gameID = host.host();
        MainActivity main = start(MainActivity.class, mainIntent(username, "Jo March", authToken));
        EditText gameIDView = main.findViewById(R.id.mainPageJoinGameID);

        // A leading space on the last five characters keeps the length at six, so the spaces rule
        // fires. The five characters alone trip the length rule. None of the three may open the
        // join dialog.
        for (String[] refused : new String[][] {{"", "This field is required"},
                {" " + gameID.substring(1), "Remove the spaces at the start or end"},
                {gameID.substring(1), "A game ID is 6 characters long"}}) {
            gameIDView.setText(refused[0]);
            click(main, R.id.mainPageJoinGameButton);
            assertError(main, R.id.mainPageJoinGameID, refused[1]);
            assertNull(ShadowDialog.getLatestDialog());
        }

        // "000000" passes the local checks, so the dialog opens, and the refusal only comes from
        // the server's reply.
        gameIDView.setText("000000");
        confirmDialog(main, R.id.mainPageJoinGameButton, "Join this game?");
        await(() -> "No such game".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(main, R.id.mainPageContent));
        assertNull(nextIntent());

        gameIDView.setText(gameID);
        confirmDialog(main, R.id.mainPageJoinGameButton, "Join this game?");
        // The lobby is recreated right after it opens. Hank's playerJoined event shows the app
        // announced Jo.
        GameLobbyActivity lobby = turned(follow(GameLobbyActivity.class), "playerJoined");
        assertEquals(username, host.nextObject("playerJoined").getString("username"));
        assertEquals(gameID, text(lobby, R.id.gameLobbyID));
        LinearLayout players = lobby.findViewById(R.id.playersInLobby);
        // Two rows: Hank and Jo. Jo is not the host, so the confirm button stays hidden.
        assertEquals(2, players.getChildCount());
        assertFalse(shown(lobby, R.id.gameLobbyConfirmPlayers));

        assertTrue(kim.join(gameID).getBoolean("success"));
        assertTrue(lou.join(gameID).getBoolean("success"));
        // Rows appear in join order (Hank, Jo, Kim, Lou), which puts Kim at index 2.
        await(() -> players.getChildCount() == 4);
        assertEquals("Kim Cap", ((TextView) ((LinearLayout) players.getChildAt(2)).getChildAt(0)).getText().toString());

        // The lobby follows each of the host's steps.
        assertTrue(host.ask("confirmPlayers", new JSONObject()).getBoolean("success"));
        // After the host confirms the players, the lobby switches to its loading view with the
        // captain message.
        await(() -> shown(lobby, R.id.gameLobbyLoading));
        assertEquals("The host is choosing the captains…", text(lobby, R.id.gameLobbyLoadingText));
        // Hank makes Kim a captain. The response Hank receives confirms the server accepted it
        // before the test waits on the lobby.
        host.send("selectCaptain", new JSONObject().put("player", kim.player()));
        assertTrue(host.nextObject("selectCaptainResponse").getBoolean("success"));
        LinearLayout teamA = lobby.findViewById(R.id.gameLobbyTeamA);
        LinearLayout teamB = lobby.findViewById(R.id.gameLobbyTeamB);
        await(() -> teamA.getChildCount() == 2 && teamB.getChildCount() == 2);
        assertEquals("The host is dividing the teams…", text(lobby, R.id.gameLobbyLoadingText));
        assertEquals("Kim Cap", ((TextView) teamB.getChildAt(1)).getText().toString());
        // Jo and Lou both go to team B, which grows from two children to four.
        host.send("playerToTeam", new JSONObject().put("player", me()).put("team", "teamB"));
        host.send("playerToTeam", new JSONObject().put("player", lou.player()).put("team", "teamB"));
        await(() -> teamB.getChildCount() == 4);
        assertFalse(shown(lobby, R.id.playersInLobbyParent));
        assertTrue(host.ask("confirmTeams", new JSONObject()).getBoolean("success"));

        // The team view follows the captain's lineups.
        TeamViewActivity team = turned(follow(TeamViewActivity.class), "playerToLineup");
        assertEquals("Team B", text(team, R.id.teamViewTeamName));
        assertEquals("Your captain is forming the lineups…", text(team, R.id.teamViewLoadingText));
        LinearLayout batting = team.findViewById(R.id.teamViewBattingLineup);
        LinearLayout bowling = team.findViewById(R.id.teamViewBowlingLineup);
        // Kim lines up herself, then Jo, so Kim is first in the batting list.
        kim.lineup(kim, "batting");
        kim.send("playerToLineup", new JSONObject().put("player", me()).put("lineup", "batting"));
        await(() -> batting.getChildCount() == 2);
        assertEquals("Kim Cap", ((TextView) batting.getChildAt(0)).getText().toString());

        // Lou goes offline while the lineups are set: a bot plays for him.
        lou.leave();
        int botColor = app.getColor(R.color.botPlayerColor);
        // Player rows are tagged with the username, which is how Lou's row is found.
        LinearLayout louRow = team.findViewById(R.id.playersInTeam).findViewWithTag(lou.username);
        await(() -> ((TextView) louRow.getChildAt(0)).getCurrentTextColor() == botColor);
        assertEquals("Lou Later went offline; a bot plays for them", ShadowToast.getTextOfLatestToast());
        // Lou, now a bot, is added third and drawn in the bot colour in the lineup too.
        kim.lineup(lou, "batting");
        await(() -> batting.getChildCount() == 3);
        assertEquals(botColor, ((TextView) batting.getChildAt(2)).getCurrentTextColor());
        kim.lineup(kim, "bowling");
        kim.send("playerToLineup", new JSONObject().put("player", me()).put("lineup", "bowling"));
        kim.lineup(lou, "bowling");
        await(() -> bowling.getChildCount() == 3);
        // Jo is not a captain, so the confirm button stays hidden. The player list is hidden once
        // both lineups are filled.
        assertFalse(shown(team, R.id.teamViewPlayersListParent));
        assertFalse(shown(team, R.id.teamViewConfirmLineups));
        // Hank sets team A's lineups, then both captains confirm, which moves everyone to the
        // toss.
        host.lineup(host, "batting");
        host.lineup(host, "bowling");
        host.send("confirmLineups", new JSONObject());
        kim.send("confirmLineups", new JSONObject());

        // The toss, watched.
        TossActivity toss = turned(follow(TossActivity.class), "tossResult");
        assertEquals("Hank Host", text(toss, R.id.tossTeamACaptain));
        assertEquals("Kim Cap", text(toss, R.id.tossTeamBCaptain));
        assertEquals("The host is calling the toss…", text(toss, R.id.tossLoadingText));
        host.send("tossCoinFace", new JSONObject().put("coinFace", "heads"));
        // Kim's copy of the result tells which team won, so the assertions below follow either
        // outcome.
        JSONObject result = kim.nextObject("tossResult");
        boolean hostWon = result.getString("team").equals("teamA");
        await(() -> shown(toss, R.id.tossTeamAFace) && shown(toss, R.id.tossTeamBFace));
        // If team A won, only team A's panel gets the winning border and the face image that
        // matches the coin face.
        assertEquals((hostWon ? "Hank Host" : "Kim Cap") + " is choosing to bat or bowl…", text(toss, R.id.tossLoadingText));
        assertEquals(R.drawable.border_toss_win, AppRun.background(toss, hostWon ? R.id.tossTeamA : R.id.tossTeamB));
        assertEquals(result.getString("coinFace").equals("heads") ? R.drawable.coin_head : R.drawable.coin_tail,
                AppRun.image(toss, hostWon ? R.id.tossTeamAFace : R.id.tossTeamBFace));
        // Jo is not a captain, so the bat or bowl choice stays hidden. The winner then sends its
        // choice: Hank chooses batting, or Kim chooses bowling, so team A bats first either way.
        assertFalse(shown(toss, R.id.tossSelectBatBallParent));
        (hostWon ? host : kim).send("selectBatBall", new JSONObject().put("choice", hostWon ? "batting" : "bowling"));

        // The match, watched: the host bats to Kim.
        MatchActivity match = turned(follow(MatchActivity.class), "matchUpdate");
        // Jo is neither batting nor bowling, so the match shows the updates list but not the
        // playing view.
        assertEquals(View.VISIBLE, ((View) match.findViewById(R.id.matchUpdatesContainer).getParent()).getVisibility());
        assertFalse(shown(match, R.id.matchPlayingView));
        // Hank hits 2 and Kim bowls 5. The numbers differ, so team A's status becomes 2 runs, 0
        // wickets, and one update row is added.
        host.pick(2);
        kim.pick(5);
        LinearLayout updates = match.findViewById(R.id.matchUpdatesContainer);
        await(() -> updates.getChildCount() == 1);
        assertEquals("Hank Host hit 2, Kim Cap bowled 5", ((TextView) updates.getChildAt(0)).getText().toString());
        AppRun.assertTextSize(R.dimen.team_view_player_name_font_size, updates.getChildAt(0));
        assertEquals("Team A: 2 runs, 0 wickets", text(match, R.id.matchTeamAStatus));

        // When the host leaves, the match finishes with a toast, and Kim also receives
        // hostOffline, whose value is JSONObject.NULL.
        host.leave();
        await(match::isFinishing);
        assertEquals("The host went offline", ShadowToast.getTextOfLatestToast());
        assertTrue(kim.next("hostOffline") == JSONObject.NULL);

        // Once Android destroys the finished lobby, team view, toss and match, their heartbeats stop.
        AppRun.destroyFinished();
        // containsAll means every timer thread still alive was already there before the game
        // began.
        await(() -> timersBefore.containsAll(AppRun.timerThreads()));
    }

    @Test
    public void hostRunsAWholeGameWithABotToTheResultAndProfiles() throws Exception {
        Peer bea = new Peer("bea", "Bea Cap");
        Peer cal = new Peer("cal", "Cal Mate");
        Peer dan = new Peer("dan", "Dan Gone");
        Peer eli = new Peer("eli", "Eli Brief");
        MainActivity main = start(MainActivity.class, mainIntent(username, "Jo March", authToken));
        // Hosting also goes through a dialog, which here shows the host description resource.
        confirmDialog(main, R.id.mainPageHostGameButton, app.getString(R.string.game_info_desc_host));
        GameLobbyActivity lobby = follow(GameLobbyActivity.class);
        String gameID = text(lobby, R.id.gameLobbyID);
        // Jo's row is the only one, and confirming players is disabled while Jo is alone.
        assertEquals(6, gameID.length());
        LinearLayout players = lobby.findViewById(R.id.playersInLobby);
        assertEquals(1, players.getChildCount());
        assertEquals("Jo March", ((TextView) ((LinearLayout) players.getChildAt(0)).getChildAt(0)).getText().toString());
        assertFalse(lobby.findViewById(R.id.gameLobbyConfirmPlayers).isEnabled());
        click(lobby, R.id.shareGameIDButton);
        // The share action's inner intent carries exactly the game ID as its text.
        assertEquals(gameID, ((android.content.Intent) nextIntent().getParcelableExtra(android.content.Intent.EXTRA_INTENT))
                .getStringExtra(android.content.Intent.EXTRA_TEXT));

        // The lobby: players join, one leaves before the players are confirmed.
        for (Peer peer : new Peer[] {bea, cal, dan, eli}) {
            assertTrue(peer.join(gameID).getBoolean("success"));
        }
        // Five players (Jo and four peers) enable the confirm button and hide the player-number
        // warning.
        await(() -> players.getChildCount() == 5);
        assertTrue(lobby.findViewById(R.id.gameLobbyConfirmPlayers).isEnabled());
        assertFalse(shown(lobby, R.id.gameLobbyPlayerNumberWarning));
        // Eli leaves before the confirmation, so the row is removed, a toast appears and Bea
        // receives playerLeft.
        eli.leave();
        await(() -> players.getChildCount() == 4);
        assertEquals("Eli Brief left the game", ShadowToast.getTextOfLatestToast());
        assertEquals(eli.username, bea.nextObject("playerLeft").getString("username"));

        click(lobby, R.id.gameLobbyConfirmPlayers);
        await(() -> shown(lobby, R.id.gameLobbySelectCaptain));
        // Cal's copy of the confirmation lists the four remaining players.
        assertEquals(4, cal.nextObject("hostConfirmedPlayers").getJSONArray("players").length());

        // Dan goes offline after the players are confirmed: a bot plays for him.
        dan.leave();
        // The row is tagged with Dan's username; its first child holds the name whose colour
        // changes.
        TextView danName = (TextView) ((LinearLayout) players.findViewWithTag(dan.username)).getChildAt(0);
        int botColor = app.getColor(R.color.botPlayerColor);
        await(() -> danName.getCurrentTextColor() == botColor);
        assertEquals("Dan Gone went offline; a bot plays for them", ShadowToast.getTextOfLatestToast());
        assertTrue(bea.nextObject("playerToBot").getBoolean("isBot"));

        // Tapping Bea's row makes her the other captain, and Cal's event places her in team B.
        players.findViewWithTag(bea.username).performClick();
        LinearLayout teamA = lobby.findViewById(R.id.gameLobbyTeamA);
        LinearLayout teamB = lobby.findViewById(R.id.gameLobbyTeamB);
        await(() -> teamA.getChildCount() == 2 && teamB.getChildCount() == 2);
        assertEquals(bea.username, cal.nextObject("hostSelectedCaptains").getJSONObject("teamB").getString("username"));
        ((LinearLayout) players.findViewWithTag(cal.username)).getChildAt(2).performClick();
        ((LinearLayout) players.findViewWithTag(dan.username)).getChildAt(3).performClick();
        // The third child in Cal's row sends him to team A and the fourth child in Dan's row sends
        // Dan to team B. Bea receives the two moves in that order.
        assertEquals("teamA", bea.nextObject("playerToTeam").getString("team"));
        assertEquals("teamB", bea.nextObject("playerToTeam").getString("team"));
        assertEquals(botColor, ((TextView) teamB.getChildAt(2)).getCurrentTextColor());
        assertTrue(shown(lobby, R.id.gameLobbyConfirmTeams));
        click(lobby, R.id.gameLobbyConfirmTeams);

        // The team view: Jo captains team A and sets both lineups.
        TeamViewActivity team = follow(TeamViewActivity.class);
        assertEquals("Team A", text(team, R.id.teamViewTeamName));
        // Team B's details list Dan as its first bot.
        JSONObject teamBDetails = bea.nextObject("hostConfirmedTeams");
        assertEquals(dan.username, teamBDetails.getJSONArray("bots").getString(0));
        LinearLayout list = team.findViewById(R.id.playersInTeam);
        // Tapping a player's second child twice puts them in batting first, then bowling, as the
        // four events Cal reads next show.
        for (String lineupOf : new String[] {username, cal.username, username, cal.username}) {
            ((LinearLayout) list.findViewWithTag(lineupOf)).getChildAt(1).performClick();
        }
        for (String[] expected : new String[][] {{username, "batting"}, {cal.username, "batting"},
                {username, "bowling"}, {cal.username, "bowling"}}) {
            JSONObject moved = cal.nextObject("playerToLineup");
            assertEquals(expected[0], moved.getJSONObject("player").getString("username"));
            assertEquals(expected[1], moved.getString("lineup"));
        }
        assertTrue(shown(team, R.id.teamViewConfirmLineups));
        // Bea fills team B's lineups with herself and Dan, then confirms, so Jo's confirmation is
        // the last one needed.
        bea.lineup(bea, "batting");
        bea.send("playerToLineup", new JSONObject().put("player", dan.player()).put("lineup", "batting"));
        bea.lineup(bea, "bowling");
        bea.send("playerToLineup", new JSONObject().put("player", dan.player()).put("lineup", "bowling"));
        bea.send("confirmLineups", new JSONObject());
        click(team, R.id.teamViewConfirmLineups);

        // The toss: Jo calls; team A bats first whoever wins.
        TossActivity toss = follow(TossActivity.class);
        // Jo captains team A, so the app offers the coin faces.
        assertTrue(shown(toss, R.id.tossSelectFaceView));
        click(toss, R.id.tossCoinHead);
        JSONObject result = bea.nextObject("tossResult");
        await(() -> shown(toss, R.id.tossTeamAFace));
        // If team A won, Jo picks batting. Otherwise Bea picks bowling, so team A bats first in
        // both cases.
        if (result.getString("team").equals("teamA")) {
            await(() -> shown(toss, R.id.tossSelectBatBallParent));
            click(toss, R.id.tossSelectBat);
        } else {
            assertEquals("Bea Cap is choosing to bat or bowl…", text(toss, R.id.tossLoadingText));
            bea.send("selectBatBall", new JSONObject().put("choice", "bowling"));
        }

        // The match: Jo bats through Bea's over, then sees the bot come on to bowl.
        MatchActivity match = follow(MatchActivity.class);
        assertEquals("Pick a number to hit", text(match, R.id.matchSelectNumber));
        // Jo hits 4 and Bea bowls 1, giving four runs and the first update row.
        ball(match, 4, bea, 1, cal);
        assertEquals("Bea Cap bowled 1", text(match, R.id.matchOpponentSelectedNumber));
        assertEquals("Jo March hit 4, Bea Cap bowled 1", updateText(match, 0));
        // Waits out the app's delay between balls before the next pick.
        AppRun.idle(1500);
        ball(match, 6, bea, 2, cal);
        // After the six, the first MediaPlayer the app created is playing.
        assertEquals(ShadowMediaPlayer.State.STARTED, AppRun.players.get(0).getState());
        for (int i = 0; i < 3; i++) {
            AppRun.idle(1500);
            ball(match, 1, bea, 2, cal);
        }
        AppRun.idle(1500);
        // The sixth ball of Bea's over (4, 6, 1, 1, 1, 2) ends it, so the update carries
        // overFinished.
        JSONObject update = ball(match, 2, bea, 3, cal);
        assertTrue(update.has("overFinished"));
        assertTrue(shown(match, R.id.matchBowlerChange));
        assertEquals("Dan Gone bowls next, Bea Cap's over is finished", text(match, R.id.matchBowlerChange));
        // The bowler change is also added as the seventh update row, after the six ball rows.
        assertEquals("Dan Gone bowls next, Bea Cap's over is finished", updateText(match, 6));

        // The rest runs to its end: the bot picks at random, the others as their strategy says.
        boolean joOut = false, joOverFinished = false;
        while (!update.has("gameOver")) {
            String batsman = update.getJSONObject("batsman").getString("username");
            String bowler = update.getJSONObject("bowler").getString("username");
            // When team B bats it is the second innings, so Jo bowls rather than hits.
            boolean second = update.getString("currentBattingTeam").equals("teamB");
            if (batsman.equals(username) || bowler.equals(username)) {
                // When Jo is on strike or bowling, 3.5 s lets the app's delays pass before the pad
                // is shown. Jo always picks 6.
                AppRun.idle(3500);
                assertTrue(shown(match, R.id.matchPlayingView) && shown(match, R.id.matchHandNumbers));
                assertEquals(second ? "Pick a number to bowl" : "Pick a number to hit", text(match, R.id.matchSelectNumber));
                click(match, AppRun.PAD[6 - 1]);
            }
            if (batsman.equals(bea.username) || batsman.equals(cal.username)) {
                (batsman.equals(bea.username) ? bea : cal).pick(1);
            }
            if (bowler.equals(bea.username)) {
                // Bea bowling to Jo picks 6, Jo's number. Cal bowling picks 1 against Bea, the
                // number the batting peers always use, and 6 otherwise.
                bea.pick(batsman.equals(username) ? 6 : 1);
            } else if (bowler.equals(cal.username)) {
                cal.pick(batsman.equals(bea.username) ? 1 : 6);
            }
            // Cal's copy of each update is the next state, once the app shows its scores.
            update = seen(match, cal.nextObject("matchUpdate"));
            if (update.has("batsmanOut") && batsman.equals(username)) {
                joOut = true;
                assertTrue(shown(match, R.id.matchYouOut));
                // When Jo is out the app shows the out view and the vibrator is running.
                assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
            }
            if (update.has("overFinished") && bowler.equals(username)) {
                joOverFinished = true;
                assertTrue(shown(match, R.id.matchYourOverFinished));
            }
            if (update.has("inningChange")) {
                // After an innings change and 1.2 s, the updates list is empty and team B's status
                // gets the border.
                AppRun.idle(1200);
                assertEquals("Next innings is starting…", text(match, R.id.matchLoadingText));
                assertEquals(0, ((LinearLayout) match.findViewById(R.id.matchUpdatesContainer)).getChildCount());
                assertEquals(R.drawable.border_match_team_status, AppRun.background(match, R.id.matchTeamBStatus));
            }
        }
        assertTrue(joOut && joOverFinished);

        // The result, then the profiles.
        AppRun.idle(3000);
        // After 3 s the app opens the stats screen for the final update.
        MatchStatsActivity stats = follow(MatchStatsActivity.class);
        JSONObject runs = update.getJSONObject("runs");
        JSONObject wickets = update.getJSONObject("wickets");
        // An update without a winner is a draw.
        String winner = update.optString("winner", "draw");
        assertEquals(winner.equals("draw") ? "The match is a draw" : winner.equals("teamA") ? "Team A wins" : "Team B wins",
                text(stats, R.id.matchStatsWinningTeamName));
        // Each team's score line pairs its own runs with the other team's wicket count, the same
        // pairing seen uses.
        assertEquals(runs.getInt("teamA") + " runs, " + wickets.getInt("teamB") + " wickets",
                text(stats, R.id.matchStatsTeamAScore));
        LinearLayout statsB = stats.findViewById(R.id.matchStatsTeamB);
        // Team B's list has two children, and its second row's name is in the bot colour for Dan.
        assertEquals(2, statsB.getChildCount());
        assertEquals(botColor, ((TextView) ((LinearLayout) statsB.getChildAt(1)).getChildAt(0)).getCurrentTextColor());

        click(stats, R.id.matchStatsBackToMainPageButton);
        ProfileActivity profile = AppRun.openOwnProfile(username, authToken);
        // Jo played, hosted and captained this one match. A win counts only if team A won.
        assertEquals("1", text(profile, R.id.profileMatchesPlayed));
        assertEquals("1", text(profile, R.id.profileMatchesHosted));
        assertEquals("1", text(profile, R.id.profileMatchesCaptained));
        assertEquals(winner.equals("teamA") ? "1" : "0", text(profile, R.id.profileMatchesWon));
        assertEquals(String.valueOf(runs.getInt(username)), text(profile, R.id.profileRunsScored));
        // optInt gives 0 when Jo took no wickets and has no entry.
        assertEquals(String.valueOf(wickets.optInt(username)), text(profile, R.id.profileWicketsTaken));
        // Dan's stats are fetched directly with Jo's token, since the app has no screen here for
        // another player's profile.
        JSONObject dans = StandIn.post("/userDetails", new JSONObject().put("username", username)
                .put("authToken", authToken).put("otherUsername", dan.username));
        assertEquals(runs.optInt(dan.username), dans.getInt("runsScored"));
        assertEquals(winner.equals("teamB") ? 1 : 0, dans.getInt("matchesWon"));
    }

    /** Jo picks on the app's pad and a peer bowls; returns the update once the app has shown it. */
    private JSONObject ball(MatchActivity match, int mine, Peer bowler, int theirs, Peer watcher) throws Exception {
        // The pad's index is the number minus one. The app echoes Jo's pick before the bowler
        // answers.
        click(match, AppRun.PAD[mine - 1]);
        assertEquals("You picked " + mine, text(match, R.id.matchYouSelectedNumber));
        bowler.pick(theirs);
        return seen(match, watcher.nextObject("matchUpdate"));
    }

    /** Waits for the app to show the runs and wickets of an update. */
    private static JSONObject seen(MatchActivity match, JSONObject update) throws Exception {
        // Each team's line uses its own runs and the other team's wickets. For runs {teamA: 15,
        // teamB: 0} and wickets {teamA: 0, teamB: 0}, it expects "Team A: 15 runs, 0 wickets".
        JSONObject runs = update.getJSONObject("runs");
        JSONObject wickets = update.getJSONObject("wickets");
        String teamA = "Team A: " + runs.getInt("teamA") + " runs, " + wickets.getInt("teamB") + " wickets";
        String teamB = "Team B: " + runs.getInt("teamB") + " runs, " + wickets.getInt("teamA") + " wickets";
        await(() -> teamA.equals(text(match, R.id.matchTeamAStatus)) && teamB.equals(text(match, R.id.matchTeamBStatus)));
        return update;
    }

    /**
     * Reads the text of the update row at the given index.
     */
    private static String updateText(MatchActivity match, int index) {
        return ((TextView) ((LinearLayout) match.findViewById(R.id.matchUpdatesContainer)).getChildAt(index))
                .getText().toString();
    }

    @Test
    public void fullGameRefusesJoiningAndACaptainOfflineEndsIt() throws Exception {
        Peer host = new Peer("ivy", "Ivy Host");
        String gameID = host.host();
        List<Peer> others = new ArrayList<>();
        // Hank plus 21 peers make 22 players. Jo's join is refused with the full-game toast and
        // opens nothing.
        for (int i = 0; i < 21; i++) {
            Peer peer = new Peer("pl", "Player " + i);
            assertTrue(peer.join(gameID).getBoolean("success"));
            others.add(peer);
        }
        MainActivity main = start(MainActivity.class, mainIntent(username, "Jo March", authToken));
        ((EditText) main.findViewById(R.id.mainPageJoinGameID)).setText(gameID);
        confirmDialog(main, R.id.mainPageJoinGameButton, "Join this game?");
        await(() -> "The game is full".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(nextIntent());

        // Waiting for the host's playerLeft event makes sure the leave was handled before Jo tries
        // again with the same ID.
        others.remove(20).leave();
        host.next("playerLeft");
        confirmDialog(main, R.id.mainPageJoinGameButton, "Join this game?");
        GameLobbyActivity lobby = follow(GameLobbyActivity.class);
        // Jo takes the freed place, making 22 rows.
        assertEquals(22, ((LinearLayout) lobby.findViewById(R.id.playersInLobby)).getChildCount());
        assertTrue(host.ask("confirmPlayers", new JSONObject()).getBoolean("success"));
        host.send("selectCaptain", new JSONObject().put("player", others.get(0).player()));
        assertTrue(host.nextObject("selectCaptainResponse").getBoolean("success"));
        // The first captain leaving ends the game: the lobby finishes with a toast, and the host
        // receives captainOffline.
        others.get(0).leave();
        await(lobby::isFinishing);
        assertEquals("A captain went offline", ShadowToast.getTextOfLatestToast());
        assertTrue(host.next("captainOffline") == JSONObject.NULL);
    }

    /** Turns the device on a screen: it is made anew, and only the new one listens on the socket. */
    private <T extends Activity> T turned(T screen, String event) {
        // Recreates the screen through its controller and returns the new instance. Exactly one
        // listener for the event shows the old instance's listener was removed.
        T recreated = AppRun.controller(screen).recreate().get();
        assertEquals(1, ((SocketClass) app).getSocket().listeners(event).size());
        return recreated;
    }

    private JSONObject me() throws Exception {
        // The player object the peers send when they move Jo.
        return new JSONObject().put("username", username).put("fullName", "Jo March");
    }

    /** Taps a host or join button and continues in the dialog that it opens. */
    static void confirmDialog(Activity main, int button, String description) {
        // Taps the button, checks the latest dialog's description, presses its positive button and
        // lets the posted work run.
        click(main, button);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(description, ((TextView) dialog.findViewById(R.id.gameInfoDesc)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle(0);
    }
}
