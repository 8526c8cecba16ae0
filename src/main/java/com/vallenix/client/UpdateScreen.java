/*
 * Shows a full-screen overlay that blocks touches while an Updater runs on a worker thread.
 * Updater callbacks are posted to the main thread to drive the progress bars, text and buttons.
 * The caller builds the screen, calls start(), then blocks in waitForUpdate() on a latch that
 * finish() releases after recording whether to play. Except when updates are disabled, finish()
 * runs only on the main thread, so waitForUpdate() must be called from another thread. When a new
 * APK is required, it is downloaded on its own thread and written into a PackageInstaller session.
 * The result comes back to the activity as an ACTION_INSTALLED intent for onInstallResult().
 */
package com.vallenix.client;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipFile;

/**
 * Pantalla de actualización del cliente: barras de progreso y botones en una
 * capa superpuesta.
 */
final class UpdateScreen implements Updater.Listener {

    /**
     * Action set on the status intent that the install session returns to the activity, which
     * tells an install result apart from other intents.
     */
    static final String ACTION_INSTALLED = "com.vallenix.client.APK_INSTALL";

    private final Activity mActivity;
    private final FrameLayout mOverlay;
    /**
     * Posts every view update to the main thread, because Listener callbacks and the APK download
     * arrive on worker threads.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Counted down once by finish(); later countDown() calls leave it at zero, so repeated
     * finishes do not block or throw.
     */
    private final CountDownLatch mDone = new CountDownLatch(1);

    private TextView mStatus;
    private TextView mDetail;
    private ProgressBar mFileBar;
    private ProgressBar mAllBar;
    private LinearLayout mButtons;
    /**
     * Read by the thread blocked in waitForUpdate() after the latch opens, and written by finish()
     * on the main thread or the caller of start(). Defaults to true, so an interrupted wait means
     * play.
     */
    private volatile boolean mPlay = true;

    /** Muestra de velocidad sobre el total descargado. */
    private long mSpeedTime;
    /**
     * Download total at the start of the current speed sample, paired with mSpeedTime.
     */
    private long mSpeedBytes;
    /**
     * Last formatted speed, returned unchanged between one-second samples; it stays empty until
     * the first full sample.
     */
    private String mSpeedText = "";

    /**
     * Must run on the main thread, since it creates views. build() leaves the overlay GONE, so it
     * stays invisible until start() finds updates enabled.
     */
    UpdateScreen(Activity activity, ViewGroup root) {
        mActivity = activity;
        mOverlay = new FrameLayout(activity);
        mOverlay.setBackgroundColor(0xFF0B0B0D);
        mOverlay.setClickable(true);                // bloquea toques a las vistas de debajo
        build();
        root.addView(mOverlay,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Arranca el chequeo; si está desactivado, sigue directo al juego. */
    void start() {
        // With updates disabled, the latch is released right away on the caller's thread and the
        // overlay is never shown.
        if (!Updater.isEnabled(mActivity)) {
            finish(true);
            return;
        }
        mOverlay.setVisibility(View.VISIBLE);
        // Each Updater reports back through this Listener from its own thread; retry() starts a
        // fresh one the same way.
        new Thread(new Updater(mActivity, this), "ValleNix-Updater").start();
    }

    /**
     * Bloquea hasta que la pantalla termina.
     *
     * @return true → seguir con el juego; false → cerrar la app
     */
    boolean waitForUpdate() {
        try {
            mDone.await();
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag, then returns whatever mPlay holds, which is true unless
            // finish(false) already ran.
            Thread.currentThread().interrupt();
        }
        return mPlay;
    }

    // ---- Listener (threads de trabajo) ----

    @Override
    public void onStatus(String status, long fileDone, long fileTotal,
                         long allDone, long allTotal) {
        mHandler.post(() -> {
            // Hides any error buttons, so a new progress report replaces the retry and play
            // choices.
            mButtons.setVisibility(View.GONE);
            mStatus.setText(status);
            setBar(mFileBar, fileDone, fileTotal);
            setBar(mAllBar, allDone, allTotal);
            // Size and speed are shown only when the current file size is known; speed() measures
            // the overall total allDone, not the single file.
            mDetail.setText(fileTotal > 0
                    ? sizeText(fileDone, fileTotal) + speed(allDone) : "");
        });
    }

    @Override
    public void onError(String status) {
        // Offers retrying the check or playing anyway, with both bars hidden.
        mHandler.post(() -> {
            mStatus.setText(status);
            mDetail.setText(mActivity.getString(R.string.update_play_hint));
            mFileBar.setVisibility(View.INVISIBLE);
            mAllBar.setVisibility(View.INVISIBLE);
            showButtons(button(mActivity.getString(R.string.update_retry),
                    this::retry),
                    button(mActivity.getString(R.string.update_play),
                            () -> finish(true)));
        });
    }

    @Override
    public void onApkRequired(String url) {
        // Stored before the post, so downloadApk() can read it when the button is pressed.
        mApkUrl = url;
        mHandler.post(() -> {
            mStatus.setText(mActivity.getString(R.string.update_apk_required));
            mDetail.setText("");
            mFileBar.setVisibility(View.INVISIBLE);
            mAllBar.setVisibility(View.INVISIBLE);
            showButtons(button(mActivity.getString(
                    R.string.update_apk_download), this::downloadApk),
                    button(mActivity.getString(R.string.update_exit),
                            () -> finish(false)));
        });
    }

    @Override
    public void onDone(boolean updated) {
        mHandler.post(() -> finish(true));
    }

    // ---- flujo APK ----

    private String mApkUrl;
    private File mApkFile;

    /**
     * Runs from the retry button on the main thread. The bars are made visible again before a new
     * Updater starts reporting.
     */
    private void retry() {
        mFileBar.setVisibility(View.VISIBLE);
        mAllBar.setVisibility(View.VISIBLE);
        mButtons.setVisibility(View.GONE);
        new Thread(new Updater(mActivity, this), "ValleNix-Updater").start();
    }

    private void finish(boolean play) {
        // mPlay is set before countDown(), so the waiting thread reads the final choice once it
        // wakes.
        mPlay = play;
        mOverlay.setVisibility(View.GONE);
        mDone.countDown();
        if (!play) {
            mActivity.finishAndRemoveTask();
        }
    }

    private void downloadApk() {
        mButtons.setVisibility(View.GONE);
        mFileBar.setVisibility(View.VISIBLE);
        mAllBar.setVisibility(View.INVISIBLE);
        // Prefers the external cache directory and falls back to the internal cache when it is
        // unavailable.
        File dir = mActivity.getExternalCacheDir() != null
                ? mActivity.getExternalCacheDir() : mActivity.getCacheDir();
        mApkFile = new File(dir, "update.apk");
        // Removes a file left by an earlier attempt, so every download starts from an empty
        // target.
        mApkFile.delete();
        String status = mActivity.getString(R.string.update_apk_downloading);
        new Thread(() -> {
            try {
                // Runs the download synchronously on this thread; a failure surfaces as
                // UpdateError and skips extraction and install.
                new Updater(mActivity, this).download(mApkUrl, mApkFile,
                        -1, -1, status, 0, 0, new long[1]);
                // El APK instalado trae el cliente y el descargado no:
                // extraerlo antes de instalar.
                if (Updater.installedApkHasClient(mActivity)
                        && !apkHasClient(mApkFile)) {
                    new Updater(mActivity, this)
                            .extractApkClient(mActivity.getString(
                                    R.string.update_apk_extracting));
                }
                // Installing touches views, so it moves back to the main thread.
                mHandler.post(this::installApk);
            } catch (Updater.UpdateError e) {
                // The retry button here repeats the whole download, not just the install.
                mHandler.post(() -> {
                    mStatus.setText(e.getMessage());
                    showButtons(button(mActivity.getString(R.string.update_retry),
                            this::downloadApk),
                            button(mActivity.getString(R.string.update_exit),
                                    () -> finish(false)));
                });
            }
        }, "ValleNix-ApkDownload").start();
    }

    /** ¿El APK descargado ya trae el cliente (game/)? */
    private static boolean apkHasClient(File apk) {
        // An APK that cannot be opened as a zip counts as having no client, so extraction runs
        // when the installed APK has one.
        try (ZipFile zip = new ZipFile(apk)) {
            return zip.getEntry("assets/game/index.txt") != null;
        } catch (IOException e) {
            return false;
        }
    }

    private void installApk() {
        // Without permission, Settings opens this app's unknown-sources page. The Install button
        // re-enters installApk(), which checks the permission again.
        if (!mActivity.getPackageManager().canRequestPackageInstalls()) {
            // Sin permiso: ofrecer abrir la página de ajustes.
            mStatus.setText(mActivity.getString(R.string.update_apk_permission));
            showButtons(button(mActivity.getString(R.string.update_apk_settings),
                    () -> mActivity.startActivity(new Intent(
                            android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + mActivity.getPackageName())))),
                    button(mActivity.getString(R.string.update_apk_install),
                            this::installApk));
            return;
        }
        mStatus.setText(mActivity.getString(R.string.update_apk_installing));
        mButtons.setVisibility(View.GONE);
        PackageInstaller installer = null;
        // A value of -1 means no session exists yet, so the catch block skips abandoning.
        // installer is assigned before createSession(), so it is set whenever sessionId is not
        // negative.
        int sessionId = -1;
        try {
            installer = mActivity.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(
                            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            sessionId = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream in = new FileInputStream(mApkFile);
                     OutputStream out =
                             session.openWrite("update.apk", 0, mApkFile.length())) {
                    byte[] buf = new byte[65536];
                    for (int r; (r = in.read(buf)) > 0; ) {
                        out.write(buf, 0, r);
                    }
                    // Flushes the written bytes to storage before commit; the streams close before
                    // the session is committed.
                    session.fsync(out);
                }
                // Targets the activity's own class, so the install result is delivered to it as a
                // new intent carrying ACTION_INSTALLED.
                Intent statusIntent = new Intent(mActivity, mActivity.getClass())
                        .setAction(ACTION_INSTALLED);
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // From Android 12 a PendingIntent must state mutability. It is mutable so the
                    // installer can add EXTRA_STATUS and related extras.
                    flags |= PendingIntent.FLAG_MUTABLE;
                }
                PendingIntent status = PendingIntent.getActivity(mActivity, 0,
                        statusIntent, flags);
                // Commit returns at once; the outcome arrives later through the status
                // PendingIntent.
                session.commit(status.getIntentSender());
            }
            // El resultado vuelve a la actividad con ACTION_INSTALLED.
        } catch (Exception e) {
            Log.w("ValleNix", "Actualizador: instalar APK", e);
            // A failed session is abandoned, so retries don't leave sessions behind.
            if (sessionId >= 0) installer.abandonSession(sessionId);
            onInstallFailed();
        }
    }

    /** Resultado de la sesión de instalación. */
    void onInstallResult(Intent intent) {
        // A missing status extra is treated as a failure.
        int st = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        // User confirmation is needed: the system's confirmation intent is launched only when a
        // system app resolves it. Success needs no action here.
        if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            ActivityInfo target = confirm != null ? systemActivity(confirm) : null;
            if (target != null) {
                // Pins the intent to the resolved system activity and strips URI grant flags, so
                // the launched intent carries no URI permission grants from this app.
                confirm.setComponent(new ComponentName(target.packageName, target.name));
                confirm.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                mActivity.startActivity(confirm);
            }
        } else if (st != PackageInstaller.STATUS_SUCCESS) {
            onInstallFailed();
        }
    }

    /** Actividad del sistema que atiende la confirmación, o null. */
    private ActivityInfo systemActivity(Intent target) {
        // MATCH_SYSTEM_ONLY limits the match to system components, and the FLAG_SYSTEM check
        // confirms the owning app is a system app. Any missing piece gives null.
        ResolveInfo info = mActivity.getPackageManager().resolveActivity(target,
                PackageManager.MATCH_SYSTEM_ONLY);
        if (info == null || info.activityInfo == null
                || info.activityInfo.applicationInfo == null
                || (info.activityInfo.applicationInfo.flags
                        & ApplicationInfo.FLAG_SYSTEM) == 0) {
            return null;
        }
        return info.activityInfo;
    }

    /**
     * Retry re-runs installApk() with the APK already downloaded, instead of downloading it again.
     */
    private void onInstallFailed() {
        mStatus.setText(mActivity.getString(R.string.update_apk_failed));
        showButtons(button(mActivity.getString(R.string.update_retry),
                this::installApk),
                button(mActivity.getString(R.string.update_exit),
                        () -> finish(false)));
    }

    // ---- vista ----

    private void build() {
        // Vertical column, holding the icon, title, status, file bar, total bar, detail line and
        // button row, centred in a box 520 dp wide.
        LinearLayout box = new LinearLayout(mActivity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(dp(24), dp(18), dp(24), dp(18));

        ImageView icon = new ImageView(mActivity);
        icon.setImageDrawable(mActivity.getApplicationInfo()
                .loadIcon(mActivity.getPackageManager()));
        box.addView(icon, new LinearLayout.LayoutParams(dp(72), dp(72)));

        TextView title = text(mActivity.getString(R.string.app_name), 22, true);
        title.setTextColor(0xFFF0E6C8);             // crema
        box.addView(title, wrap(dp(6)));

        mStatus = text(mActivity.getString(R.string.update_connecting), 15, false);
        mStatus.setSingleLine(false);
        mStatus.setMaxLines(3);
        box.addView(mStatus, wrap(dp(14)));

        mFileBar = bar();
        box.addView(mFileBar, barParams(dp(12)));
        mAllBar = bar();
        box.addView(mAllBar, barParams(dp(6)));

        mDetail = text("", 13, false);
        mDetail.setTextColor(0xFFB0A890);
        box.addView(mDetail, wrap(dp(6)));

        mButtons = new LinearLayout(mActivity);
        mButtons.setOrientation(LinearLayout.HORIZONTAL);
        mButtons.setGravity(Gravity.CENTER);
        mButtons.setVisibility(View.GONE);
        box.addView(mButtons, wrap(dp(14)));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                dp(520), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        mOverlay.addView(box, lp);
        // Stays hidden until start() shows it, so a disabled check never flashes the screen.
        mOverlay.setVisibility(View.GONE);          // se muestra solo si chequea
    }

    /**
     * Replaces any earlier buttons, so each state shows only its own choices, each 170 by 44 dp.
     */
    private void showButtons(View... btns) {
        mButtons.removeAllViews();
        for (View b : btns) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    dp(170), dp(44));
            lp.setMargins(dp(6), 0, dp(6), 0);
            mButtons.addView(b, lp);
        }
        mButtons.setVisibility(View.VISIBLE);
    }

    private TextView button(String label, Runnable action) {
        TextView b = text(label, 16, true);
        b.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(8));
        bg.setColor(0xFF3A2E1A);
        bg.setStroke(dp(1), 0xFFD8B860);
        b.setBackground(bg);
        // The action runs on the main thread, where click listeners are delivered.
        b.setOnClickListener(v -> action.run());
        return b;
    }

    private ProgressBar bar() {
        ProgressBar b = new ProgressBar(mActivity, null,
                android.R.attr.progressBarStyleHorizontal);
        // A range of 0 to 1000 gives per-mille resolution, matching the scaling in setBar().
        b.setMax(1000);
        b.setIndeterminate(true);
        return b;
    }

    private static void setBar(ProgressBar bar, long done, long total) {
        bar.setVisibility(View.VISIBLE);
        // An unknown or zero total shows the indeterminate animation instead of dividing by zero.
        if (total <= 0) {
            bar.setIndeterminate(true);
        } else {
            bar.setIndeterminate(false);
            // For example, done 300 of total 1200 gives 300*1000/1200 = 250, a quarter full; the
            // result is capped at 1000 if done exceeds total.
            bar.setProgress((int) Math.min(1000, done * 1000 / total));
        }
    }

    /**
     * Called only from onStatus() runnables on the main thread. The first call starts a sample,
     * and a drop in the counter restarts it. Speed is recomputed only after at least one second,
     * for example 5242880 bytes over 2000 ms gives 5242880*1000/2000/1048576 = 2.5 MB/s.
     */
    private String speed(long allDone) {
        long now = System.currentTimeMillis();
        if (mSpeedTime == 0) {
            mSpeedTime = now;
            mSpeedBytes = allDone;
        } else if (allDone >= mSpeedBytes) {
            // Acumular al menos 1 s entre muestras.
            long dt = now - mSpeedTime;
            if (dt >= 1000) {
                double mbps = (allDone - mSpeedBytes) * 1000.0 / dt / 1048576.0;
                mSpeedText = String.format(Locale.ROOT, "  ·  %.1f MB/s", mbps);
                mSpeedTime = now;
                mSpeedBytes = allDone;
            }
        } else {
            // El contador bajó: reiniciar la muestra.
            mSpeedTime = now;
            mSpeedBytes = allDone;
        }
        return mSpeedText;
    }

    /**
     * Converts bytes to MiB with one decimal: 1572864 of 10485760 gives "1.5 / 10.0 MB".
     * Locale.ROOT keeps the decimal point fixed.
     */
    private static String sizeText(long done, long total) {
        return String.format(Locale.ROOT, "%.1f / %.1f MB",
                done / 1048576.0, total / 1048576.0);
    }

    /**
     * Shared style for all labels and buttons: light text, centred, with size given in sp so it
     * follows the user's font scale.
     */
    private TextView text(String s, int sp, boolean bold) {
        TextView t = new TextView(mActivity);
        t.setText(s);
        t.setTextColor(0xFFF0F0F0);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setGravity(Gravity.CENTER);
        if (bold) {
            t.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return t;
    }

    private LinearLayout.LayoutParams wrap(int topMargin) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = topMargin;
        return lp;
    }

    private LinearLayout.LayoutParams barParams(int topMargin) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(8));
        lp.topMargin = topMargin;
        return lp;
    }

    /**
     * Converts density-independent pixels to pixels for the current screen, truncating toward
     * zero, so 24 dp at density 2.0 gives 48.
     */
    private int dp(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, mActivity.getResources().getDisplayMetrics());
    }
}
