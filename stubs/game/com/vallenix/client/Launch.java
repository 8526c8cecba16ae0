/*
 * The start, as Android would do it under Robolectric: puts -Dupdate.url, where given, into the
 * "server" preferences, starts MainActivity from the launcher, lets the main looper run (waiting
 * in wall time for the updater's and SDL's threads) until the screen settles, and prints the
 * texts that show on screen. Run: mvn -B test -Dtest=Launch [-Dupdate.url=...]
 */
package com.vallenix.client;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        final String url = System.getProperty("update.url", "");
        if (!url.isEmpty()) {
            RuntimeEnvironment.getApplication().getSharedPreferences("server", Context.MODE_PRIVATE)
                    .edit().putString("update_url", url).commit();
        }
        final MainActivity activity = start().get();
        // Settled: the same texts for two seconds.
        String shown = "";
        for (int same = 0, round = 0; same < 20 && round < 1200; round++) {
            final String now = texts(activity.getWindow().getDecorView());
            same = now.equals(shown) ? same + 1 : 0;
            shown = now;
            run(100);
        }
        System.out.println(shown);
    }

    /** Starts MainActivity from the launcher, as Android does. */
    static ActivityController<MainActivity> start() {
        final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Runs the main looper for ms of its clock, and lets other threads run as long. */
    static void run(long ms) throws InterruptedException {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(ms);
    }

    /** The texts that show under view, one a line. */
    static String texts(View view) {
        if (!view.isShown()) return "";
        if (view instanceof TextView) {
            final String text = ((TextView) view).getText().toString();
            return text.isEmpty() ? "" : text + "\n";
        }
        final StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) sb.append(texts(group.getChildAt(i)));
        }
        return sb.toString();
    }
}
