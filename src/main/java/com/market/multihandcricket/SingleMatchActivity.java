/*
 * Runs a one-on-one hand cricket match between the player (teamA) and a bot (teamB). Each side
 * bats one innings, and that innings ends at its first wicket. onCreate builds the shared
 * matchDetails JSON from the username, fullName and status extras and starts the first innings.
 * Each tap on a number goes through selectHandNumber, which draws the bot's number, and then to
 * matchUpdate. matchUpdate adds the batsman's number as runs unless both numbers match, which is a
 * wicket, then ends the innings or the match and schedules UI resets with delayed posts. A
 * finished match is serialized into extras for MatchStatsActivity.
 */
package com.market.multihandcricket;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This activity is used when user wants to play against the bot
 * */

public class SingleMatchActivity extends AppCompatActivity {

    /**
     * Holds the player's username and fullName. The same object is stored in the teamA array and
     * as the teamA captain, so any later put on it shows in both places.
     */
    private JSONObject myDetails;
    /**
     * Holds the whole match state that is sent to the stats screen. Under "runs", a team key
     * exists only once that team's innings has started, because startInning writes 0. matchUpdate
     * uses the presence of that key to tell the first innings from the second. "wickets" is keyed
     * by the team or player who took the wicket.
     */
    private JSONObject matchDetails;
    private Random myRandom;
    private View progressView, matchPlayingView, rootView;
    /**
     * Holds "batting" or "bowling" from the player's side. Any other value, including the empty
     * default, takes the bowling branch in startInning and matchUpdate.
     */
    private String myStatus;
    /**
     * matchFinished is set only by matchUpdate and is never cleared. soundState and vibrationState
     * come from preferences and default to true.
     */
    private boolean matchFinished, soundState, vibrationState;
    /**
     * Both players are created once in onCreate and released in onDestroy, so each effect is
     * replayed with start() on the same instance.
     */
    private MediaPlayer hitSixSound, wicketTakenSound;
    private Vibrator phoneVibrator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match);

        // setStatusBarColor and the system bar flag exist only from Lollipop, so older devices
        // keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }

        // The root view is used as the target for postDelayed, so those runnables run on the main
        // thread and can touch views directly.
        rootView = findViewById(android.R.id.content).getRootView();
        matchFinished = false;
        myDetails = new JSONObject();
        matchDetails = new JSONObject();
        progressView = findViewById(R.id.matchProgressView);
        matchPlayingView = findViewById(R.id.matchPlayingView);
        myRandom = new Random();
        hitSixSound = MediaPlayer.create(getBaseContext(), R.raw.six_hit);
        wicketTakenSound = MediaPlayer.create(getBaseContext(), R.raw.howazzat);
        phoneVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // A single try wraps the listener setup and the match construction. An exception anywhere
        // here is only logged and skips everything after it, including startInning.
        try {
            // functions for each hand number when player presses
            findViewById(R.id.matchNumberOne).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectHandNumber(1);
                }
            });
            findViewById(R.id.matchNumberTwo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectHandNumber(2);
                }
            });
            findViewById(R.id.matchNumberThree).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectHandNumber(3);
                }
            });
            findViewById(R.id.matchNumberFour).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectHandNumber(4);
                }
            });
            findViewById(R.id.matchNumberFive).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectHandNumber(5);
                }
            });
            findViewById(R.id.matchNumberSix).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectHandNumber(6);
                }
            });

            // get the player data and game status from the toss activity
            String username = getIntent().hasExtra("username") ? getIntent().getStringExtra("username") : "", fullName =
                    getIntent().hasExtra("fullName") ? getIntent().getStringExtra("fullName") : "";
            // A missing status extra leaves myStatus null, so it is set to an empty string. Later
            // code treats that as bowling.
            if (getIntent().hasExtra("status")) myStatus = getIntent().getStringExtra("status");
            if (myStatus == null) myStatus = "";

            // prepare team and player information for teamA and teamB since this is single match between player vs bot
            myDetails.put("username", username);
            myDetails.put("fullName", fullName);

            JSONArray teams = new JSONArray();

            teams.put(myDetails);

            matchDetails.put("teamA", teams);

            JSONObject botDetails = new JSONObject();

            botDetails.put("username", getString(R.string.single_play_bot_username));
            botDetails.put("fullName", getString(R.string.single_play_bot_full_name));

            teams = new JSONArray();

            teams.put(botDetails);
            matchDetails.put("teamB", teams);

            JSONObject captains = new JSONObject();

            captains.put("teamA", myDetails);
            captains.put("teamB", botDetails);

            matchDetails.put("captains", captains);

            JSONArray botDataUsernames = new JSONArray();
            botDataUsernames.put(getString(R.string.single_play_bot_username));
            matchDetails.put("botData", botDataUsernames);

            // runs and wickets start empty. Keys are added as innings start and wickets fall, and
            // updateBothTeamStatus shows 0 for any key that is still absent.
            matchDetails.put("runs", new JSONObject());

            matchDetails.put("wickets", new JSONObject());

            // The status panels are drawn before startInning, so both show 0 runs and 0 wickets at
            // the start.
            updateBothTeamStatus();
            startInning();
        } catch (Exception e) {
            Log.e("SingleMatchError", "Error getting userdata in single match view...", e);
        }

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // pressedBack stops a second dialog from opening while one is showing. Only the cancel
            // path resets it, because confirming finishes the activity.
            boolean pressedBack = false;

            @Override
            public void handleOnBackPressed() {
                if(pressedBack) return;

                pressedBack = true;

                AlertDialog.Builder builder = new AlertDialog.Builder(SingleMatchActivity.this);
                builder.setMessage(R.string.go_back_to_main_statement);
                builder.setTitle(getString(R.string.go_back_to_main_title));
                builder.setPositiveButton(R.string.go_back_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
                builder.setNegativeButton(R.string.go_back_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // cancel() fires the OnCancelListener below, which re-arms the back guard.
                        // Tapping outside the dialog or pressing back also reaches that listener.
                        dialogInterface.cancel();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pressedBack = false;
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
                // The buttons are looked up only after show(), because AlertDialog creates its
                // button views at that point.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GREEN);
            }
        });

        // The preferences are read after the match is set up. soundState and vibrationState are
        // used only from tap-driven callbacks, which can run only after onCreate returns.
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.save_shared_pref_key), MODE_PRIVATE);

        soundState = sharedPreferences.getBoolean(getString(R.string.save_sound_state_key), true);
        vibrationState = sharedPreferences.getBoolean(getString(R.string.save_vibration_state_key), true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hitSixSound.release();
        wicketTakenSound.release();
    }



    /**
     * Highlights the batting team's status panel and clears the other one. Any value other than
     * "teamA" highlights teamB.
     */
    private void setTeamPlayingBorder(String whichTeam) {
        if(whichTeam.equals("teamA")) {
            findViewById(R.id.matchTeamAStatus).setBackgroundResource(R.drawable.border_match_team_status);
            findViewById(R.id.matchTeamBStatus).setBackground(null);
        }
        else {
            findViewById(R.id.matchTeamBStatus).setBackgroundResource(R.drawable.border_match_team_status);
            findViewById(R.id.matchTeamAStatus).setBackground(null);

        }
    }


    /**
     * When team wicket or runs get updated, also update team statuses (wickets | runs)
     * */
    private void updateBothTeamStatus() {
        // Each panel shows its team's runs together with the wickets the other team took. For
        // example, once the player is out for 9, panel A shows 9 runs and 1 wicket, read from
        // wickets.teamB.
        try {
            int teamARuns, teamBRuns, teamAWickets, teamBWickets;

            // A missing key means that innings has not begun or no wicket has fallen yet, so the
            // value is shown as 0.
            if(matchDetails.getJSONObject("runs").has("teamA")) {
                teamARuns = matchDetails.getJSONObject("runs").getInt("teamA");
            }
            else teamARuns = 0;

            if(matchDetails.getJSONObject("runs").has("teamB")) {
                teamBRuns = matchDetails.getJSONObject("runs").getInt("teamB");
            }
            else teamBRuns = 0;

            if(matchDetails.getJSONObject("wickets").has("teamA")) {
                teamAWickets = matchDetails.getJSONObject("wickets").getInt("teamA");
            }
            else teamAWickets = 0;

            if(matchDetails.getJSONObject("wickets").has("teamB")) {
                teamBWickets = matchDetails.getJSONObject("wickets").getInt("teamB");
            }
            else teamBWickets = 0;

            ((TextView) findViewById(R.id.matchTeamAStatus)).setText(
                    Html.fromHtml(getString(R.string.match_team_a_status, teamARuns, teamBWickets))
            );

            ((TextView) findViewById(R.id.matchTeamBStatus)).setText(
                    Html.fromHtml(getString(R.string.match_team_b_status, teamBRuns, teamAWickets))
            );
        } catch (Exception e) {
            Log.e("SingleMatchError", "Error updating team statuses", e);
        }
    }



    /**
     * Each inning we need to set runs and add border to team which is currently playing
     * */
    private void startInning() {
        // Writing 0 for the batting team both resets its score and marks its innings as begun. The
        // has("teamA") and has("teamB") checks in matchUpdate depend on this. The playing view is
        // made visible again here because showProgress(true) hides it between innings.
        try {
            // Any status other than "batting" falls to the else branch, where the bot bats and the
            // player bowls.
            if(myStatus.equals("batting")) {
                setTeamPlayingBorder("teamA");
                ((TextView) findViewById(R.id.matchSelectNumber)).setText(R.string.match_number_to_hit);
                matchPlayingView.setVisibility(View.VISIBLE);
                matchDetails.getJSONObject("runs").put("teamA", 0);
            }
            else {
                setTeamPlayingBorder("teamB");
                ((TextView) findViewById(R.id.matchSelectNumber)).setText(R.string.match_number_to_bowl);
                matchPlayingView.setVisibility(View.VISIBLE);
                matchDetails.getJSONObject("runs").put("teamB", 0);
            }
        } catch (Exception e) {
            Log.d("SingleMatchError", "Error starting an inning in single match view", e);
        }
    }



    /**
     * Hides all relevant textviews, generates random number for the bot and after 0.3s calls matchUpdate
     * */
    private void selectHandNumber(final int yourNum) {
        try {
            // Hiding the number pad blocks further taps until removePlayingTexts shows it again.
            // That happens 1500 ms after matchUpdate runs, or about 1800 ms after the tap.
            findViewById(R.id.matchHandNumbers).setVisibility(View.GONE);
            findViewById(R.id.matchSelectNumber).setVisibility(View.GONE);

            final TextView youSelectedNumber = findViewById(R.id.matchYouSelectedNumber);
            youSelectedNumber.setText(Html.fromHtml(getString(R.string.match_you_selected_num, yourNum)));
            youSelectedNumber.setVisibility(View.VISIBLE);
            // nextInt(6) + 1 gives a uniform 1 to 6. The number is drawn at tap time, before the
            // 300 ms pause.
            final int opponentNum = myRandom.nextInt(6) + 1;
            // A Handler built without arguments uses the calling thread's looper. Here that is the
            // main thread, since this method runs from a click listener.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    matchUpdate(yourNum, opponentNum);
                }
            }, 300);
        } catch (Exception e) {
            Log.e("SingleMatchError", "Error selecting hand number...", e);
        }
    }



    /**
     * Shows or Hides progress bar based on boolean parameter and also sets the text for progress bar
     * */
    private void showProgress(boolean show, String text) {
        // Hiding the progress view does not restore matchPlayingView. startInning makes it visible
        // again.
        if (show) {
            progressView.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.matchLoadingText)).setText(text);
            matchPlayingView.setVisibility(View.GONE);
            findViewById(R.id.matchBothTeamsStatus).setVisibility(View.GONE);
        } else {
            progressView.setVisibility(View.GONE);
            findViewById(R.id.matchBothTeamsStatus).setVisibility(View.VISIBLE);
        }
    }



    /**
     * This function is used to update the runs according to the user and opponent's hand number
     * We also need to determine if batsman is out and determine if should jump to next inning or end match
     * */
    private void matchUpdate(int yourNum, int opponentNum) {
        try {
            // flag is used to indicate if the inning came to end due to batsman getting OUT
            boolean inningEnded = false;

            TextView updateText = findViewById(R.id.matchOpponentSelectedNumber);

            // The bot's number is labelled by its role: as bowler when the player bats, as batsman
            // otherwise.
            if(myStatus.equals("batting")) {
                updateText.setText(Html.fromHtml(getString(R.string.match_bowler_selected, getString(R.string.single_play_bot_full_name), opponentNum)));
            }
            else {
                updateText.setText(Html.fromHtml(getString(R.string.match_batsman_selected, getString(R.string.single_play_bot_full_name), opponentNum)));
            }

            updateText.setVisibility(View.VISIBLE);

            // Matching numbers mean a wicket, and the innings ends at once.
            if(yourNum == opponentNum) {
                // wicket taken and check if first inning is ending
                if(myStatus.equals("batting")) {
                    vibratePhone("wicketTaken");
                    findViewById(R.id.matchYouOut).setVisibility(View.VISIBLE);

                    // If teamB already has a runs key, the bot batted first, so this wicket ends
                    // the match. Otherwise the player switches to bowling for the second innings.
                    // For example, if the player opens and is out at 14, only teamA exists, so
                    // myStatus becomes "bowling".
                    if(matchDetails.getJSONObject("runs").has("teamB")) matchFinished = true;
                    else {
                        myStatus = "bowling";
                        inningEnded = true;
                    }

                    // The wicket is credited to the taker: teamB and the bot's username. The value
                    // is always 1 because an innings ends at its first wicket.
                    matchDetails.getJSONObject("wickets").put("teamB", 1);
                    matchDetails.getJSONObject("wickets").put(getString(R.string.single_play_bot_username), 1);
                }
                else {
                    // When the player takes a wicket, a sound plays. When the player is out (the
                    // branch above), the phone vibrates instead.
                    makeSound("wicketTaken");
                    findViewById(R.id.matchYouTookWicket).setVisibility(View.VISIBLE);

                    // Mirrors the branch above. If teamA has already batted, the bot's wicket ends
                    // the match; otherwise the player bats next.
                    if(matchDetails.getJSONObject("runs").has("teamA")) matchFinished = true;
                    else {
                        myStatus = "batting";
                        inningEnded = true;
                    }

                    matchDetails.getJSONObject("wickets").put(myDetails.getString("username"), 1);
                    matchDetails.getJSONObject("wickets").put("teamA", 1);
                }
            }
            else {
                // wicket is not taken
                if(myStatus.equals("batting")) {
                    // The batsman's own number becomes the runs for this ball. For example, with
                    // teamA on 10, the player shows 4 and the bot shows 2, so teamA moves to 14.
                    if(yourNum == 6) makeSound("hitSix");

                    // getInt relies on startInning having written teamA as 0 when this innings
                    // began.
                    int totalRuns = matchDetails.getJSONObject("runs").getInt("teamA");
                    totalRuns = totalRuns + yourNum;

                    matchDetails.getJSONObject("runs").put("teamA", totalRuns);
                    // The player's individual score is kept equal to the team total, since the
                    // team has one player.
                    matchDetails.getJSONObject("runs").put(myDetails.getString("username"), totalRuns);

                    // check if end game and team winner is done
                    if(matchDetails.getJSONObject("runs").has("teamB") && totalRuns > matchDetails.getJSONObject("runs").getInt("teamB")) {
                        matchFinished = true;
                    }
                }
                else {
                    // A six by the bot triggers a vibration rather than a sound.
                    if(opponentNum == 6) vibratePhone("hitSix");

                    int totalRuns = matchDetails.getJSONObject("runs").getInt("teamB");
                    totalRuns = totalRuns + opponentNum;

                    matchDetails.getJSONObject("runs").put(getString(R.string.single_play_bot_username), totalRuns);
                    matchDetails.getJSONObject("runs").put("teamB", totalRuns);

                    // check if end the game and team winner is done
                    if(matchDetails.getJSONObject("runs").has("teamA") && totalRuns > matchDetails.getJSONObject("runs").getInt("teamA")) {
                        matchFinished = true;
                    }
                }
            }

            updateBothTeamStatus();

            // if inning ended than prepare for starting another inning
            if(inningEnded) {
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(true, getString(R.string.match_loading_next_inning));

                        rootView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showProgress(false, null);
                                startInning();
                            }
                        }, 1700);
                    }
                }, 1200);
            }

            // removePlayingTexts is scheduled after every ball, including one that ends an innings
            // or the match.
            removePlayingTexts();

            if(matchFinished) {
                try {
                    // Both run keys exist here, because the match can finish only in the second
                    // innings. For example, teamA on 20 with the bot out at 20 is a draw, while
                    // the bot reaching 21 makes teamB the winner.
                    int teamARuns = matchDetails.getJSONObject("runs").getInt("teamA");
                    int teamBRuns = matchDetails.getJSONObject("runs").getInt("teamB");

                    if (teamARuns == teamBRuns) {
                        matchDetails.put("draw", true);
                    }
                    else if (teamARuns > teamBRuns) {
                        matchDetails.put("winner", "teamA");
                    }
                    else {
                        matchDetails.put("winner", "teamB");
                    }

                    final Intent matchStats = new Intent(this, MatchStatsActivity.class);

                    matchStats.putExtra("username", myDetails.getString("username"));
                    matchStats.putExtra("fullName", myDetails.getString("fullName"));

                    // The stats screen receives the whole match state, including the draw or
                    // winner key set just above, as a JSON string.
                    matchStats.putExtra("matchDetails", matchDetails.toString());

                    // The loading view appears at 1200ms and the stats screen opens at 3000ms,
                    // unless the player has left the match by then. finish() removes this match
                    // from the back stack.
                    rootView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showProgress(true, getString(R.string.match_loading_stats));
                        }
                    }, 1200);

                    rootView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(isFinishing()) return;
                            startActivity(matchStats);
                            finish();
                        }
                    }, 3000);
                } catch (Exception e) {
                    Log.e("SingleMatchError", "Error moving to match stats...", e);
                }
            }
        } catch (Exception e) {
            Log.e("SingleMatchError", "Error updating game details...", e);
        }
    }



    /**
     * This function is responsible for removing all the playing textviews like selected numbers, out, wickets,
     * change in batsman, bowler etc
     * */
    private void removePlayingTexts() {
        // After 1500 ms, clears the texts from the last ball and shows the number pad and prompt
        // again for the next tap.
        try {
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.matchYouSelectedNumber).setVisibility(View.GONE);
                    findViewById(R.id.matchOpponentSelectedNumber).setVisibility(View.GONE);
                    findViewById(R.id.matchYouOut).setVisibility(View.GONE);
                    findViewById(R.id.matchYouTookWicket).setVisibility(View.GONE);
                    findViewById(R.id.matchYourOverFinished).setVisibility(View.GONE);
                    findViewById(R.id.matchBatsmanChange).setVisibility(View.GONE);
                    findViewById(R.id.matchBowlerChange).setVisibility(View.GONE);
                    findViewById(R.id.matchHandNumbers).setVisibility(View.VISIBLE);
                    findViewById(R.id.matchSelectNumber).setVisibility(View.VISIBLE);
                }
            }, 1500);
        } catch (Exception e) {
            Log.e("SingleMatchError", "Error trying to remove playing text views...", e);
        }
    }



    /**
     * Plays nothing when sound is off. Names other than "hitSix" and "wicketTaken" are ignored.
     */
    private void makeSound(String soundName) {
        if(soundState) {
            if(soundName.equals("hitSix")) hitSixSound.start();
            else if(soundName.equals("wicketTaken")) wicketTakenSound.start();
        }
    }



    /**
     * Both event names produce the same vibration. Nothing happens when vibration is off or the
     * name is unknown.
     */
    private void vibratePhone(String vibrationName) {
        if(vibrationState) {
            if(vibrationName.equals("hitSix")) createVibration();
            else if(vibrationName.equals("wicketTaken")) createVibration();
        }
    }


    private void createVibration() {
        // VibrationEffect exists only from API 26. Older devices use the duration-only call for
        // the same 500 ms buzz.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            phoneVibrator.vibrate(VibrationEffect.createOneShot(500,VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            //deprecated in API 26
            phoneVibrator.vibrate(500);
        }
    }

}
