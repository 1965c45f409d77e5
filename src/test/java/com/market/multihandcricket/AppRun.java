package com.market.multihandcricket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as a user would under Robolectric: starts a screen, follows each screen it opens,
 * and lets the main looper run while the app waits for its server.
 */
final class AppRun {

    /** Every MediaPlayer the app created, in order. */
    static final List<ShadowMediaPlayer> players = new ArrayList<>();
    /** Every screen started, to be paused, turned or destroyed as Android would. */
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    private AppRun() {
    }

    /** What a device supplies: media info for the app's raw sounds. */
    static void setUpHost() {
        for (int raw : new int[] {R.raw.six_hit, R.raw.howazzat}) {
            ShadowMediaPlayer.addMediaInfo(
                    DataSource.toDataSource("android.resource://com.market.multihandcricket/" + raw),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        players.clear();
        screens.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> controller(T screen) {
        for (ActivityController<?> controller : screens) {
            if (controller.get() == screen) {
                return (ActivityController<T>) controller;
            }
        }
        throw new AssertionError("not started here: " + screen);
    }

    /** Destroys each finished screen, as Android does once the next one shows. */
    static void destroyFinished() {
        for (ActivityController<?> controller : screens) {
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    /** The threads of the java.util.Timer objects alive now, such as the screens' heartbeats. */
    static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getName().startsWith("Timer-")) {
                timers.add(thread);
            }
        }
        return timers;
    }

    /** Text is drawn at the size of its dimension, whatever the screen's density. */
    static void assertTextSize(int dimen, View view) {
        assertEquals(RuntimeEnvironment.getApplication().getResources().getDimension(dimen),
                ((TextView) view).getTextSize(), 0.01f);
    }

    static <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** The next screen the app asked for, or null. */
    static Intent nextIntent() {
        return shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity();
    }

    /** Waits for the app to open the given screen, then opens it as Android would. */
    static <T extends Activity> T follow(Class<T> screen) {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = nextIntent()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return start(screen, next[0]);
    }

    /** Lets the main looper run the given time, as the app's delayed posts expect. */
    static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds of real time. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("the app did not get there in time");
    }

    /** Opens the user's own profile as the app does, from settings, once it has loaded. */
    static ProfileActivity openOwnProfile(String username, String authToken) {
        SettingsActivity settings = start(SettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                SettingsActivity.class).putExtra("username", username).putExtra("authToken", authToken));
        click(settings, R.id.settingsViewProfile);
        ProfileActivity profile = follow(ProfileActivity.class);
        await(() -> !shown(profile, R.id.profileLoading));
        return profile;
    }

    /** The match screens' number pad, 1 to 6. */
    static final int[] PAD = {R.id.matchNumberOne, R.id.matchNumberTwo, R.id.matchNumberThree,
        R.id.matchNumberFour, R.id.matchNumberFive, R.id.matchNumberSix};

    static void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        assertNotNull(view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The drawable resource a view's background or image was made from. */
    static int background(Activity screen, int id) {
        return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
    }

    static int image(Activity screen, int id) {
        return shadowOf(((android.widget.ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
