package com.vallenix.client;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Saves what Android kept of the last crash to crash.txt, once. */
final class CrashLog {

    private static final String FILE = "crash.txt";

    private CrashLog() {
    }

    static void save(Activity activity) {
        // Exit reasons are only kept from Android 11 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        final ActivityManager am = activity.getSystemService(ActivityManager.class);
        final List<ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(null, 0, 1);
        if (exits.isEmpty()) return;
        final ApplicationExitInfo exit = exits.get(0);
        final int reason = exit.getReason();
        if (reason != ApplicationExitInfo.REASON_CRASH
                && reason != ApplicationExitInfo.REASON_CRASH_NATIVE) return;
        final SharedPreferences prefs = activity.getSharedPreferences("crash", Context.MODE_PRIVATE);
        if (prefs.getLong("saved", 0) == exit.getTimestamp()) return;
        final File ext = activity.getExternalFilesDir(null);
        final File file = new File(ext != null ? ext : activity.getFilesDir(), FILE);
        try (OutputStream out = new FileOutputStream(file)) {
            final String when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
                    .format(new Date(exit.getTimestamp()));
            out.write(("when: " + when + "\nreason: "
                    + (reason == ApplicationExitInfo.REASON_CRASH ? "crash" : "native crash")
                    + "\ndescription: " + exit.getDescription() + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            try (InputStream trace = exit.getTraceInputStream()) {
                if (trace != null) {
                    final byte[] buf = new byte[8192];
                    for (int n; (n = trace.read(buf)) > 0; ) out.write(buf, 0, n);
                }
            }
        } catch (IOException e) {
            Log.w("ValleNix", "CrashLog", e);
            return;
        }
        prefs.edit().putLong("saved", exit.getTimestamp()).apply();
    }
}
