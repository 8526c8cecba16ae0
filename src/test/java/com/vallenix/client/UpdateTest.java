/*
 * Runs Updater and the update screen against an HttpServer on a free loopback port. The server
 * serves what the files map holds and logs each requested path, with any Range header, in
 * requests. Each test publishes a version.php that lists versions and per-version update.txt
 * files, then starts the activity or calls Updater directly. It then checks the downloaded files,
 * retries, listener errors, the APK install and the game's loginState. The path named in gated is
 * served in two parts held apart by gate, so the screen can be read mid-download, and stop() opens
 * the gate before stopping the server.
 */
package com.vallenix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The client updater against a local update server. */
public class UpdateTest extends ClientTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Server contents keyed by request path, such as /up/version.php; a path with no entry gets a
     * 404.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Each request path, followed by its Range header when one was sent, such as '/up/f.bin
     * bytes=3-'. It is synchronized because server threads add to it while the test reads it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Opened once, by a test or by stop(), to release the rest of the gated file.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Path of the file served in two parts; it is volatile because the server's threads read it.
     */
    private volatile String gated = "";
    /**
     * Collects the listener's callbacks in order: 'done', an APK URL or an error message.
     */
    private final List<String> errors = new ArrayList<>();
    /**
     * onStatus is ignored, and each other callback only appends to errors.
     */
    private final Updater.Listener listener = new Updater.Listener() {
        @Override
        public void onStatus(String text, long fileDone, long fileTotal, long totalDone, long totalSize) {
        }

        @Override
        public void onDone(boolean changed) {
            errors.add("done");
        }

        @Override
        public void onApkRequired(String apkUrl) {
            errors.add(apkUrl);
        }

        @Override
        public void onError(String message) {
            errors.add(message);
        }
    };
    private HttpServer server;
    private String url;
    private File game;

    @Before
    public void serve() throws IOException {
        // Port 0 takes a free port, which is read back below to build url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            final String path = ex.getRequestURI().getPath();
            final String range = ex.getRequestHeaders().getFirst("Range");
            // Logging the Range header too lets a test tell a resumed download from a full one.
            requests.add(range == null ? path : path + " " + range);
            final byte[] body = files.get(path);
            if (body == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                // All non-digits are stripped from the header, so 'bytes=3-' gives 3. A non-zero
                // start answers 206 with only the remaining length.
                final int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                ex.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
                if (path.equals(gated)) {
                    // Half the file, then a wait, so that the screen can be read mid-download.
                    sleep(200);
                    // Exactly two bytes from the start point go first. The rest follows once gate
                    // opens or 10 seconds pass.
                    ex.getResponseBody().write(body, from, 2);
                    ex.getResponseBody().flush();
                    try {
                        // The result of await is ignored, so after the timeout the rest is still
                        // sent.
                        gate.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                    ex.getResponseBody().write(body, from + 2, body.length - from - 2);
                } else {
                    ex.getResponseBody().write(body, from, body.length - from);
                }
            }
            // Closing the exchange ends every response, including a 404 with no body.
            ex.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/up";
        // commit() writes at once, so the URL is in place before any start in the test.
        app.getSharedPreferences("server", Context.MODE_PRIVATE).edit().putString("update_url", url).commit();
        // The folder where the tests expect the updater's files, such as game/data/a.txt.
        game = new File(app.getExternalFilesDir(null), "game");
    }

    @After
    public void stop() {
        // Opens the gate first, so that no server thread stays blocked in await after the test.
        gate.countDown();
        server.stop(0);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    private static long crc(String content) {
        final CRC32 crc = new CRC32();
        crc.update(content.getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }

    private void put(String path, String content) {
        files.put("/up/" + path, content.getBytes(StandardCharsets.UTF_8));
    }

    /** Publishes a file of a version; returns its update.txt line. */
    private String publish(String version, String path, String content) {
        put(version + "/" + path, content);
        // The line has three tab-separated fields: the path with backslashes, the CRC-32 of the
        // content as eight upper-case hex digits, and the content length. All contents here are
        // ASCII, so that length equals the byte count.
        return String.format(Locale.ROOT, "%s\t%08X\t%d", path.replace('/', '\\'), crc(content), content.length());
    }

    private void versions(String... lines) {
        put("version.php", "VALLENIX-LAUNCHER 1\n" + String.join("\n", lines) + "\n");
    }

    private String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(game, path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Clears loginState and the request log, so the wait and later checks see only this start.
     */
    private void startAndWaitForTheGame() throws Exception {
        ShadowGame.loginState = 0;
        requests.clear();
        start();
        until("waitForUpdate() returned true", () -> ShadowGame.loginState == 1);
    }

    @Test
    public void pendingVersionsAreDownloadedOnceAndDamageIsRepaired() throws Exception {
        // Two versions are pending. 1.00.00 publishes a.txt and b.txt. 1.00.01 deletes b.txt with
        // a '-' line and adds c.txt only when it is missing, with a '?' line.
        versions("VERSION\t1.00.01", "V\t1.00.00\tone", "V\t1.00.01\ttwo");
        put("1.00.00/update.txt", publish("1.00.00", "data/a.txt", "alpha") + "\n"
                + publish("1.00.00", "data/b.txt", "beta") + "\nLauncher.exe\t00000000\t1\n");
        put("1.00.01/update.txt", "-data\\b.txt\n?" + publish("1.00.01", "c.txt", "gamma"));
        gated = "/up/1.00.00/data/a.txt";
        game.mkdirs();
        // A local c.txt already exists, so the '?' line must leave it as 'local'.
        Files.write(new File(game, "c.txt").toPath(), "local".getBytes(StandardCharsets.UTF_8));
        start();
        // While a.txt is held at the gate, the screen must show its name and count, two progress
        // bars and the size line. The game must not go on yet. The files are a few bytes each, so
        // the size reads 0.0 / 0.0 MB.
        until("size", () -> screen().contains("0.0 / 0.0 MB"));
        assertTrue(screen(), screen().contains("data\\a.txt (1 de 2)"));
        assertEquals(2, shown(ProgressBar.class).size());
        assertEquals(0, ShadowGame.loginState);
        gate.countDown();
        until("waitForUpdate() returned true", () -> ShadowGame.loginState == 1);
        assertNull(view("Reintentar"));
        assertEquals("alpha", read("data/a.txt"));
        assertEquals("local", read("c.txt"));
        // b.txt is added in 1.00.00 and deleted in 1.00.01, so it must not exist once both
        // versions are applied.
        assertFalse(new File(game, "data/b.txt").exists());
        assertFalse(requests.toString(), requests.toString().contains("Launcher"));
        // The local record update-android.txt must start with the VERSION line that was applied.
        assertTrue(read("update-android.txt").startsWith("VERSION\t1.00.01"));

        // Once the game is up to date, a second start fetches version.php and nothing else.
        startAndWaitForTheGame();
        assertEquals(List.of("/up/version.php"), requests);

        // 'alXha' keeps the 5-byte length of 'alpha', so a size check alone would not notice the
        // change. The next start must still fetch a.txt from 1.00.00 again and leave c.txt alone.
        Files.write(new File(game, "data/a.txt").toPath(), "alXha".getBytes(StandardCharsets.UTF_8));
        startAndWaitForTheGame();
        assertEquals("alpha", read("data/a.txt"));
        assertTrue(requests.toString(), requests.contains("/up/1.00.00/data/a.txt"));
        assertEquals("local", read("c.txt"));
    }

    @Test
    public void aBadServerOffersRetryAndPlay() throws Exception {
        // An HTML page served instead of the version list makes the screen report an invalid
        // server response and offer Reintentar and Jugar.
        put("version.php", "<html>Not Found</html>");
        start();
        until("error", () -> view("Reintentar") != null);
        assertNotNull(view("Respuesta no válida del servidor de actualizaciones."));
        requests.clear();
        tap("Reintentar");
        // A retry fetches version.php again and fails the same way. Jugar then lets
        // waitForUpdate() return true without any update.
        until("retried", () -> view("Reintentar") != null && requests.contains("/up/version.php"));
        assertEquals(0, ShadowGame.loginState);
        tap("Jugar");
        until("waitForUpdate() returned true", () -> ShadowGame.loginState == 1);
    }

    @Test
    public void updateErrorsNameTheirCause() throws Exception {
        // Three direct runs with one fault each: first the listed version's update.txt is missing,
        // then its only line carries a wrong CRC, then the server is down. errors must hold
        // exactly the three messages, in that order.
        versions("VERSION\t1.00.00", "V\t1.00.00");
        new Updater(app, listener).run();
        // replaceFirst swaps the first tab and hex word, which is the CRC field, for 12345678, so
        // a.txt fails its check.
        put("1.00.00/update.txt", publish("1.00.00", "a.txt", "alpha").replaceFirst("\t\\w+", "\t12345678"));
        new Updater(app, listener).run();
        server.stop(0);
        new Updater(app, listener).run();
        assertEquals(List.of("Falta en el servidor: 1.00.00/update.txt", "No se pudo descargar a.txt.",
                "No se pudo conectar con el servidor de actualizaciones."), errors);
    }

    @Test
    public void versionFilesParseEveryLineForm() {
        // Blank lines and lines starting with ';', '#' or '//' are skipped. The line using spaces
        // must keep the space inside 'data\b c.txt'. The Launcher.exe and .DLL lines are dropped,
        // leaving four entries. Lower-case hex parses the same as upper-case. A '?' line has no
        // size (-1), and a '-' line has neither size nor CRC.
        final List<Updater.Entry> items = Updater.parseVersionFile("; note\n# note\n// note\n\n"
                + "data/a.txt\t0000ABCD\t12\ndata\\b c.txt 0000abcd 5\n?opt.txt\t0000ABCD\n-old.txt\n"
                + "Launcher.exe\t00000000\t1\nlib\\x.DLL\t00000000\t1\n", "1.00.00");
        assertEquals(4, items.size());
        final String[] paths = {"data\\a.txt", "data\\b c.txt", "opt.txt", "old.txt"};
        final int[] modes = {Updater.MODE_REPLACE, Updater.MODE_REPLACE, Updater.MODE_MISSING, Updater.MODE_DELETE};
        final long[] sizes = {12, 5, -1, -1};
        for (int i = 0; i < 4; i++) {
            assertEquals(paths[i], items.get(i).path);
            assertEquals(modes[i], items.get(i).mode);
            assertEquals(sizes[i], items.get(i).size);
            assertEquals(i < 3 ? 0xABCD : -1, items.get(i).crc);
        }
        // A path that climbs with '..' or starts with a drive letter is rejected, even on a delete
        // line.
        assertThrows(IllegalArgumentException.class, () -> Updater.parseVersionFile("../x.txt\t00000000\t1", "1.00.00"));
        assertThrows(IllegalArgumentException.class, () -> Updater.parseVersionFile("-C:\\x.txt", "1.00.00"));

        // Versions must compare numerically, not as text: 1.02 sorts before 1.10, 10 sorts after
        // 9, and an empty version sorts first.
        assertTrue(Updater.compare("1.02.00", "1.10.00") < 0);
        assertTrue(Updater.compare("10.00.00", "9.99.99") > 0);
        assertTrue(Updater.compare("", "1.00.00") < 0);
        assertEquals(0, Updater.compare("1.00.01", "1.00.01"));
    }

    @Test
    public void aDownloadResumesAndABadCrcIsRejected() throws Exception {
        put("f.bin", "abcdefgh");
        final File target = new File(game, "f.bin");
        game.mkdirs();
        // A 3-byte f.bin.part is left in place, so download must ask for bytes=3- and fetch only
        // the other five bytes of eight.
        Files.write(new File(game, "f.bin.part").toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        final long[] crc = new long[1];
        final Updater updater = new Updater(app, listener);
        // download must return the full length, 8, and leave the whole content in f.bin.
        assertEquals(8, updater.download(url + "/f.bin", target, 8, crc("abcdefgh"), "", 0, 0, crc));
        assertEquals("abcdefgh", read("f.bin"));
        assertEquals(List.of("/up/f.bin bytes=3-"), requests);

        final File bad = new File(game, "g.bin");
        // With the expected CRC 0x12345678, download must throw UpdateError and leave neither
        // g.bin nor g.bin.part behind.
        assertThrows(Updater.UpdateError.class,
                () -> updater.download(url + "/f.bin", bad, 8, 0x12345678, "", 0, 0, crc));
        assertFalse(bad.exists() || new File(game, "g.bin.part").exists());
    }

    @Test
    public void aNewerApkIsDownloadedInstalledAndItsFailureOffersExit() throws Exception {
        // The ANDROID line names version 2 and an APK that is served under /up/android/ with a
        // space in its name.
        versions("VERSION\t1.00.00", "ANDROID\t2\tclient 2.apk");
        files.put("/up/android/client 2.apk", new byte[]{'P', 'K', 3, 4});
        start();
        until("apk screen", () -> view("Descargar") != null);
        assertNotNull(view("Hay una versión nueva de la aplicación."));
        tap("Descargar");
        // Without the install permission the screen first offers Ajustes. Granting the permission
        // through the shadow lets Instalar open one PackageInstaller session.
        until("permission", () -> view("Ajustes") != null);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        tap("Instalar");
        assertNotNull(view("Instalando la actualización…"));
        final PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        assertEquals(1, installer.getAllSessions().size());
        // A successful session must lead to an activity start with ACTION_INSTALLED.
        shadowOf(installer).setSessionSucceeds(installer.getAllSessions().get(0).getSessionId());
        assertEquals(UpdateScreen.ACTION_INSTALLED, shadowOf(app).getNextStartedActivity().getAction());

        // A failure status delivered as a new intent shows the error with Reintentar and Salir.
        // Salir finishes the activity, and waitForUpdate() then gives false, so the game does not
        // go on.
        controller.newIntent(new Intent(UpdateScreen.ACTION_INSTALLED)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
        Launch.run(200);
        assertNotNull(view("No se pudo instalar la actualización."));
        assertNotNull(view("Reintentar"));
        tap("Salir");
        assertTrue(activity.isFinishing());
        assertFalse(activity.waitForUpdate());
    }

    @Test
    public void installConfirmationGoesOnlyToASystemActivity() throws Exception {
        // Removes the update_url that serve() stored before this start.
        app.getSharedPreferences("server", Context.MODE_PRIVATE).edit().clear().commit();
        start();
        final Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        final ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.packageinstaller";
        info.activityInfo.name = "com.android.packageinstaller.InstallStart";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(confirm, info);
        final Intent result = new Intent(UpdateScreen.ACTION_INSTALLED)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm);
        // The confirm intent resolves only to an activity without FLAG_SYSTEM, so nothing may be
        // started.
        controller.newIntent(result);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once the same activity is marked as a system app, the pending-user-action result must
        // start it by its explicit component.
        info.activityInfo.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).setResolveInfosForIntent(confirm, List.of(info));
        controller.newIntent(result);
        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.packageinstaller.InstallStart", started.getComponent().getClassName());
    }
}
