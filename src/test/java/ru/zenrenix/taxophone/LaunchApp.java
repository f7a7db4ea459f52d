/*
 * One loop drives everything: it idles the looper, starts any activity the app asked for, prints a
 * screen two seconds after it starts, and then touches the next -Dtaps text once the current
 * screen shows it. Each new screen or touch pushes the stop deadline forward.
 */
package ru.zenrenix.taxophone;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Shadows;

/**
 * Starts the app by hand (not a test; the README names the command): the stand-in servers, then
 * the manifest's launcher activity, printing each screen it reaches with the texts it shows. The
 * texts in -Dtaps (separated by "/") are touched in turn, each on the first screen that shows it,
 * e.g. -Dtaps="Moscow/Comfort Taxi/Select". It stops when no screen has started for 10 seconds.
 */
public class LaunchApp extends AppTestBase {

    @Test
    public void run() throws InterruptedException {
        // An absent or empty property gives no taps; "Moscow/Comfort Taxi/Select" gives three
        // texts, touched in that order.
        String[] taps = System.getProperty("taps", "").isEmpty() ? new String[0] : System.getProperty("taps").split("/");
        int tapped = 0;
        Activity screen = launch();
        long printAt = System.currentTimeMillis() + 2000;
        // The screen is printed 2 seconds after it starts, and the run stops 8 seconds after that,
        // which makes 10 quiet seconds in all.
        long quietUntil = printAt + 8000;
        while (System.currentTimeMillis() < quietUntil) {
            idle();
            Intent started = Shadows.shadowOf(TaxophoneApplication.getInstance()).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                // A screen replaced before its two seconds were up is printed just before the next
                // one starts, so every screen is printed once.
                if (printAt > 0) {
                    print(screen);
                }
                screen = start(started);
                printAt = System.currentTimeMillis() + 2000;
                quietUntil = printAt + 8000;
            } else if (printAt > 0 && System.currentTimeMillis() > printAt) {
                // printed once its first loads have had time to arrive
                print(screen);
                // Zero marks the screen as printed; touches are made only after that.
                printAt = 0;
            } else if (printAt == 0 && tapped < taps.length
                    && find(screen.getWindow().getDecorView(), taps[tapped]) != null) {
                // A text is touched only once the current screen shows it, and tapped moves on so
                // each text is used once.
                System.out.println("  tap: " + taps[tapped]);
                tap(screen, taps[tapped++]);
                // Each touch gives the app another 10 seconds to react before the run stops.
                quietUntil = System.currentTimeMillis() + 10000;
            }
            // A 50 ms pause between passes gives the server and background threads time to
            // progress.
            Thread.sleep(50);
        }
    }

    private static void print(Activity screen) {
        StringBuilder texts = new StringBuilder();
        collectTexts(screen.getWindow().getDecorView(), texts);
        System.out.println("screen: " + screen.getClass().getSimpleName() + texts);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // Only non-empty, shown TextViews contribute; each one is appended depth-first with a " |
        // " separator.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.append(" | ").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
