/*
 * Plays the game against the bot through Robolectric screens: the guest entry from login, the coin
 * toss, a full match with sound and vibration, settings that silence them, and the result screen
 * fed with hand-made details. Tests press views with AppRun helpers and let time pass with idle so
 * that delayed steps, such as the bot's pick, take place. nextIntent and follow pick up the screen
 * that was launched. A result that cannot be parsed must close the result screen with a toast.
 */
package com.market.multihandcricket;

import static com.market.multihandcricket.AppRun.click;
import static com.market.multihandcricket.AppRun.follow;
import static com.market.multihandcricket.AppRun.idle;
import static com.market.multihandcricket.AppRun.nextIntent;
import static com.market.multihandcricket.AppRun.players;
import static com.market.multihandcricket.AppRun.shown;
import static com.market.multihandcricket.AppRun.start;
import static com.market.multihandcricket.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The guest game against the bot, from the login screen to the result. */
@RunWith(RobolectricTestRunner.class)
public class SingleGameTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppRun.setUpHost();
    }

    @Test
    public void guestPlaysSingleGameAsPlayer() {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.playSingleGameButton);
        assertTrue(shown(login, R.id.loginProgress));
        // Lets 700 ms pass before looking for the toss screen the button leads to.
        idle(700);

        SingleTossActivity toss = follow(SingleTossActivity.class);
        // The guest plays as username player with full name Player, the same values singleIntent
        // builds.
        assertEquals("player", toss.getIntent().getStringExtra("username"));
        assertEquals("Player", text(toss, R.id.tossTeamACaptain));
        assertEquals("Bot", text(toss, R.id.tossTeamBCaptain));
        assertTrue(shown(toss, R.id.tossSelectFaceView));
    }

    @Test
    public void tossMarksWinnerAndWhoChoosesBatOrBowl() {
        // The test does not choose the winner, so the toss is repeated up to 60 times, alternating
        // heads and tails, until both a player win and a bot win have been seen; the final assert
        // fails if they never both appear.
        boolean playerWon = false, botWon = false;
        for (int i = 0; i < 60 && !(playerWon && botWon); i++) {
            boolean heads = i % 2 == 0;
            SingleTossActivity toss = start(SingleTossActivity.class, singleIntent(SingleTossActivity.class, null));
            click(toss, heads ? R.id.tossCoinHead : R.id.tossCoinTail);

            assertFalse(shown(toss, R.id.tossSelectFaceView));
            assertTrue(shown(toss, R.id.tossTeamAFace) && shown(toss, R.id.tossTeamBFace));
            // Team A gets the face the player picked and team B the other one, e.g. tails shows
            // coin_tail for A and coin_head for B.
            assertEquals(heads ? R.drawable.coin_head : R.drawable.coin_tail, AppRun.image(toss, R.id.tossTeamAFace));
            assertEquals(heads ? R.drawable.coin_tail : R.drawable.coin_head, AppRun.image(toss, R.id.tossTeamBFace));

            Intent match;
            // The bat-or-bowl choice appears only when the player won, which is how the loop tells
            // who won.
            if (shown(toss, R.id.tossSelectBatBallParent)) {
                playerWon = true;
                assertEquals(R.drawable.border_toss_win, AppRun.background(toss, R.id.tossTeamA));
                assertEquals(R.drawable.border_toss_loss, AppRun.background(toss, R.id.tossTeamB));
                // Heads picks bat and tails picks bowl, so both choices reach the match screen as
                // status batting or bowling.
                click(toss, heads ? R.id.tossSelectBat : R.id.tossSelectBall);
                match = nextIntent();
                assertEquals(heads ? "batting" : "bowling", match.getStringExtra("status"));
            } else {
                botWon = true;
                assertEquals(R.drawable.border_toss_win, AppRun.background(toss, R.id.tossTeamB));
                assertEquals("Bot is choosing to bat or bowl…", text(toss, R.id.tossLoadingText));
                // After 500 ms the bot's choice must have launched the match.
                idle(500);
                match = nextIntent();
                assertTrue(match.getStringExtra("status").matches("batting|bowling"));
            }
            assertEquals(SingleMatchActivity.class.getName(), match.getComponent().getClassName());
            assertEquals("Player", match.getStringExtra("fullName"));
            // In either branch the toss screen finishes once the match is launched.
            assertTrue(toss.isFinishing());
        }
        assertTrue(playerWon && botWon);
    }

    @Test
    public void matchAgainstBotEndsByTheRulesWithSoundAndVibration() throws Exception {
        SingleMatchActivity match = start(SingleMatchActivity.class, singleIntent(SingleMatchActivity.class, "batting"));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals("Pick a number to hit", text(match, R.id.matchSelectNumber));

        // The player bats, hitting 6 until the bot matches it.
        int teamA = 0;
        while (true) {
            // A bot number equal to the batter's 6 means out, which shows the out view and starts
            // vibration.
            int bot = ball(match, 6);
            if (bot == 6) {
                assertTrue(shown(match, R.id.matchYouOut));
                assertTrue(shadowOf(vibrator).isVibrating());
                break;
            }
            teamA += 6;
            // The first tracked media player must be playing after each scoring ball and the
            // second after a wicket below; the check after the match expects exactly two.
            assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
            assertEquals("Team A: " + teamA + " runs, 0 wickets", text(match, R.id.matchTeamAStatus));
            // After 1500 ms the number pad is back for the next ball.
            idle(1500);
            assertTrue(shown(match, R.id.matchHandNumbers));
        }
        // One wicket ends team A's innings, e.g. hits of 6 and 6 followed by an out leave "Team A:
        // 12 runs, 1 wickets".
        assertEquals("Team A: " + teamA + " runs, 1 wickets", text(match, R.id.matchTeamAStatus));
        // The change of innings is checked at two moments: the loading text after 1200 ms, then
        // the bowling prompt 1700 ms later.
        idle(1200);
        assertEquals("Next innings is starting…", text(match, R.id.matchLoadingText));
        idle(1700);
        assertEquals("Pick a number to bowl", text(match, R.id.matchSelectNumber));

        // The player bowls 1 until the bot matches it or passes team A.
        int teamB = 0;
        while (true) {
            int bot = ball(match, 1);
            if (bot == 1) {
                assertTrue(shown(match, R.id.matchYouTookWicket));
                assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
                break;
            }
            // While the player bowls, the bot's number counts as its runs, and the chase ends once
            // team B is ahead, e.g. against 12, bot hits of 5, 4 and 4 reach 13 and stop the loop.
            teamB += bot;
            assertEquals("Team B: " + teamB + " runs, 0 wickets", text(match, R.id.matchTeamBStatus));
            if (teamB > teamA) {
                break;
            }
            idle(1500);
        }
        // No screen is launched at the moment the innings ends; the stats screen comes only after
        // 3000 ms.
        assertNull(nextIntent());
        idle(3000);
        MatchStatsActivity stats = follow(MatchStatsActivity.class);
        assertTrue(match.isFinishing());
        // Destroying the finished screens must release both media players, leaving each in state
        // END.
        AppRun.destroyFinished();
        assertEquals(2, players.size());
        for (ShadowMediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }

        // The expected result follows from the tracked totals; team B shows 0 wickets only when it
        // passed team A without getting out, and equal totals after an out make a draw, e.g. 12
        // against 12.
        String result = teamA == teamB ? "The match is a draw" : teamA > teamB ? "Team A wins" : "Team B wins";
        assertEquals(result, text(stats, R.id.matchStatsWinningTeamName));
        assertEquals(teamA + " runs, 1 wickets", text(stats, R.id.matchStatsTeamAScore));
        assertEquals(teamB + " runs, " + (teamB > teamA ? 0 : 1) + " wickets", text(stats, R.id.matchStatsTeamBScore));
        // One player per side gives one row each.
        assertEquals(1, ((LinearLayout) stats.findViewById(R.id.matchStatsTeamA)).getChildCount());
        assertEquals(1, ((LinearLayout) stats.findViewById(R.id.matchStatsTeamB)).getChildCount());
        click(stats, R.id.matchStatsBackToMainPageButton);
        assertTrue(stats.isFinishing());
    }

    @Test
    public void settingsTurnedOffSilenceTheMatch() {
        // Clicking both toggles must store false under soundState and vibrationState; the default
        // true passed to getBoolean makes a missing key fail the assert too.
        SettingsActivity settings = start(SettingsActivity.class);
        android.widget.CompoundButton sound = settings.findViewById(R.id.settingsSoundToggle);
        assertTrue(sound.isChecked());
        click(settings, R.id.settingsSoundToggle);
        click(settings, R.id.settingsVibrationToggle);
        android.content.SharedPreferences prefs = StandIn.prefs();
        assertFalse(prefs.getBoolean("soundState", true) || prefs.getBoolean("vibrationState", true));
        SingleMatchActivity match = start(SingleMatchActivity.class, singleIntent(SingleMatchActivity.class, "batting"));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // Bats 6 until out; the out view appears, but neither vibration nor any playing sound may
        // follow.
        while (ball(match, 6) != 6) {
            idle(1500);
        }
        assertTrue(shown(match, R.id.matchYouOut));
        assertFalse(shadowOf(vibrator).isVibrating());
        for (ShadowMediaPlayer player : players) {
            assertFalse(player.getState() == ShadowMediaPlayer.State.STARTED);
        }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void resultScreenShowsDrawAndBotRows() throws Exception {
        // Team A is ann and cy, with cy listed in botData; team B is bo alone. The score lines
        // below show 2 wickets beside team A and 1 beside team B, so each side's line takes its
        // wicket count from the other team's wickets entry.
        JSONObject details = new JSONObject("{teamA:[{username:'ann',fullName:'Ann'},{username:'cy',fullName:'Cy'}],"
                + "teamB:[{username:'bo',fullName:'Bo'}],captains:{teamA:{username:'ann'},teamB:{username:'bo'}},"
                + "botData:['cy'],runs:{teamA:9,teamB:9,ann:5,cy:4,bo:9},wickets:{teamA:1,teamB:2,bo:2,ann:1},draw:true}");
        Intent intent = new Intent(app, MatchStatsActivity.class).putExtra("matchDetails", details.toString());
        MatchStatsActivity stats = start(MatchStatsActivity.class, intent);

        assertEquals("The match is a draw", text(stats, R.id.matchStatsWinningTeamName));
        assertEquals("9 runs, 2 wickets", text(stats, R.id.matchStatsTeamAScore));
        assertEquals("9 runs, 1 wickets", text(stats, R.id.matchStatsTeamBScore));
        LinearLayout teamA = stats.findViewById(R.id.matchStatsTeamA);
        // Rows follow the team list: row 0 is ann and row 1 is cy.
        assertEquals(2, teamA.getChildCount());
        // cy's row is coloured botPlayerColor and shows 4 runs in column 1; ann's row shows her
        // name in red and her 1 wicket in column 2.
        assertEquals(app.getColor(R.color.botPlayerColor), cell(teamA, 1, 0).getCurrentTextColor());
        assertEquals("4", cell(teamA, 1, 1).getText().toString());
        assertEquals(android.graphics.Color.RED, cell(teamA, 0, 0).getCurrentTextColor());
        assertEquals("1", cell(teamA, 0, 2).getText().toString());
        // With the xhdpi qualifier on this test, the size is checked at a density other than the
        // default one.
        AppRun.assertTextSize(R.dimen.match_stats_player_detail_font_size, cell(teamA, 0, 0));
    }

    @Test
    public void unreadableResultShowsErrorAndCloses() {
        // "{runs:" is cut-off JSON, so parsing fails and the screen must show a toast and close.
        MatchStatsActivity stats = start(MatchStatsActivity.class, new Intent(app, MatchStatsActivity.class).putExtra("matchDetails", "{runs:"));
        assertEquals("Could not read the match result", ShadowToast.getTextOfLatestToast());
        assertTrue(stats.isFinishing());
    }

    /**
     * status is added only when one is given, so the toss screen gets none.
     */
    private Intent singleIntent(Class<?> screen, String status) {
        Intent intent = new Intent(app, screen).putExtra("username", "player").putExtra("fullName", "Player");
        return status == null ? intent : intent.putExtra("status", status);
    }

    /** Plays one ball and returns the bot's number, as the screen shows it. */
    private static int ball(SingleMatchActivity match, int number) {
        // PAD holds the button for number n at index n - 1, so 6 presses PAD[5].
        click(match, AppRun.PAD[number - 1]);
        assertFalse(shown(match, R.id.matchHandNumbers));
        assertEquals("You picked " + number, text(match, R.id.matchYouSelectedNumber));
        // The bot's number is read 300 ms after the press.
        idle(300);
        String shownText = text(match, R.id.matchOpponentSelectedNumber);
        // Takes the last character of the opponent's text as a digit, e.g. a text ending in 4
        // gives '4' - '0' = 4; this holds only for single-digit numbers.
        return shownText.charAt(shownText.length() - 1) - '0';
    }

    /**
     * Each child of a team layout is a row layout, and its children are the columns.
     */
    private static android.widget.TextView cell(LinearLayout team, int row, int column) {
        View line = team.getChildAt(row);
        return (android.widget.TextView) ((LinearLayout) line).getChildAt(column);
    }
}
