/*
 * Tests the profile screens against the running server. Figures on one's own and another user's
 * profile must equal what /userDetails returns, the lookup field rejects bad input, and an unknown
 * name closes the profile with a toast. Editing the full name is checked on screen, on the server,
 * in shared preferences and finally on the main screen. setUp creates a saved account for a new
 * username before each test, and its token serves both the screens and the direct server calls.
 */
package com.market.multihandcricket;

import static com.market.multihandcricket.AccountTest.assertError;
import static com.market.multihandcricket.AccountTest.mainIntent;
import static com.market.multihandcricket.AppRun.await;
import static com.market.multihandcricket.AppRun.click;
import static com.market.multihandcricket.AppRun.follow;
import static com.market.multihandcricket.AppRun.shown;
import static com.market.multihandcricket.AppRun.start;
import static com.market.multihandcricket.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Profiles against the running stand-in: one's own, another user's, and editing one's full name. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The edit test reads the saved full name from these preferences.
     */
    private final SharedPreferences prefs = StandIn.prefs();
    private String username;
    private String authToken;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        AppRun.setUpHost();
        username = StandIn.newUsername("fay");
        authToken = StandIn.savedAccount(username, "Fay Wong");
    }

    @Test
    public void profilesShowTheServersFigures() throws Exception {
        ProfileActivity own = AppRun.openOwnProfile(username, authToken);
        assertFigures(own, username);
        // Only one's own profile shows the edit button; the other user's profile below must hide
        // it.
        assertTrue(shown(own, R.id.profileEditFullName));

        String other = StandIn.newUsername("gus");
        StandIn.register(other, "secret1", "Gus Hall");
        MainActivity main = start(MainActivity.class, mainIntent(username, "Fay Wong", authToken));
        EditText input = main.findViewById(R.id.mainPageViewOtherUserProfileInput);
        // Three lookups in turn: empty input, then a trailing space, then the name in upper case;
        // only the last passes the checks, and it must open the same user's profile as the
        // lowercase name.
        click(main, R.id.mainPageViewOtherUserProfileButton);
        assertError(main, R.id.mainPageViewOtherUserProfileInput, "This field is required");
        input.setText(other + " ");
        click(main, R.id.mainPageViewOtherUserProfileButton);
        assertError(main, R.id.mainPageViewOtherUserProfileInput, "Remove the spaces at the start or end");
        input.setText(other.toUpperCase());
        click(main, R.id.mainPageViewOtherUserProfileButton);
        ProfileActivity theirs = follow(ProfileActivity.class);
        assertFigures(theirs, other);
        assertEquals("Full Name: Gus Hall", text(theirs, R.id.profileFullName));
        assertFalse(shown(theirs, R.id.profileEditFullName));

        // A fresh username that was never registered opens the profile screen, which then finishes
        // itself after a toast.
        input.setText(StandIn.newUsername("nobody"));
        click(main, R.id.mainPageViewOtherUserProfileButton);
        ProfileActivity unknown = follow(ProfileActivity.class);
        await(unknown::isFinishing);
        assertEquals("No such user", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editOwnFullNameChecksItSavesItAndMainShowsIt() throws Exception {
        // Main is built, then paused and stopped as it would be behind the profile screen, so
        // resuming it later shows whether it picks up the new name.
        ActivityController<MainActivity> mainController =
                Robolectric.buildActivity(MainActivity.class, mainIntent(username, "Fay Wong", authToken)).setup();
        mainController.pause().stop();
        ProfileActivity profile = AppRun.openOwnProfile(username, authToken);
        click(profile, R.id.profileEditFullName);
        assertTrue(shown(profile, R.id.profileFullNameEditOverlay));
        EditText input = profile.findViewById(R.id.profileEditFullNameInput);

        // Each bad value must be rejected on screen; the check after the third confirms the server
        // still holds the old name.
        input.setText("");
        click(profile, R.id.profileConfirmNewFullNameButton);
        assertError(profile, R.id.profileEditFullNameInput, "This field is required");
        input.setText("Fay ");
        click(profile, R.id.profileConfirmNewFullNameButton);
        assertError(profile, R.id.profileEditFullNameInput, "Remove the spaces at the start or end");
        // Two characters is one below the allowed 3.
        input.setText("Fa");
        click(profile, R.id.profileConfirmNewFullNameButton);
        assertError(profile, R.id.profileEditFullNameInput, "Full name must be 3 to 30 characters long");
        assertEquals("Fay Wong", userDetails(username).getString("fullName"));

        input.setText("Fay Wong Li");
        click(profile, R.id.profileConfirmNewFullNameButton);
        // The loading view hiding marks the end of the save, after which both screen and server
        // must hold the new name.
        await(() -> !shown(profile, R.id.profileLoading));
        assertEquals("Full Name: Fay Wong Li", text(profile, R.id.profileFullName));
        assertEquals("Fay Wong Li", userDetails(username).getString("fullName"));

        // Going back finishes the profile, and by then the new name must be in preferences for
        // main to show it once resumed.
        profile.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(profile.isFinishing());
        assertEquals("Fay Wong Li", prefs.getString("fullName", null));
        mainController.restart().start().resume();
        assertEquals("Fay Wong Li", text(mainController.get(), R.id.mainPageFullName));
    }

    /**
     * Asks the server, as the test user, for another user's details, so figures are compared with
     * the server's own values and not with fixed numbers.
     */
    private JSONObject userDetails(String other) throws Exception {
        return StandIn.post("/userDetails", new JSONObject().put("username", username).put("authToken", authToken)
                .put("otherUsername", other));
    }

    /**
     * Pairs each of the eight figure views with the key at the same index, so ids and keys must
     * keep the same order and length. Each view must show the bare value as getString renders it,
     * with no prefix, unlike the username line.
     */
    private void assertFigures(ProfileActivity profile, String other) throws Exception {
        JSONObject details = userDetails(other);
        assertEquals("Username: " + other, text(profile, R.id.profileUsername));
        int[] ids = {R.id.profileMatchesPlayed, R.id.profileMatchesWon, R.id.profileMatchesLost,
                R.id.profileMatchesDrawn, R.id.profileMatchesHosted, R.id.profileMatchesCaptained,
                R.id.profileRunsScored, R.id.profileWicketsTaken};
        String[] keys = {"matchesPlayed", "matchesWon", "matchesLost", "matchesDrawn", "matchesHosted",
                "matchesCaptained", "runsScored", "wicketsTaken"};
        for (int i = 0; i < ids.length; i++) {
            // The key is the failure message, naming the figure that differs.
            assertEquals(keys[i], details.getString(keys[i]), text(profile, ids[i]));
        }
    }
}
