/*
 * Runs the app's login flow in one Robolectric test and prints each screen it reaches. start
 * readies the backend and ANDROID_ID, then builds and prints the login screen. Only when -Demail
 * is given does it fill the fields, click login and follow up to three started activities. settle
 * pumps the main looper in real time, and the two print methods dump the visible text views, the
 * latest dialog and the latest toast.
 */
package com.velnorex.androidtv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.BindException;

import stubs.Backend;

/**
 * Starts the app as its users do, on Robolectric: the manifest's launcher activity, against the
 * stand-in backend, printing what the screen shows. With -Demail and -Dpassword it signs in and
 * follows the screens that open. Run: mvn -q test -Dtest=StartApp [-Demail=.. -Dpassword=..]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        try {
            // Binds ports 443 and 80. A BindException means they are already taken, and the run's
            // requests then go to whatever process holds them.
            Backend.start();
        } catch (BindException e) {
            System.out.println("(using the stand-in backend already running)");
        }
        // This is set before the activity is built, so every read of ANDROID_ID by the app sees
        // -Ddevice, which defaults to tv-start.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, System.getProperty("device", "tv-start"));
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Always builds LoginActivity, whatever class the launcher intent names; setup takes it
        // through create, start, resume and visible.
        Activity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        print(activity);
        String email = System.getProperty("email");
        if (email == null) {
            return;
        }
        ((TextView) activity.findViewById(R.id.et_email)).setText(email);
        ((TextView) activity.findViewById(R.id.et_password)).setText(System.getProperty("password", ""));
        activity.findViewById(R.id.btn_login).performClick();
        // After the third hand-off the loop ends without printing the last activity it built.
        for (int screen = 0; screen < 3; screen++) {
            settle(6000);
            // This is null when the current activity started nothing during the wait, and that
            // activity is then the screen printed.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                print(activity);
                return;
            }
            // Any class name ending in MainActivity builds MainActivity; every other started
            // component builds LoginActivity.
            activity = next.getComponent().getClassName().endsWith("MainActivity")
                    ? Robolectric.buildActivity(MainActivity.class, next).setup().get()
                    : Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        }
    }

    private static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Idles the main looper every 50 ms, about 120 times in 6000 ms, so results that
        // background threads post to it run before the next check.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "  ");
        // Only the latest dialog is looked at. A platform AlertDialog prints its title and message
        // from its shadow, while an AppCompat one prints the text views of its own window.
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            if (d.isShowing()) {
                System.out.println("  [dialog] " + shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage());
            }
        } else if (ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog) {
            androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            if (d.isShowing()) {
                System.out.println("  [dialog]");
                print(d.getWindow().getDecorView(), "    ");
            }
        }
        System.out.println("  [last toast] " + ShadowToast.getTextOfLatestToast());
    }

    private static void print(View view, String indent) {
        // A hidden view is skipped along with all its children. The indent never grows, so nested
        // views print at one level.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            System.out.println(indent + view.getClass().getSimpleName() + " " + id
                    + " text=\"" + t.getText() + "\"" + (t.getHint() != null ? " hint=\"" + t.getHint() + "\"" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
