/*
 * Base for every test class here. It runs the real app under Robolectric against the stub Backend,
 * and before each test it resets the backend, sets the device id and clears the loaded keys.
 * Helpers act as a user would (typing a login, pressing remote keys, clicking list items) and read
 * what is shown (toasts, dialog titles, list texts, the player's current URI). The app's network
 * work runs on real threads while the main looper is paused, so the waiting helpers idle the
 * looper and sleep in a loop, with a 20-second wall-clock limit.
 */
package com.velnorex.androidtv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.Backend;

/** The app as its users run it: the launcher activity, the stand-in backend over HTTP(S). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * DEVICE is written as ANDROID_ID, the value the app saves as its device id.
     */
    static final String ANA = "ana@example.com", ANA_PASSWORD = "clave123", DEVICE = "tv-1";
    static final String LUIS = "luis@example.com", LUIS_PASSWORD = "secreto9";

    Backend backend;
    /**
     * Controller of the last MainActivity built by openPlayer; tests use it to pause, stop,
     * restart and resume that activity.
     */
    ActivityController<MainActivity> player;

    @Before
    public void startBackend() throws Exception {
        // The backend is reset and the key flag cleared for each test, so no accounts, days or
        // keys carry over from an earlier test.
        backend = Backend.start();
        backend.reset();
        setDevice(DEVICE);
        newProcess();
    }

    /** As in a new app process: CryptoManager holds its keys in static fields. */
    static void newProcess() throws Exception {
        // Only the flag is reset. The old IV, key and transformation stay in memory, but decrypt
        // and encrypt check the flag alone, so they return null until keys are fetched again.
        java.lang.reflect.Field keysReady = CryptoManager.class.getDeclaredField("keysReady");
        keysReady.setAccessible(true);
        keysReady.set(null, false);
    }

    static PreferencesManager prefs() {
        // Built fresh on each call over the application context, so it reads whatever the app last
        // saved.
        return new PreferencesManager(RuntimeEnvironment.getApplication());
    }

    static void setDevice(String id) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /**
     * Each pass runs every task posted to the main looper (including callbacks that background
     * threads post with runOnUiThread), then sleeps 20 ms so those threads can make progress. It
     * fails once 20000 ms of real time have passed.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            idle();
            Thread.sleep(20);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    boolean requested(String path) {
        // Log keys look like "GET /streams/deportes.wav"; matching on a space plus the path as the
        // suffix ignores the method and host.
        return backend.requests.stream().anyMatch(r -> r.getKey().endsWith(" " + path));
    }

    /** Signs in and starts the activity that the login screen opens. */
    MainActivity openPlayer() throws InterruptedException {
        return openPlayer(ANA, ANA_PASSWORD);
    }

    MainActivity openPlayer(String email, String password) throws InterruptedException {
        // The login screen starts MainActivity; building it from that intent passes on whatever
        // extras the login set.
        Intent main = nextStarted(typeLogin(email, password));
        player = Robolectric.buildActivity(MainActivity.class, main).setup();
        return player.get();
    }

    static LoginActivity launch() {
        // Resolves the manifest's launcher intent, then builds LoginActivity with it; the test
        // depends on LoginActivity being that launcher.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    static LoginActivity typeLogin(String email, String password) {
        LoginActivity login = launch();
        ((TextView) login.findViewById(R.id.et_email)).setText(email);
        ((TextView) login.findViewById(R.id.et_password)).setText(password);
        // The click only starts sign-in; its requests finish later, so callers wait with
        // nextStarted or waitForToast.
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    static Intent nextStarted(Activity activity) throws InterruptedException {
        // peek leaves the intent queued while waiting, and get then removes it, so the next call
        // sees the activity started after this one.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static String toast() {
        // Returns the newest toast of the test, which can be left over from an earlier step;
        // waitForToast waits for an exact match instead.
        return ShadowToast.getTextOfLatestToast();
    }

    static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(toast()));
    }

    /** Signs in with days given, opens MainActivity and waits for the channel list to be tuned. */
    MainActivity signedIn(int days) throws Exception {
        return signedIn(ANA, ANA_PASSWORD, days);
    }

    MainActivity signedIn(String email, String password, int days) throws Exception {
        // Days must be granted before sign-in, because the login and the player both read them
        // from the backend.
        backend.giveDays(email, days);
        MainActivity activity = openPlayer(email, password);
        waitFor(() -> playing(activity) != null); // the list is loaded and its first channel tuned
        return activity;
    }

    /** The texts of a list's items, bound as the RecyclerView would bind them. */
    static List<String> items(Activity activity, int recyclerId) {
        RecyclerView list = activity.findViewById(recyclerId);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        // Each position is bound into a newly created holder, so every item is read, including
        // those not laid out on screen.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            texts.add(((TextView) holder(list, i).itemView.findViewById(R.id.text_item)).getText().toString());
        }
        return texts;
    }

    /** A list item's view, laid out as on screen. */
    static View item(Activity activity, int recyclerId, String text) {
        RecyclerView list = activity.findViewById(recyclerId);
        int position = items(activity, recyclerId).indexOf(text);
        if (position < 0) fail(text + " not in " + items(activity, recyclerId));
        // Scrolling, then measuring and laying out at a fixed 600 by 4000, makes sure an attached
        // holder exists for the position. That attached view carries the listeners the adapter
        // set, unlike the detached holders from holder().
        list.scrollToPosition(position);
        list.measure(0, 0);
        list.layout(0, 0, 600, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Clicks a list item, as the remote's centre key does on a focused item. */
    static void click(Activity activity, int recyclerId, String text) {
        item(activity, recyclerId, text).performClick();
        idle();
    }

    static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Creates and binds a detached holder without attaching it to the list; it is used only to
        // read text.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    static void key(Activity activity, int keyCode) {
        // Sends both halves of a press, since the app may act on either the down or the up event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    static Player player(Activity activity) {
        return ((StyledPlayerView) activity.findViewById(R.id.player_view)).getPlayer();
    }

    /**
     * Waits until the player holds the stream and has read it, with no error. The player's thread
     * times its work by Robolectric's clock, so the clock moves on while it waits.
     */
    static void waitPlaying(Activity activity, String path) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!(("http://cdn.streams.example" + path).equals(playing(activity))
                && player(activity).getPlaybackState() >= Player.STATE_READY && player(activity).getPlayerError() == null)) {
            // Fails as soon as the player reports an error, without waiting out the time limit,
            // and the message shows its state and the latest toast.
            if (System.currentTimeMillis() > end || player(activity).getPlayerError() != null) {
                fail(path + ": playing " + playing(activity) + ", state " + player(activity).getPlaybackState()
                        + ", " + player(activity).getPlayerError() + ", toast " + toast());
            }
            // Moves Robolectric's clock 10 ms per pass so the player's scheduled work can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(20);
        }
    }

    static String playing(Activity activity) {
        Player p = player(activity);
        // Null when no player is attached yet or nothing is loaded.
        return p == null || p.getCurrentMediaItem() == null ? null
                : p.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    static String shown(Activity activity, int textViewId) {
        View v = activity.findViewById(textViewId);
        // Null means the view is hidden, so tests can assert that a view is hidden with
        // assertNull.
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
    }

    static AlertDialog dialog() throws InterruptedException {
        // Waits for the newest dialog to be showing and returns it; earlier dialogs are ignored.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String dialogTitle(AlertDialog d) {
        // Reads the title from the appcompat alertTitle view, where AlertDialog places it.
        return ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }
}
