/*
 * Tests of the first start. The game surface shows without controls until the update lets the game
 * go on. A native crash from the previous run is written once to crash.txt, while other exit
 * reasons are not written.
 */
package com.vallenix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

public class StartTest extends ClientTestBase {

    @Test
    public void startHidesControlsAndShowsEnterOnceTheUpdateIsDone() throws Exception {
        start();
        assertTrue(shown(View.class).stream().anyMatch(v -> v instanceof GameSurface));
        // Controls such as Recoger and the joystick stay hidden at start.
        assertNull(view("Recoger"));
        assertTrue(shown(JoystickView.class).isEmpty());
        // Entrar appears only after waitForUpdate() on the SDL thread returns true, which
        // ShadowSDL turns into loginState 1.
        until("Entrar", () -> view("Entrar") != null);
        assertEquals(1, ShadowGame.loginState);
        assertTrue(activity.waitForUpdate());
    }

    @Test
    public void aCrashIsSavedOnceAtTheNextStartAndOtherExitsAreNot() throws Exception {
        final ActivityManager am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        final File crash = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "crash.txt");
        // A self exit at timestamp 1000 must leave no crash file.
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_EXIT_SELF).setTimestamp(1000).build());
        start();
        assertFalse(crash.exists());

        // A native crash at timestamp 2000 must be saved at the next start with its description
        // and its trace.
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setTimestamp(2000)
                .setDescription("segfault")
                .setTraceInputStream(new ByteArrayInputStream("#00 pc 0001".getBytes())).build());
        start();
        final String saved = new String(Files.readAllBytes(crash.toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("native crash") && saved.contains("segfault")
                && saved.contains("#00 pc 0001"));

        // Once that crash has been saved and the file deleted, a later start must not write it
        // again.
        assertTrue(crash.delete());
        start();
        assertFalse(crash.exists());
    }
}
