/*
 * Runs the coin toss before a match against the bot and hands the result to SingleMatchActivity.
 * The player picks a face, and onCoinFaceSelected flips a random coin. The toss winner then picks
 * bat or ball: the player uses the bat and ball buttons, and the bot picks at random after a short
 * loading display. Either path ends in beginGame, which forwards username, fullName and the
 * player's status as extras and finishes this screen.
 */
package com.market.multihandcricket;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Random;

import org.json.JSONObject;

/**
 * This activity works both as TossScreen for Player (My match) x BOT (Single Play) screen
 * */
public class SingleTossActivity extends AppCompatActivity {

    /**
     * These views are switched by visibility as the toss moves on: face selection, then both
     * sides' result, then either bat/ball selection or the loading view.
     */
    private View tossBothTeamView, tossFaceSelectionView, progressView, tossBatBallSelectionView;
    /**
     * Filled at the end of onCreate's try and read by beginGame. If setup throws before the puts,
     * beginGame's getString throws, and that is only logged.
     */
    private JSONObject myDetails;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toss);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }

        myDetails = new JSONObject();
        progressView = findViewById(R.id.tossProgressView);
        tossBothTeamView = findViewById(R.id.tossBothTeamView);
        tossFaceSelectionView = findViewById(R.id.tossSelectFaceView);
        tossBatBallSelectionView = findViewById(R.id.tossSelectBatBallParent);

        try {
            // get the player details such as username, full name etc
            String username = getIntent().hasExtra("username") ? getIntent().getStringExtra("username") : "";
            String fullName = getIntent().hasExtra("fullName") ? getIntent().getStringExtra("fullName") : "";

            // set user (teamA) and bot (teamB) names
            TextView tossTeamACaptain = findViewById(R.id.tossTeamACaptain);
            TextView tossTeamBCaptain = findViewById(R.id.tossTeamBCaptain);

            tossTeamACaptain.setText(fullName);
            // The bot's name goes through Html.fromHtml, so its string resource can carry markup.
            tossTeamBCaptain.setText(Html.fromHtml(getString(R.string.single_play_bot_full_name)));

            tossFaceSelectionView.setVisibility(View.VISIBLE);

            // player sets coin face and than random toss call is made
            ImageView tossCoinHead = findViewById(R.id.tossCoinHead);
            ImageView tossCoinTail = findViewById(R.id.tossCoinTail);

            tossCoinHead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCoinFaceSelected("heads");
                }
            });

            tossCoinTail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view){
                    onCoinFaceSelected("tails");
                }
            });

            ImageView tossSelectBat = findViewById(R.id.tossSelectBat);
            ImageView tossSelectBall = findViewById(R.id.tossSelectBall);

            // The bat and ball listeners are attached now, but their parent view is shown only
            // when the player wins the toss.
            tossSelectBat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    beginGame("batting");
                }
            });

            tossSelectBall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    beginGame("bowling");
                }
            });

            myDetails.put("username", username);
            myDetails.put("fullName", fullName);

        } catch (Exception e) {
            Log.e("SingleTossError", "Error getting userdata in single toss view...", e);
        }

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // Blocks a second confirmation dialog while one is open. The cancel path resets it,
            // and confirming finishes the activity.
            boolean pressedBack = false;

            @Override
            public void handleOnBackPressed() {
                if(pressedBack) return;

                pressedBack = true;

                AlertDialog.Builder builder = new AlertDialog.Builder(SingleTossActivity.this);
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
                // The buttons are looked up only after show(), because AlertDialog creates its
                // button views at that point.
                dialog.show();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GREEN);
            }
        });
    }



    /**
     * Once the user selects the coin face, than random toss is made and result is computed is finalized
     * */
    private void onCoinFaceSelected(String userChoice) {
        // Hiding the face choices prevents a second pick after the coin is flipped.
        tossFaceSelectionView.setVisibility(View.GONE);
        tossBothTeamView.setVisibility(View.VISIBLE);

        Random r = new Random();
        String tossResult;
        // nextInt(2) returns 0 or 1 with equal odds: 0 means heads and 1 means tails.
        int coinsFace = r.nextInt(2);

        if (coinsFace < 1) {
            tossResult = "heads";
        } else {
            tossResult = "tails";
        }

        // The player's chosen face is shown on the teamA side and the other face on the bot's
        // side.
        if(userChoice.equals("heads")) {
            ((ImageView) findViewById(R.id.tossTeamAFace)).setImageResource(R.drawable.coin_head);
            ((ImageView) findViewById(R.id.tossTeamBFace)).setImageResource(R.drawable.coin_tail);
        }
        else {
            ((ImageView) findViewById(R.id.tossTeamAFace)).setImageResource(R.drawable.coin_tail);
            ((ImageView) findViewById(R.id.tossTeamBFace)).setImageResource(R.drawable.coin_head);
        }

        // When the flip matches the player's call, the player wins the toss and chooses bat or
        // ball.
        if (tossResult.equals(userChoice)) {
            findViewById(R.id.tossTeamA).setBackgroundResource(R.drawable.border_toss_win);
            findViewById(R.id.tossTeamB).setBackgroundResource(R.drawable.border_toss_loss);
            tossBatBallSelectionView.setVisibility(View.VISIBLE);
            showProgress(false, null);
        } else {
            findViewById(R.id.tossTeamB).setBackgroundResource(R.drawable.border_toss_win);
            findViewById(R.id.tossTeamA).setBackgroundResource(R.drawable.border_toss_loss);

            // The bot won the toss, so a loading message names it while it picks. The random pick
            // is passed straight through as the player's status: 0 sends "batting", 1 sends
            // "bowling".
            showProgress(true, getString(R.string.toss_captain_selecting_bat_bowl, getString(R.string.single_play_bot_full_name)));
            Random random = new Random();
            final String randomOppositeChoice;

            if (random.nextInt(2) < 1) {
                randomOppositeChoice = "batting";
            } else {
                randomOppositeChoice = "bowling";
            }

            // The pick is applied after 500 ms, so the loading message and coin animation stay
            // visible briefly before the match opens.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    beginGame(randomOppositeChoice);
                }
            }, 500);
        }

        findViewById(R.id.tossTeamAFace).setVisibility(View.VISIBLE);
        findViewById(R.id.tossTeamBFace).setVisibility(View.VISIBLE);
    }



    /**
     * Shows or hides progress bar based on boolean parameter
     * */
    private void showProgress(boolean show, String text) {
        // Scales the coin's width from 0 to 1 around its centre, reversing forever every 600 ms,
        // so the coin looks as if it is flipping edge-on.
        final ImageView tossLoadingCoin = findViewById(R.id.tossLoadingCoin);

        if(show) {
            ((TextView) findViewById(R.id.tossLoadingText)).setText(text);
            ScaleAnimation animation= new ScaleAnimation(0,1,1,1, ScaleAnimation.RELATIVE_TO_SELF,0.5f,ScaleAnimation.RELATIVE_TO_SELF,0.5f);
            animation.setDuration(600);
            animation.setRepeatCount(ScaleAnimation.INFINITE);
            animation.setRepeatMode(ScaleAnimation.REVERSE);
            tossLoadingCoin.startAnimation(animation);
            progressView.setVisibility(View.VISIBLE);
        }
        else {
            // The animation is cleared because it repeats forever and would otherwise keep running
            // on the hidden coin.
            tossLoadingCoin.clearAnimation();
            progressView.setVisibility(View.GONE);
        }
    }


    /**
     * Once toss calculation is completed, we move to the match activity with intent extras(status, username, fullName)
     * */
    private void beginGame(String status) {
        // status is from the player's side and becomes myStatus in the match screen.
        Intent singleMatchIntent = new Intent(SingleTossActivity.this, SingleMatchActivity.class);

        try {
            singleMatchIntent.putExtra("username", myDetails.getString("username"));
            singleMatchIntent.putExtra("fullName", myDetails.getString("fullName"));
            singleMatchIntent.putExtra("status", status);
            startActivity(singleMatchIntent);
            // Finishing here removes the toss from the back stack, so leaving the match does not
            // return to it.
            finish();
        } catch (Exception ex) {
            Log.e("SingleTossError", "Error starting single game...", ex);
        }
    }
}
