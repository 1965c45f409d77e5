/*
 * Checks the account flows from the user's side: registering, logging in, logging in
 * automatically, the notification lists, the main screen's single-game button and the settings
 * actions. Each test starts a screen with AppRun, types into its fields and taps its buttons, then
 * lets the main looper run with await until the app's reply shows. Once the reply shows, the test
 * checks the field errors, the toasts, the saved preferences and the intent for the next screen.
 * setUp runs before each test so every test starts with StandIn running and AppRun's lists of
 * players and screens emptied. mainIntent and assertError are also used by MultiplayerTest.
 */
package com.market.multihandcricket;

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
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Accounts against the running stand-in: register, log in, notifications, main screen, settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Used only to read the share text resource, so the assertion follows the string resource
     * rather than a copy of it.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The tests seed this store before a screen starts, and read it afterwards to see what the app
     * saved after registering, logging in or logging out.
     */
    private final SharedPreferences prefs = StandIn.prefs();

    @Before
    public void setUp() throws Exception {
        // StandIn is started before the host setup, since every test reaches it through StandIn
        // calls or the screens it starts.
        StandIn.start();
        AppRun.setUpHost();
    }

    @Test
    public void registerChecksTheFormThenSavesTheAccount() throws Exception {
        // Registering this name first makes the later valid-looking form fail with the taken-name
        // error.
        String taken = StandIn.newUsername("reg");
        StandIn.register(taken, "secret1", "Taken User");
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.registerHere);
        // follow waits until the login screen asks for the register screen, checks the class and
        // starts it from that intent.
        RegisterActivity register = follow(RegisterActivity.class);

        // With every field empty, each field gets the required error, and focus goes to the
        // username field.
        fillRegister(register, "", "", "", "");
        assertError(register, R.id.registerUsername, "This field is required");
        assertError(register, R.id.registerPassword, "This field is required");
        assertError(register, R.id.registerConfirmPassword, "This field is required");
        assertError(register, R.id.registerFullName, "This field is required");
        assertTrue(register.findViewById(R.id.registerUsername).hasFocus());

        // The spaces rule is checked per field: the confirm field has no spaces but differs from
        // "secret1 ", so it gets the mismatch error instead.
        fillRegister(register, " sam", "secret1 ", "secret1", " Sam");
        assertError(register, R.id.registerUsername, "Remove the spaces at the start or end");
        assertError(register, R.id.registerPassword, "Remove the spaces at the start or end");
        assertError(register, R.id.registerConfirmPassword, "The passwords do not match");
        assertError(register, R.id.registerFullName, "Remove the spaces at the start or end");

        // Each value is one or two characters short of its minimum (2 of 3, 5 of 6, 2 of 3). The
        // confirm field now matches, so its earlier error must be cleared, which is why null is
        // expected.
        fillRegister(register, "sa", "12345", "12345", "Sa");
        assertError(register, R.id.registerUsername, "Username must be 3 to 20 characters long");
        assertError(register, R.id.registerPassword, "Password must be 6 to 20 characters long");
        assertError(register, R.id.registerConfirmPassword, null);
        assertError(register, R.id.registerFullName, "Full name must be 3 to 30 characters long");

        fillRegister(register, taken, "secret1", "secret1", "Sam Hill");
        // The taken-name error only comes after the server replies, so the test waits for the
        // progress view to hide before checking it.
        await(() -> !shown(register, R.id.registerProgress));
        assertError(register, R.id.registerUsername, "This username is taken");

        String username = StandIn.newUsername("sam");
        // Typed in upper case, the name is still saved exactly as StandIn.newUsername returned it.
        fillRegister(register, username.toUpperCase(), "secret1", "secret1", "Sam Hill");
        MainActivity main = follow(MainActivity.class);
        assertEquals(username, prefs.getString("username", null));
        assertEquals("Sam Hill", prefs.getString("fullName", null));
        // Only the length of the stored hash is checked: 64 characters.
        assertEquals(64, prefs.getString("passwordHash", "").length());
        // The false defaults make a missing key fail, so both settings must have been written as
        // on.
        assertTrue(prefs.getBoolean("soundState", false) && prefs.getBoolean("vibrationState", false));
        assertEquals("Sam Hill", text(main, R.id.mainPageFullName));
        // Both the register screen and the login screen behind it finish, so back cannot return to
        // either.
        assertTrue(register.isFinishing());
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginMarksWrongFieldsThenOpensMainScreen() throws Exception {
        String username = StandIn.newUsername("ann");
        JSONObject account = StandIn.register(username, "secret1", "Ann Lee");
        LoginActivity login = start(LoginActivity.class);

        fillLogin(login, "", "");
        assertError(login, R.id.loginUsername, "This field is required");
        assertError(login, R.id.loginPassword, "This field is required");
        // "an" is two characters, under the minimum of three. The password's trailing space trips
        // the spaces rule before any request is made.
        fillLogin(login, "an", "secret1 ");
        assertError(login, R.id.loginUsername, "Username must be 3 to 20 characters long");
        assertError(login, R.id.loginPassword, "Remove the spaces at the start or end");

        // An unregistered name fails on the server, and the error lands on the username field.
        fillLogin(login, StandIn.newUsername("nobody"), "secret1");
        await(() -> !shown(login, R.id.loginProgress));
        assertError(login, R.id.loginUsername, "No such user");
        fillLogin(login, username, "secret2");
        await(() -> !shown(login, R.id.loginProgress));
        // The earlier username error is cleared when the password is the field at fault.
        assertError(login, R.id.loginUsername, null);
        assertError(login, R.id.loginPassword, "Incorrect password");

        fillLogin(login, username.toUpperCase(), "secret1");
        MainActivity main = follow(MainActivity.class);
        // The upper-case entry still reaches the main screen as the original name.
        assertEquals(username, main.getIntent().getStringExtra("username"));
        // The app keeps the hash the account was registered with, as StandIn.register returned it.
        assertEquals(account.getString("passwordHash"), prefs.getString("passwordHash", null));
        assertEquals("Ann Lee", text(main, R.id.mainPageFullName));
        assertTrue(login.isFinishing());
    }

    @Test
    public void autoLoginUsesSavedHash() throws Exception {
        String username = StandIn.newUsername("cy");
        JSONObject account = StandIn.register(username, "secret1", "Cy Dee");
        // With username, hash and full name saved, the login screen skips its form and opens the
        // main screen by itself.
        prefs.edit().putString("username", username).putString("passwordHash", account.getString("passwordHash"))
                .putString("fullName", "Cy Dee").commit();
        LoginActivity login = start(LoginActivity.class);
        MainActivity main = follow(MainActivity.class);
        assertEquals("Cy Dee", main.getIntent().getStringExtra("fullName"));
        assertTrue(login.isFinishing());

        // Prefixing "0" gives a hash that no longer matches the account's, so automatic login must
        // be refused.
        prefs.edit().putString("passwordHash", "0" + account.getString("passwordHash")).commit();
        LoginActivity rejected = start(LoginActivity.class);
        await(() -> !shown(rejected, R.id.loginProgress));
        assertEquals("Could not log in automatically, please log in again", ShadowToast.getTextOfLatestToast());
        // After the refusal the form is shown again. nextIntent is null because follow already
        // took the earlier main-screen intent and nothing new was started.
        assertTrue(shown(rejected, R.id.loginPageElements));
        assertNull(nextIntent());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void notificationsListEachLabelOrSayNoneNew() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.loginNotificationButton);
        await(() -> shown(login, R.id.loginNotificationsView));
        LinearLayout list = login.findViewById(R.id.loginNotificationsContainer);
        // Each entry is shown as "title (label)", in the order the StandIn.NOTIFICATIONS file
        // yields.
        assertEquals(3, list.getChildCount());
        assertEquals("Version 1.1 (Update)", title(list, 0));
        assertEquals("Toss screen (Bug)", title(list, 1));
        assertEquals("Welcome (Info)", title(list, 2));
        assertTextSizes(list);
        assertFalse(shown(login, R.id.loginNoNewNotifications));
        click(login, R.id.loginNotificationsViewClose);
        assertFalse(shown(login, R.id.loginNotificationsView));
        assertTrue(shown(login, R.id.loginPageElements));

        SettingsActivity settings = start(SettingsActivity.class);
        click(settings, R.id.settingsCheckNotifications);
        await(() -> shown(settings, R.id.settingsNotificationsView));
        LinearLayout settingsList = settings.findViewById(R.id.settingsNotificationsContainer);
        assertEquals(3, settingsList.getChildCount());
        assertTextSizes(settingsList);
        click(settings, R.id.settingsNotificationsViewClose);

        // The file's bytes are saved first, so the finally block can put the list back even if an
        // assertion fails.
        byte[] notifications = Files.readAllBytes(StandIn.NOTIFICATIONS.toPath());
        Files.write(StandIn.NOTIFICATIONS.toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        try {
            click(settings, R.id.settingsCheckNotifications);
            await(() -> shown(settings, R.id.settingsNotificationsView));
            // With an empty list, the settings screen shows its no-new message and the same
            // container is left with no rows.
            assertTrue(shown(settings, R.id.settingsNoNewNotifications));
            assertEquals(0, settingsList.getChildCount());
            click(settings, R.id.settingsNotificationsViewClose);
            assertTrue(shown(settings, R.id.settingsContent));
        } finally {
            Files.write(StandIn.NOTIFICATIONS.toPath(), notifications);
        }
    }

    @Test
    public void mainScreenStartsBotGameWithToken() throws Exception {
        String username = StandIn.newUsername("dee");
        JSONObject account = StandIn.register(username, "secret1", "Dee Ray");
        prefs.edit().putString("fullName", "Dee Ray").commit();
        MainActivity main = start(MainActivity.class, mainIntent(username, "Dee Ray", account.getString("authToken")));
        assertEquals("Dee Ray", text(main, R.id.mainPageFullName));
        // Left before the reply comes and then come back to, the screen can start the game again.
        // Paused before the main looper runs again, so the reply cannot have been delivered.
        main.findViewById(R.id.mainPagePlaySingleGameButton).performClick();
        // The sleep gives the reply real time to arrive. idle(0) then runs whatever the reply
        // posted while the screen is still paused.
        AppRun.controller(main).pause();
        Thread.sleep(300);
        AppRun.idle(0);
        AppRun.controller(main).resume();
        assertTrue(shown(main, R.id.mainPageContent));
        assertNull(nextIntent());
        // A second tap after resuming opens the toss screen. That screen is given the username and
        // shows the full name as team A's captain.
        click(main, R.id.mainPagePlaySingleGameButton);
        SingleTossActivity toss = follow(SingleTossActivity.class);
        assertEquals(username, toss.getIntent().getStringExtra("username"));
        assertEquals("Dee Ray", text(toss, R.id.tossTeamACaptain));

        // "expired" is not a token issued by register, so the play request is refused and the app
        // stays on the main screen.
        MainActivity expired = start(MainActivity.class, mainIntent(username, "Dee Ray", "expired"));
        click(expired, R.id.mainPagePlaySingleGameButton);
        await(() -> !shown(expired, R.id.mainPageLoading));
        assertEquals("Your login has expired, please log in again", ShadowToast.getTextOfLatestToast());
        assertNull(nextIntent());

        StandIn.stop();
        try {
            // With StandIn stopped the request cannot succeed: the app restores its content and
            // shows the general error. The finally block restarts StandIn even if an assertion
            // fails.
            MainActivity offline = start(MainActivity.class, mainIntent(username, "Dee Ray", account.getString("authToken")));
            click(offline, R.id.mainPagePlaySingleGameButton);
            await(() -> shown(offline, R.id.mainPageContent));
            assertEquals("Something went wrong, try again later", ShadowToast.getTextOfLatestToast());
            assertNull(nextIntent());
        } finally {
            StandIn.start();
        }
    }

    @Test
    public void settingsShowInfoShareAndLogOut() {
        // This test makes no server calls, so only the preferences the settings screen reads are
        // seeded.
        prefs.edit().putString("username", "eve").putString("fullName", "Eve").commit();
        SettingsActivity settings = start(SettingsActivity.class);
        click(settings, R.id.settingsGetInfo);
        assertTrue(shown(settings, R.id.settingsInfoView));
        assertFalse(shown(settings, R.id.settingsContent));
        click(settings, R.id.settingsInfoViewClose);
        assertFalse(shown(settings, R.id.settingsInfoView));

        click(settings, R.id.settingsShareApp);
        Intent chooser = nextIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share action wraps its text intent in a chooser, so the text is read from the inner
        // intent.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.settings_share_app_text), share.getStringExtra(Intent.EXTRA_TEXT));

        click(settings, R.id.settingsLogout);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Tapping log out only opens the confirmation; nothing is cleared until the positive
        // button is pressed.
        assertEquals("eve", prefs.getString("username", null));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the logout work posted to the main looper run before the preferences and next
        // intent are checked.
        AppRun.idle(0);
        assertTrue(prefs.getAll().isEmpty());
        Intent next = nextIntent();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The login screen replaces the whole task, so back cannot reach the signed-in screens.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(settings.isFinishing());
    }

    /**
     * Builds the intent the main screen is started with: username, full name and auth token
     * extras.
     */
    static Intent mainIntent(String username, String fullName, String authToken) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("username", username)
                .putExtra("fullName", fullName).putExtra("authToken", authToken);
    }

    /**
     * Sets all four fields and then taps register. click idles the main looper once, so local
     * validation errors are visible on return, but server replies need await.
     */
    private static void fillRegister(RegisterActivity register, String username, String password, String confirm,
            String fullName) {
        ((EditText) register.findViewById(R.id.registerUsername)).setText(username);
        ((EditText) register.findViewById(R.id.registerPassword)).setText(password);
        ((EditText) register.findViewById(R.id.registerConfirmPassword)).setText(confirm);
        ((EditText) register.findViewById(R.id.registerFullName)).setText(fullName);
        click(register, R.id.registerButton);
    }

    private static void fillLogin(LoginActivity login, String username, String password) {
        ((EditText) login.findViewById(R.id.loginUsername)).setText(username);
        ((EditText) login.findViewById(R.id.loginPassword)).setText(password);
        click(login, R.id.loginButton);
    }

    /**
     * A null error means the field shows no error. getError returns a CharSequence, so it is
     * turned into a String before the comparison.
     */
    static void assertError(Activity screen, int id, String error) {
        CharSequence shownError = ((EditText) screen.findViewById(id)).getError();
        assertEquals(error, shownError == null ? null : shownError.toString());
    }

    private static void assertTextSizes(LinearLayout list) {
        // Only the first row is checked, so the list must hold at least one row. Its child 0 is
        // the title and child 1 the description.
        LinearLayout item = (LinearLayout) list.getChildAt(0);
        AppRun.assertTextSize(R.dimen.notification_title_font_size, item.getChildAt(0));
        AppRun.assertTextSize(R.dimen.notification_desc_font_size, item.getChildAt(1));
    }

    private static String title(LinearLayout list, int index) {
        // Reads the title text from the row at the given index: the first child of that row.
        return ((android.widget.TextView) ((LinearLayout) list.getChildAt(index)).getChildAt(0)).getText().toString();
    }
}
