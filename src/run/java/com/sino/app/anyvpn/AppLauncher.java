/*
 * Starts the app the way a user would under Robolectric and prints what each screen shows. launch
 * follows the chain of started activities from the launcher intent. It builds each activity and
 * runs the main looper until that activity starts another, then dumps the visible view tree
 * through show. startBackend only makes sure the TestSupport backend is running and prints its
 * base address before any screen loads.
 */
package com.sino.app.anyvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The README's start command, not a test: launches the launcher activity with the backend stand-in
 * running, runs the main looper, and prints each screen reached and what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @BeforeClass
    public static void startBackend() throws Exception {
        System.out.println("backend stand-in at " + TestSupport.backend().base());
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.signPackage();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // At most five screens are followed, and the walk ends as soon as a screen starts nothing
        // within its wait.
        for (int step = 0; intent != null && step < 5; step++) {
            Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // Each screen gets up to 100 rounds, and each round advances the looper 50 ms and
            // sleeps 20 ms of real time so background threads can post their work; the intent
            // found here becomes the next screen's intent, or null to stop.
            for (int i = 0; i < 100 && (intent = shadowOf(app).getNextStartedActivity()) == null; i++) {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
            // Printed after the wait, so the dump shows the screen as it was when it started the
            // next one.
            System.out.println("== screen " + screen.getClass().getSimpleName());
            show(screen.getWindow().getDecorView());
        }
    }

    private static void show(View view) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getClass().getSimpleName();
        // A Toolbar prints only its title and its children are not visited, so the views inside it
        // are not printed a second time.
        if (view instanceof Toolbar) {
            System.out.println("  toolbar: " + ((Toolbar) view).getTitle());
            return;
        } else if (view instanceof TextView) {
            System.out.println("  " + name + ": " + ((TextView) view).getText());
        } else if (view.getId() != View.NO_ID && !(view instanceof ViewGroup)) {
            System.out.println("  " + name + " " + view.getResources().getResourceEntryName(view.getId()));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            show(((ViewGroup) view).getChildAt(i));
        }
    }
}
