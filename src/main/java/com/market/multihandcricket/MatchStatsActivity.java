/*
 * Shows the final scoreboard of a finished match from a JSON string passed as the matchDetails
 * intent extra. onCreate parses it, sets the result line and each team's score, then adds one row
 * per player for each team through getPlayerStatsView. That method looks up each player's runs and
 * wickets by username in the same runs and wickets objects that hold the team totals. Bot and
 * captain flags are written onto the player objects before rows are built, so a row can colour the
 * name. System back is swallowed, and only the back button or a parse failure finishes the screen,
 * the latter with an error toast.
 */
package com.market.multihandcricket;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchStatsActivity extends AppCompatActivity {

    /**
     * Kept as a field so getPlayerStatsView can read the per-player runs and wickets.
     */
    private JSONObject matchDetails;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_stats);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }

        // An enabled callback takes over system back and only logs, so the screen stays until the
        // back button is used.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Log.d("MatchStatsDebug", "Back pressed, but I'm not going back !");
            }
        });

        matchDetails = new JSONObject();
        Button backButton = findViewById(R.id.matchStatsBackToMainPageButton);

        try {

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack(null);
                }
            });

            // Receive match details
            String matchDetailsString = "";
            if (getIntent().hasExtra("matchDetails")) {
                matchDetailsString = getIntent().getStringExtra("matchDetails");
            }
            // A null extra becomes "", and new JSONObject("") throws, so missing data always lands
            // in the catch and closes the screen.
            if (matchDetailsString == null) {
                matchDetailsString = "";
            }
            matchDetails = new JSONObject(matchDetailsString);

            // Set winner and scores
            if (matchDetails.has("draw")) {
                ((TextView) findViewById(R.id.matchStatsWinningTeamName)).setText(R.string.match_stats_draw);
            } else {
                // winner is read only when there is no draw key. Any value other than "teamA"
                // shows the team B message.
                if (matchDetails.getString("winner").equals("teamA")) {
                    ((TextView) findViewById(R.id.matchStatsWinningTeamName)).setText(R.string.match_stats_team_a_wins);
                } else {
                    ((TextView) findViewById(R.id.matchStatsWinningTeamName)).setText(R.string.match_stats_team_b_wins);
                }
            }

            // runs must hold teamA and teamB totals, or getInt throws into the catch. Missing
            // wicket totals default to 0. Team A's score line pairs runA with wickB, and team B's
            // pairs runB with wickA.
            int runA = matchDetails.getJSONObject("runs").getInt("teamA");
            int runB = matchDetails.getJSONObject("runs").getInt("teamB");
            int wickA = 0;
            int wickB = 0;
            if (matchDetails.getJSONObject("wickets").has("teamB"))
                wickB = matchDetails.getJSONObject("wickets").getInt("teamB");
            if (matchDetails.getJSONObject("wickets").has("teamA"))
                wickA = matchDetails.getJSONObject("wickets").getInt("teamA");

            ((TextView) findViewById(R.id.matchStatsTeamAScore)).setText(Html.fromHtml(getString(R.string.match_stats_team_runs_wickets, runA, wickB)));
            ((TextView) findViewById(R.id.matchStatsTeamBScore)).setText(Html.fromHtml(getString(R.string.match_stats_team_runs_wickets, runB, wickA)));

            // For each team, add a row per player with their full name, runs and wickets
            String captainA = matchDetails.getJSONObject("captains").getJSONObject("teamA").getString("username");
            // Each captain's username is used below to flag that player's row.
            String captainB = matchDetails.getJSONObject("captains").getJSONObject("teamB").getString("username");

            JSONObject botData = null;
            if (matchDetails.has("botData")) {
                // toJSONObject uses the array as both names and values, so ["b1","b2"] becomes
                // {"b1":"b1","b2":"b2"}, and has(username) then checks membership. An empty array
                // yields null, which skips bot marking.
                JSONArray botDataArray = matchDetails.getJSONArray("botData");
                botData = botDataArray.toJSONObject(botDataArray);
            }

            JSONArray teamA = matchDetails.getJSONArray("teamA");
            LinearLayout teamALayout = findViewById(R.id.matchStatsTeamA);
            for (int i = 0; i < teamA.length(); i++) {
                JSONObject currentPlayer = teamA.getJSONObject(i);
                // The bot check comes first, so a bot captain gets only isBot and is coloured as a
                // bot. Only the presence of these keys is read later.
                if (botData != null && botData.has(currentPlayer.getString("username"))) {
                    currentPlayer.put("isBot", true);
                } else if (currentPlayer.getString("username").equals(captainA)) {
                    currentPlayer.put("amICaptain", true);
                }
                // A null row from getPlayerStatsView makes addView throw, which ends in the catch
                // and closes the screen.
                teamALayout.addView(getPlayerStatsView(currentPlayer));
            }

            JSONArray teamB = matchDetails.getJSONArray("teamB");
            LinearLayout teamBLayout = findViewById(R.id.matchStatsTeamB);
            for (int i = 0; i < teamB.length(); i++) {
                JSONObject currentPlayer = teamB.getJSONObject(i);
                if (botData != null && botData.has(currentPlayer.getString("username"))) {
                    currentPlayer.put("isBot", true);
                } else if (currentPlayer.getString("username").equals(captainB)) {
                    currentPlayer.put("amICaptain", true);
                }
                teamBLayout.addView(getPlayerStatsView(currentPlayer));
            }

        } catch (Exception e) {
            Log.e("MatchStatsError", "Error getting match stats...", e);
            // Any parse or layout error reports a generic match-stats toast and finishes.
            goBack(getString(R.string.error_match_stats));
        }

    }

    /**
     * The button passes null for a silent finish, and error paths pass the message to toast first.
     */
    private void goBack(String text) {
        if (text != null) {
            Toast.makeText(getBaseContext(), text, Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    /**
     * Builds a row of three bordered, centred cells: name, runs, wickets. The weights 1.5, 1 and 1
     * over a sum of 3.5 give the name about 43% of the width and each number about 29%.
     */
    private LinearLayout getPlayerStatsView(JSONObject currentPlayer) {
        try {

            LinearLayout ll = new LinearLayout(getBaseContext());
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setWeightSum(3.5f);
            ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            int wickets, runs;
            String fullName = currentPlayer.getString("fullName");

            TextView fullNameTextView = new TextView(getBaseContext());
            fullNameTextView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.5f));
            fullNameTextView.setText(fullName);

            // Bot colour takes precedence over captain red, and everyone else is black.
            if (currentPlayer.has("isBot")) {
                fullNameTextView.setTextColor(getResources().getColor(R.color.botPlayerColor));
            } else if (currentPlayer.has("amICaptain")) {
                fullNameTextView.setTextColor(Color.RED);
            } else {
                fullNameTextView.setTextColor(Color.BLACK);
            }

            // getDimension already returns pixels, so the size is set in PX units to avoid scaling
            // it twice.
            fullNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.match_stats_player_detail_font_size));
            fullNameTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            fullNameTextView.setBackgroundResource(R.drawable.border_match_stats);

            // Player entries share the runs and wickets objects with the team totals and are keyed
            // by username. A player with no entry shows 0.
            if (matchDetails.getJSONObject("runs").has(currentPlayer.getString("username"))) {
                runs = matchDetails.getJSONObject("runs").getInt(currentPlayer.getString("username"));
            } else {
                runs = 0;
            }

            if (matchDetails.getJSONObject("wickets").has(currentPlayer.getString("username"))) {
                wickets = matchDetails.getJSONObject("wickets").getInt(currentPlayer.getString("username"));
            } else {
                wickets = 0;
            }

            TextView runValueTextView = new TextView(getBaseContext());
            runValueTextView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            runValueTextView.setText(String.valueOf(runs));
            runValueTextView.setTextColor(Color.BLACK);
            runValueTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.match_stats_player_detail_font_size));
            runValueTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            runValueTextView.setBackgroundResource(R.drawable.border_match_stats);

            TextView wicketValueTextView = new TextView(getBaseContext());
            wicketValueTextView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            wicketValueTextView.setText(String.valueOf(wickets));
            wicketValueTextView.setTextColor(Color.BLACK);
            wicketValueTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.match_stats_player_detail_font_size));
            wicketValueTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            wicketValueTextView.setBackgroundResource(R.drawable.border_match_stats);

            ll.addView(fullNameTextView);
            ll.addView(runValueTextView);
            ll.addView(wicketValueTextView);

            ll.setGravity(Gravity.CENTER);

            return ll;

        } catch (Exception e) {
            Log.e("MatchStatsError", "Error creating player stat view...", e);
        }
        // Reached only after an exception, and the caller's addView then fails on the null.
        return null;
    }

}
