/*
 * Keeps a game client folder in the app's storage in step with an update server, checking each
 * file by size and CRC-32. run() loads the client index and base version bundled in the APK, then
 * the saved local state, and reads version.php. It stops early if a newer APK is published;
 * otherwise it may adopt the APK base, fetches every pending update.txt before touching disk,
 * applies them in order, and finally re-verifies and repairs every recorded file. The maps mFiles,
 * mCrcs, mStamps and mDeleted, and mVersion, are shared by all steps and are persisted after each
 * version and each repair. extractApkClient separately copies bundled files that are still missing
 * onto disk. A file in the bundled index counts as present even before it is copied, unless the
 * server has deleted it.
 */
package com.vallenix.client;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * Actualizador del cliente de MU en Android. Lee version.php del servidor,
 * baja el update.txt de cada version pendiente y deja cada archivo del
 * cliente verificado por CRC en la carpeta "game" del directorio externo de
 * la app. Lleva en game/deleted.txt las rutas del index de la APK que el
 * servidor mando borrar.
 */
final class Updater implements Runnable {

    /** Avisos del actualizador. */
    interface Listener {

        /** Estado y progreso (archivo y total). */
        void onStatus(String text, long fileDone, long fileTotal, long totalDone, long totalSize);

        /**
         * @param changed hubo cambios en los archivos del juego
         */
        void onDone(boolean changed);

        /** El servidor publica una APK mas nueva que la instalada. */
        void onApkRequired(String apkUrl);

        /**
         * Receives either the localized text of an UpdateError or the generic error string; run()
         * saves state before calling it.
         */
        void onError(String message);
    }

    private static final String TAG = "ValleNix";
    /**
     * The first line of version.php must equal this, after a byte order mark is removed and the
     * line is trimmed.
     */
    private static final String HEADER = "VALLENIX-LAUNCHER 1";
    /**
     * Used both by downloadText and by download, so each text or file gets at most three requests.
     */
    private static final int RETRIES = 3;
    /**
     * Applied separately as connect timeout and read timeout on every connection.
     */
    private static final int TIMEOUT_MS = 20000;
    /** Estado local del actualizador (dentro de mGameDir). */
    static final String CACHE_FILE = "update-android.txt";
    /** Rutas del index de la APK que el servidor mando borrar. */
    static final String DELETED_FILE = "deleted.txt";

    /**
     * Accepts "1.02.03" or "12.00.07" but not "1.2.3", because the last two parts need exactly two
     * digits; compare() relies on there being three numeric parts.
     */
    private static final Pattern VERSION = Pattern.compile("^\\d{1,3}\\.\\d{2}\\.\\d{2}$");
    /**
     * A declared CRC must be exactly eight hex digits; anything else leaves the entry without a
     * CRC.
     */
    private static final Pattern CRC = Pattern.compile("^[0-9A-Fa-f]{8}$");

    /**
     * Used both as the assets subfolder and as the name of the local client folder.
     */
    static final String DIR = "game";

    /**
     * Values come from the update.txt prefixes (none, '?' or '-') and are written as integers in
     * the M lines of the state file, so they must stay stable.
     */
    static final int MODE_REPLACE = 0;
    static final int MODE_MISSING = 1;
    static final int MODE_DELETE = 2;

    private final Context mContext;
    private final Listener mListener;
    private final String mBaseUrl;
    /** Carpeta del cliente en el directorio externo (autocontenida). */
    private final File mGameDir;

    /** Archivos de game/index.txt (lo publicado con la APK). */
    private final Map<String, IndexEntry> mIndex = new HashMap<>();
    /** lower(ruta del index) -> capitalizacion original. */
    private final Map<String, String> mCasing = new HashMap<>();
    /** Version del cliente que publico esta APK (assets/game/base.txt). */
    private String mBaseVersion = "";

    /** Ultima version procesada del servidor. */
    private String mVersion = "";
    /** game/update-android.txt: entradas vivas por la ruta en minusculas. */
    private final Map<String, Entry> mFiles = new LinkedHashMap<>();
    /** S: version -> sello aceptado. */
    private final Map<String, String> mStamps = new HashMap<>();
    /** C: ruta en minusculas -> CRC cacheado del archivo en disco. */
    private final Map<String, CrcItem> mCrcs = new HashMap<>();
    /** deleted.txt: rutas del index borradas. */
    private final Set<String> mDeleted = new HashSet<>();
    /**
     * Set by any file write or deletion and passed to onDone.
     */
    private boolean mChanged = false;
    /**
     * Time of the last status sent to the listener, used by report() to throttle updates.
     */
    private long mLastReport = 0;

    /** true si hay una URL de actualizacion configurada. */
    static boolean isEnabled(Context c) {
        // Uses the same fallback to internal storage as the constructor, so both look at the same
        // folder.
        File ext = c.getExternalFilesDir(null);
        return !updateUrl(c, new File(ext != null ? ext : c.getFilesDir(), DIR)).isEmpty();
    }

    Updater(Context c, Listener listener) {
        mContext = c;
        mListener = listener;
        File ext = c.getExternalFilesDir(null);
        mGameDir = new File(ext != null ? ext : c.getFilesDir(), DIR);
        String url = updateUrl(c, mGameDir);
        // Only one trailing slash is removed, so later concatenations such as "/version.php" do
        // not produce a double slash.
        mBaseUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** URL del servidor de actualizaciones (vacia si no hay). */
    private static String updateUrl(Context c, File gameDir) {
        return ServerConfig.updateUrl(c);
    }

    @Override
    public void run() {
        try {
            // The folder must exist before loadState and saveState read and write files inside it.
            mGameDir.mkdirs();
            loadIndex();
            loadState();
            status(R.string.update_connecting);
            // 1) versiones publicadas por el servidor.
            final List<String> versions = new ArrayList<>();
            final Map<String, String> stamps = new HashMap<>();
            // One-element array used as an out parameter for the URL of a newer APK.
            String[] apkUrl = new String[1];
            String top = downloadVersions(versions, stamps, apkUrl);
            // When a newer APK is required, no file is touched and onDone is never called.
            if (apkUrl[0] != null) {
                mListener.onApkRequired(apkUrl[0]);
                return;
            }
            // 2) si la base de la APK es mas nueva que el estado local, partir de ella.
            adoptBase(versions, stamps);
            // 3) versiones aun no aplicadas o con sello cambiado.
            List<Map.Entry<String, List<Entry>>> pending = check(versions, stamps);
            // 4) aplicar las actualizaciones una por una.
            apply(pending, stamps, top);
            // 5) verificar los archivos registrados y reparar los danados o faltantes.
            verifyInstalled();
            // Saving again here persists any CRC cache entries added during verification.
            saveState();
            mListener.onDone(mChanged);
        } catch (UpdateError e) {
            Log.w(TAG, "Actualizador: " + e.getMessage());
            saveState();
            mListener.onError(e.getMessage());
        } catch (Exception e) {
            Log.w(TAG, "Actualizador", e);
            saveState();
            mListener.onError(mContext.getString(R.string.update_error_generic));
        }
    }

    /** assets/game: index del cliente de la APK y su version publicada. */
    private void loadIndex() {
        // Each index line is path, size and hex CRC separated by TAB; keys are lower case with
        // forward slashes so lookups ignore case.
        AssetManager am = mContext.getAssets();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                am.open(DIR + "/index.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = br.readLine()) != null; ) {
                String[] f = line.split("\t");
                // Lines starting with ';' and lines with fewer than three fields are skipped.
                if (f.length < 3 || line.startsWith(";")) {
                    continue;
                }
                IndexEntry e = new IndexEntry();
                e.path = f[0].replace('\\', '/');
                // A bad number ends the loop through the shared catch, keeping the entries read
                // before it.
                e.size = Long.parseLong(f[1].trim());
                e.crc = Long.parseLong(f[2].trim(), 16);
                mIndex.put(lower(e.path), e);
                addCasing(e.path);
            }
        } catch (IOException | NumberFormatException e) {
            // sin index la APK no trae cliente
        }
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                am.open(DIR + "/base.txt"), StandardCharsets.UTF_8))) {
            String v = br.readLine();
            // A base version that fails the VERSION pattern becomes empty, which makes adoptBase
            // do nothing.
            mBaseVersion = (v != null && isVersion(v.trim())) ? v.trim() : "";
        } catch (IOException e) {
            mBaseVersion = "";
        }
    }

    /** Registra la capitalizacion de la ruta y de sus carpetas. */
    private void addCasing(String path) {
        // Registers the path and then each parent folder; "Data/Local/x.bmp" adds
        // "data/local/x.bmp", "data/local" and "data"; the first spelling seen wins.
        String key = lower(path);
        // Stopping at an existing key is enough, because its parents were registered when it was
        // added.
        if (path.isEmpty() || mCasing.containsKey(key)) {
            return;
        }
        mCasing.put(key, path);
        int i = path.lastIndexOf('/');
        if (i > 0) {
            addCasing(path.substring(0, i));
        }
    }

    /** true si la APK instalada trae el cliente (assets/game/index.txt). */
    static boolean installedApkHasClient(Context c) {
        try {
            AssetManager am = c.getAssets();
            // Opening and closing the asset only tests that it exists.
            try (InputStream i = am.open(DIR + "/index.txt")) {
                return true;
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copia a mGameDir los archivos del cliente de la APK que faltan,
     * verificando tamaño y CRC de cada uno.
     */
    void extractApkClient(String text) throws UpdateError {
        mGameDir.mkdirs();
        // Loads the index and state itself, so it can run without run() being called first.
        loadIndex();
        loadState();
        List<IndexEntry> todo = new ArrayList<>();
        long bytes = 0;
        for (IndexEntry e : mIndex.values()) {
            String key = lower(e.path);
            // Skips paths the server deleted, base.txt, and any file already on disk; an existing
            // file is not checked for content here.
            if (mDeleted.contains(key) || key.equals("base.txt")
                    || resolve(e.path).isFile()) {
                continue;
            }
            todo.add(e);
            bytes += e.size;
        }
        long free = mGameDir.getUsableSpace();
        // Requires 50 MiB of headroom beyond the total size; the message gives the shortfall in
        // MiB plus one, e.g. 100 MiB needed with 120 MiB free gives (150 - 120) + 1 = 31.
        if (bytes + (50L << 20) > free) {
            throw new UpdateError(mContext.getString(R.string.update_error_space,
                    (bytes + (50L << 20) - free) / (1L << 20) + 1));
        }
        Log.i(TAG, "Actualizador: copiando el cliente de la APK ("
                + todo.size() + " archivos, " + bytes / (1L << 20) + " MB)");
        AssetManager am = mContext.getAssets();
        // 256 KiB buffer reused for every file.
        byte[] buf = new byte[1 << 18];
        long done = 0;
        for (IndexEntry e : todo) {
            File f = resolve(e.path);
            // Data goes to a .part file and is renamed only after size and CRC match, so an
            // interrupted copy never leaves a partial file under the real name and is retried next
            // time.
            File tmp = new File(f.getPath() + ".part");
            File dir = f.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            long n = 0;
            CRC32 crc = new CRC32();
            try (InputStream in = am.open(DIR + "/" + e.path,
                         AssetManager.ACCESS_STREAMING);
                    OutputStream out = new FileOutputStream(tmp)) {
                for (int r; (r = in.read(buf)) > 0; ) {
                    out.write(buf, 0, r);
                    crc.update(buf, 0, r);
                    n += r;
                    // File and total progress both carry the overall byte count; report()
                    // throttles these calls.
                    report(text, done + n, bytes, done + n, bytes, false);
                }
            } catch (IOException ex) {
                tmp.delete();
                Log.w(TAG, "Actualizador: copiar " + e.path, ex);
                throw new UpdateError(mContext.getString(R.string.update_error_extract,
                        e.path));
            }
            // A failed rename counts as a failed copy just like a size or CRC mismatch.
            if (n != e.size || crc.getValue() != e.crc || !tmp.renameTo(f)) {
                tmp.delete();
                throw new UpdateError(mContext.getString(R.string.update_error_extract,
                        e.path));
            }
            // Advances by the declared size, which equals n once the check above has passed.
            done += e.size;
        }
        // Forced so the listener always sees the final 100 percent.
        report(text, bytes, bytes, bytes, bytes, true);
    }

    /**
     * Si la base de la APK es mas nueva que la version registrada, borra los
     * archivos bajados hasta esa base que coinciden con los del index, olvida
     * sus entradas y los borrados, y adopta la version base con sus sellos.
     */
    private void adoptBase(List<String> versions, Map<String, String> stamps) {
        // compare() ranks an empty version below any other, so a fresh state with a valid base
        // always adopts it; e.g. base 1.05.00 over saved 1.03.00 also does.
        if (!mBaseVersion.isEmpty() && compare(mBaseVersion, mVersion) > 0) {
            // Iterates over a copy because entries are removed from mFiles inside the loop.
            for (Entry ex : new ArrayList<>(mFiles.values())) {
                // Entries installed by versions newer than the base are kept as they are.
                if (compare(ex.version, mBaseVersion) > 0) {
                    continue;
                }
                IndexEntry ie = mIndex.get(lower(rel(ex.path)));
                File f = resolve(rel(ex.path));
                // A downloaded file identical to the bundled copy is deleted, since needsDownload
                // already counts index files as present; files that differ stay on disk.
                if (ie != null && f.isFile() && f.length() == ie.size) {
                    try {
                        if (crcOf(ex.path, f) == ie.crc) {
                            f.delete();
                            mCrcs.remove(lower(ex.path));
                        }
                    } catch (IOException ignored) {
                    }
                }
                // The entry is dropped even when the file stays, so verifyInstalled no longer
                // checks it.
                mFiles.remove(lower(ex.path));
            }
            // Clearing the deleted list makes every index file count as present again.
            mDeleted.clear();
            saveDeleted();
            mVersion = mBaseVersion;
            // Copying the server stamps for versions up to the base keeps check() from treating
            // them as changed.
            for (String v : versions) {
                if (compare(v, mBaseVersion) <= 0 && stamps.containsKey(v)) {
                    mStamps.put(v, stamps.get(v));
                }
            }
            saveState();
        }
    }

    /**
     * Manifiestos a aplicar: desde la primera version posterior a mVersion o
     * con sello distinto al guardado, hasta la ultima.
     */
    private List<Map.Entry<String, List<Entry>>> check(List<String> versions, Map<String, String> stamps) throws UpdateError {
        // With no match the cut stays at the end and nothing is pending.
        int cut = versions.size();
        for (int i = 0; i < versions.size(); i++) {
            String v = versions.get(i);
            // A version counts as changed only when the server gives a stamp that differs from the
            // saved one, including when none is saved.
            boolean changed = stamps.get(v) != null && !stamps.get(v).equals(mStamps.get(v));
            // The first match cuts the list, and every later version is fetched too; e.g. with
            // versions 1.00.00, 1.01.00 and 1.02.00, saved version 1.02.00 and a changed stamp on
            // 1.01.00, both 1.01.00 and 1.02.00 are reapplied.
            if (compare(v, mVersion) > 0 || changed) {
                cut = i;
                break;
            }
        }
        List<Map.Entry<String, List<Entry>>> pending = new ArrayList<>();
        for (int i = cut; i < versions.size(); i++) {
            String v = versions.get(i);
            status(R.string.update_reading, v);
            // All manifests are downloaded before any file is changed, so a missing or damaged one
            // aborts with the disk untouched.
            pending.add(new AbstractMap.SimpleEntry<>(v, downloadVersionFile(v)));
        }
        return pending;
    }

    private void apply(List<Map.Entry<String, List<Entry>>> pending, Map<String, String> stamps, String top) throws UpdateError {
        for (Map.Entry<String, List<Entry>> p : pending) {
            installVersion(p.getKey(), top, p.getValue());
            // mVersion only moves forward, so reapplying an older version with a new stamp keeps
            // the higher one.
            if (compare(p.getKey(), mVersion) > 0) {
                mVersion = p.getKey();
            }
            String sello = stamps.get(p.getKey());
            if (sello != null) {
                mStamps.put(p.getKey(), sello);
            }
            // Saving after each version lets an interrupted run resume from the next one.
            saveState();
        }
    }

    private void installVersion(String version, String top, List<Entry> items) throws UpdateError {
        List<Entry> descargas = new ArrayList<>();
        long totalBytes = 0;
        long doneBytes = 0;
        for (Entry item : items) {
            // Deletions run at once in manifest order, before any download of the same version.
            if (item.mode == MODE_DELETE) {
                deleteFile(item.path);
                mFiles.remove(lower(item.path));
                continue;
            }
            if (needsDownload(item)) {
                descargas.add(item);
                // An undeclared size (-1) adds nothing to the progress total.
                totalBytes += Math.max(0, item.size);
            } else {
                // El archivo en disco ya es el publicado.
                rememberInstalled(item);
            }
        }
        for (int i = 0; i < descargas.size(); i++) {
            Entry item = descargas.get(i);
            // doneBytes grows by the real size returned, so the label and bar follow actual bytes.
            doneBytes += install(item, mContext.getString(R.string.update_version_file,
                    version, top, item.path, i + 1, descargas.size()), doneBytes, totalBytes);
        }
    }

    private void verifyInstalled() throws UpdateError {
        List<Entry> faltantes = new ArrayList<>();
        List<Entry> entradas = new ArrayList<>(mFiles.values());
        for (int i = 0; i < entradas.size(); i++) {
            // Checking progress reports counts of entries, not bytes, with zero file progress.
            report(mContext.getString(R.string.update_checking, i + 1, entradas.size()), 0, 0, i + 1, entradas.size(), false);
            // Unchanged files are not reread, because crcOf reuses its cache while size and
            // modification time match.
            if (needsDownload(entradas.get(i))) {
                faltantes.add(entradas.get(i));
            }
        }
        long totalBytes = 0;
        for (Entry item : faltantes) {
            totalBytes += Math.max(0, item.size);
        }
        long doneBytes = 0;
        for (int i = 0; i < faltantes.size(); i++) {
            Entry item = faltantes.get(i);
            doneBytes += install(item, mContext.getString(R.string.update_repairing, item.path, i + 1, faltantes.size()),
                    doneBytes, totalBytes);
            // Saving after each repair keeps the repaired entries if a later repair fails.
            saveState();
        }
    }

    private void rememberInstalled(Entry item) {
        // Records the size and CRC actually on disk, so an entry without a declared CRC still gets
        // measured values.
        File f = resolve(rel(item.path));
        // A file that exists only in the bundled index is not recorded.
        if (!f.isFile()) {
            return;
        }
        try {
            Entry ins = new Entry();
            ins.path = item.path;
            ins.mode = item.mode;
            ins.version = item.version;
            ins.size = f.length();
            ins.crc = crcOf(item.path, f);
            mFiles.put(lower(item.path), ins);
        } catch (IOException ignored) {
            // Si no se puede medir, la proxima pasada lo reintenta.
        }
    }

    /** Con el archivo en disco se prueba su CRC real; sin el, se compara con el index. */
    private boolean needsDownload(Entry item) {
        String relPath = rel(item.path);
        File f = resolve(relPath);
        // An index entry the server deleted no longer counts as a bundled copy.
        IndexEntry baseIndex = mDeleted.contains(lower(relPath)) ? null
                : mIndex.get(lower(relPath));
        // Neither on disk nor bundled: always download.
        if (!f.isFile() && baseIndex == null) {
            return true;
        }
        // '?' entries and entries without a CRC are satisfied by any present or bundled copy.
        if (item.mode == MODE_MISSING || item.crc < 0) {
            return false;
        }
        if (f.isFile()) {
            // A size mismatch is decided without reading the file; a read error also forces a
            // download.
            if (item.size >= 0 && f.length() != item.size) {
                return true;
            }
            try {
                return crcOf(item.path, f) != item.crc;
            } catch (IOException e) {
                return true;
            }
        }
        // The file is only in the bundled index here, so the index size and CRC are compared with
        // the declared ones.
        return (item.size >= 0 && baseIndex.size != item.size) || baseIndex.crc != item.crc;
    }

    private void deleteFile(String path) throws UpdateError {
        String relPath = rel(path);
        File f = resolve(relPath);
        // A missing file is not an error, so a delete line can be applied more than once.
        if (f.isFile()) {
            if (!f.delete()) {
                throw new UpdateError(mContext.getString(R.string.update_error_delete, path));
            }
            mCrcs.remove(lower(path));
            mChanged = true;
        }
        // Recording a deleted index path keeps it from counting as present and from being copied
        // out of the APK; add() returns false on duplicates, avoiding a rewrite.
        if (mIndex.containsKey(lower(relPath)) && mDeleted.add(lower(relPath))) {
            saveDeleted();
            mChanged = true;
        }
    }

    private long install(Entry item, String label, long doneBytes, long totalBytes) throws UpdateError {
        String path = rel(item.path);
        File target = resolve(path);
        long[] crc = new long[1];
        // download throws on failure, so mFiles and the CRC cache are only updated after a
        // verified file is in place.
        long bytes = download(fileUrl(item), target, item.size, item.crc,
                label, doneBytes, totalBytes, crc);
        // A path the server deleted earlier and now publishes again stops being marked deleted.
        if (mDeleted.remove(lower(path))) {
            saveDeleted();
        }
        // Caching the CRC with the file's current length and modification time lets crcOf skip
        // rereading it.
        CrcItem cache = new CrcItem();
        cache.size = target.length();
        cache.time = target.lastModified();
        cache.crc = crc[0];
        mCrcs.put(lower(item.path), cache);
        Entry real = new Entry();
        real.path = item.path;
        real.mode = item.mode;
        real.version = item.version;
        // Stores the measured size and CRC rather than the declared ones.
        real.size = bytes;
        real.crc = crc[0];
        mFiles.put(lower(item.path), real);
        mChanged = true;
        return bytes;
    }

    // ---- declaracion de version.php ----------------------------------

    /**
     * Lee version.php: las versiones publicadas hasta VERSION, ordenadas de
     * menor a mayor, sus sellos y, si hay una APK mas nueva, su URL.
     * Devuelve VERSION.
     */
    private String downloadVersions(List<String> versions, Map<String, String> stamps,
            String[] apkUrl) throws UpdateError {
        String text;
        try {
            text = downloadText(mBaseUrl + "/version.php");
        } catch (NotFound e) {
            throw new UpdateError(mContext.getString(R.string.update_error_missing, "version.php"));
        } catch (IOException e) {
            Log.w(TAG, "Actualizador: version.php: " + e);
            throw new UpdateError(mContext.getString(R.string.update_error_connect));
        }
        // Carriage returns are removed so CRLF files split into the same lines.
        String[] lines = text.replace("\r", "").split("\n");
        if (lines.length == 0 || !lines[0].replace("\ufeff", "").trim().equals(HEADER)) {
            throw new UpdateError(mContext.getString(R.string.update_error_server));
        }
        String oldest = null;
        String top = null;
        for (String line : lines) {
            String[] f = line.split("\t");
            // An ANDROID line is "ANDROID", version code, file name; the URL is set only when the
            // code exceeds the installed one and the name is not empty. A later line overrides an
            // earlier one, and a bad number is ignored.
            if (f.length >= 3 && f[0].equals("ANDROID")) {
                try {
                    if (ServerConfig.versionCode(mContext)
                            < Long.parseLong(f[1].trim()) && !f[2].trim().isEmpty()) {
                        apkUrl[0] = mBaseUrl + "/android/" + encode(f[2].trim());
                    }
                } catch (NumberFormatException ignored) {
                }
                continue;
            }
            // Every other line needs a valid version in its second field.
            if (f.length < 2 || !isVersion(f[1].trim())) {
                continue;
            }
            // If there are several VERSION lines, the last one wins.
            if (f[0].equals("VERSION")) {
                top = f[1].trim();
            } else if (f[0].equals("V")) {
                // Each V line adds a version, and its third field, when present and not empty, is
                // the stamp.
                oldest = f[1].trim();
                versions.add(oldest);
                if (f.length >= 3 && !f[2].trim().isEmpty()) {
                    stamps.put(oldest, f[2].trim());
                }
            }
        }
        // Without a VERSION line the whole file is rejected.
        if (top == null) {
            throw new UpdateError(mContext.getString(R.string.update_error_server));
        }
        // Copied into a variable the lambda can capture.
        String border = top;
        versions.removeIf(v -> compare(v, border) > 0);
        versions.sort(Updater::compare);
        return top;
    }

    // ---- descarga y lectura de los update.txt ----

    private List<Entry> downloadVersionFile(String version) throws UpdateError {
        String relPath = version + "/update.txt";
        String text;
        try {
            text = downloadText(mBaseUrl + "/" + relPath);
        } catch (NotFound e) {
            throw new UpdateError(mContext.getString(R.string.update_error_missing, relPath));
        } catch (IOException e) {
            throw new UpdateError(mContext.getString(R.string.update_error_connect));
        }
        try {
            return parseVersionFile(text, version);
        } catch (IllegalArgumentException e) {
            throw new UpdateError(mContext.getString(R.string.update_error_damaged, relPath));
        }
    }

    /**
     * Lee un update.txt. Cada linea es {@code ruta CRC tamaño}, separada por
     * TAB o por espacios; '?' delante baja el archivo solo si falta y '-'
     * delante lo borra. Las rutas inseguras lanzan IllegalArgumentException
     * y las de solo PC se omiten.
     */
    static List<Entry> parseVersionFile(String text, String version) {
        List<Entry> items = new ArrayList<>();
        // Matches whitespace, eight hex digits and an optional decimal size at the end of the
        // line; "Data\My File.bmp 1A2B3C4D 2048" gives path "Data\My File.bmp", CRC 1A2B3C4D, size
        // 2048.
        Pattern hash = Pattern.compile("\\s([0-9A-Fa-f]{8})(?:\\s+(\\d+))?$");
        for (String raw : text.replace("\r", "").split("\n")) {
            // The byte order mark is removed after trimming; blank lines and lines starting with
            // ';', '#' or "//" are skipped.
            String line = raw.trim().replace("\ufeff", "");
            if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")
                    || line.startsWith("//")) {
                continue;
            }
            Entry item = new Entry();
            item.version = version;
            // Delete lines take the rest of the line as the path and declare no CRC or size.
            if (line.startsWith("-")) {
                item.mode = MODE_DELETE;
                line = line.substring(1).trim();
                item.path = line;
            } else {
                if (line.startsWith("?")) {
                    item.mode = MODE_MISSING;
                    line = line.substring(1).trim();
                }
                List<String> f = new ArrayList<>();
                Collections.addAll(f, line.split("\t"));
                // Una linea sin TAB separa la ruta del CRC por espacio.
                if (f.size() == 1) {
                    Matcher m = hash.matcher(line);
                    // Without a match the whole line stays the path and no CRC is declared.
                    if (m.find()) {
                        f.clear();
                        f.add(line.substring(0, m.start()).trim());
                        f.add(m.group(1));
                        if (m.group(2) != null) {
                            f.add(m.group(2));
                        }
                    }
                }
                item.path = f.get(0).trim();
                // A malformed CRC leaves crc at -1, which skips content checks for this file.
                if (f.size() >= 2 && CRC.matcher(f.get(1).trim()).matches()) {
                    item.crc = Long.parseLong(f.get(1).trim(), 16);
                }
                if (f.size() >= 3) {
                    try {
                        long n = Long.parseLong(f.get(2).trim());
                        // A negative size from a TAB field is stored as -1, meaning not declared.
                        item.size = n >= 0 ? n : -1;
                    } catch (NumberFormatException e) {
                        // tamaño invalido: queda sin tamaño declarado.
                    }
                }
            }
            // Paths are kept with backslashes, both in memory and in the state file; rel() turns
            // them back into forward slashes.
            item.path = item.path.replace('/', '\\');
            // A single unsafe path rejects the whole manifest.
            if (!isSafePath(item.path)) {
                throw new IllegalArgumentException(item.path);
            }
            // PC-only files are dropped silently, delete lines included.
            if (!isPcOnly(item.path)) {
                items.add(item);
            }
        }
        return items;
    }

    /** Archivos solo para Windows (launcher, ejecutables, librerias e instaladores). */
    static boolean isPcOnly(String relPath) {
        // Only the last component is tested; "bin\Main.EXE" and "Launcher.ini" are both PC-only.
        String name = relPath.substring(relPath.lastIndexOf('\\') + 1)
                .toLowerCase(Locale.ROOT);
        return name.startsWith("launcher")
                || name.endsWith(".exe") || name.endsWith(".dll")
                || name.endsWith(".bat") || name.endsWith(".cmd")
                || name.endsWith(".msi");
    }

    /** Ruta segura: relativa, sin ':' y sin componentes vacios, "." ni "..". */
    static boolean isSafePath(String p) {
        // Rejects drive letters and paths starting with a separator.
        if (p.trim().isEmpty() || p.indexOf(':') >= 0
                || p.startsWith("\\") || p.startsWith("/")) {
            return false;
        }
        // The limit of -1 keeps trailing empty parts, so "Data\" fails, as do "Data\\x" and
        // "Data\..\x".
        for (String s : p.split("[\\\\/]", -1)) {
            if (s.isEmpty() || s.equals(".") || s.equals("..")) {
                return false;
            }
        }
        return true;
    }

    // ---- HTTP ----------------------------------------------------------

    private static final class NotFound extends IOException {
    }

    private String fileUrl(Entry item) {
        // Builds base/version/encoded parts, e.g. version 1.02.00 and "Data\My File.bmp" with CRC
        // 1A2B3C4D and size 2048 give ".../1.02.00/Data/My%20File.bmp?v=1A2B3C4D-2048".
        StringBuilder sb = new StringBuilder(mBaseUrl).append('/').append(item.version);
        for (String part : item.path.split("\\\\")) {
            sb.append('/').append(encode(part));
        }
        // The query changes whenever the declared content changes, so caches between client and
        // server do not serve an old copy.
        sb.append("?v=");
        if (item.crc >= 0) {
            sb.append(String.format(Locale.ROOT, "%08X", item.crc));
            if (item.size >= 0) {
                sb.append('-').append(item.size);
            }
        } else {
            // Without a declared CRC the current time makes each request unique.
            sb.append(System.currentTimeMillis());
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            // Form encoding turns spaces into '+', which would be read literally in a path, so it
            // is replaced by %20.
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            return s;
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(TIMEOUT_MS);
        c.setReadTimeout(TIMEOUT_MS);
        // Caching is disabled on every connection, together with the no-cache header.
        c.setUseCaches(false);
        c.setRequestProperty("User-Agent", "ValleNix Launcher");
        c.setRequestProperty("Cache-Control", "no-cache");
        return c;
    }

    /** Manifiestos y php: hasta 3 intentos. */
    private static String downloadText(String url) throws IOException {
        IOException last = null;
        for (int i = 0; i < RETRIES; i++) {
            // A fresh t= timestamp on each attempt keeps the text from being served from a cache.
            HttpURLConnection c = open(url + (url.contains("?") ? "&" : "?")
                    + "t=" + System.currentTimeMillis());
            try {
                int code = c.getResponseCode();
                // A 404 is thrown straight out of the loop without retrying.
                if (code == 404) {
                    throw new NotFound();
                }
                if (code != 200) {
                    throw new IOException("HTTP " + code);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) {
                    byte[] buf = new byte[16384];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } catch (NotFound e) {
                throw e;
            } catch (IOException e) {
                // Other failures are retried; after the last attempt the last error is thrown.
                last = e;
            } finally {
                c.disconnect();
            }
        }
        throw last;
    }

    /**
     * Descarga con reanudacion y reintentos; verifica tamaño y CRC antes de
     * reemplazar el destino.
     */
    long download(String url, File target, long expectedSize, long expectedCrc,
                          String text, long overallDone, long overallTotal, long[] crcOut) throws UpdateError {
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        File tmp = new File(target.getPath() + ".part");
        for (int attempt = 0; attempt < RETRIES; attempt++) {
            // Resumes from the length of an existing .part file; one longer than the expected size
            // cannot be resumed and is discarded.
            long done = tmp.isFile() ? tmp.length() : 0;
            if (expectedSize >= 0 && done > expectedSize) {
                tmp.delete();
                done = 0;
            }
            HttpURLConnection c = null;
            try {
                c = open(url);
                if (done > 0) {
                    c.setRequestProperty("Range", "bytes=" + done + "-");
                }
                int code = c.getResponseCode();
                // A 404 fails at once without retrying; the message drops the query string.
                if (code == 404) {
                    throw new UpdateError(mContext.getString(R.string.update_error_missing,
                            url.replaceAll("\\?.*$", "")));
                }
                // The discarded .part means the next attempt starts from zero; this attempt still
                // counts toward RETRIES.
                if (code == 416) {
                    // El rango pedido no es valido: se descarta el `.part`.
                    tmp.delete();
                    continue;
                }
                // 206 continues the resumed bytes; 200 sends the whole file, so writing restarts
                // from zero.
                boolean append = code == 206;
                if (code != 200 && !append) {
                    throw new IOException("HTTP " + code);
                }
                if (!append) {
                    done = 0;
                }
                // Expected total for this file: the declared size, else resumed bytes plus
                // Content-Length, else -1 when unknown.
                long declared = expectedSize >= 0 ? expectedSize
                        : (c.getContentLengthLong() >= 0 ? done + c.getContentLengthLong() : -1);
                // The bar uses the batch total when one is given, otherwise this file's size.
                long bar = overallTotal > 0 ? overallTotal : declared;
                try (InputStream in = c.getInputStream();
                        OutputStream out = new FileOutputStream(tmp, append)) {
                    byte[] buf = new byte[65536];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                        done += n;
                        report(text, done, declared, overallDone + done, bar, false);
                    }
                }
                // Verifies the whole .part, including any resumed bytes, before the target is
                // replaced.
                long size = tmp.length();
                long crc = crcOfFile(tmp);
                // && binds tighter than ||, so either a size or a CRC mismatch (each only when
                // declared) discards the file and retries.
                if (expectedSize >= 0 && size != expectedSize
                        || expectedCrc >= 0 && crc != expectedCrc) {
                    tmp.delete();
                    continue;
                }
                // The old target is removed first, so a failed rename is not caused by an existing
                // file.
                if (target.exists() && !target.delete()) {
                    throw new UpdateError(mContext.getString(R.string.update_error_delete,
                            target.getName()));
                }
                if (!tmp.renameTo(target)) {
                    throw new IOException("rename");
                }
                // The CRC is returned through the array, because the return value carries the
                // size.
                crcOut[0] = crc;
                return size;
            } catch (UpdateError e) {
                throw e;
            } catch (IOException e) {
                // Network and file errors are logged and retried; UpdateError passed straight
                // through above.
                Log.w(TAG, "Actualizador: " + url + ": " + e);
            } finally {
                if (c != null) {
                    c.disconnect();
                }
            }
        }
        // Reached when all attempts failed a request, a check or a rename.
        throw new UpdateError(mContext.getString(R.string.update_error_download, target.getName()));
    }

    private static String rel(String path) {
        return path.replace('\\', '/');
    }

    private static String lower(String path) {
        // Key form used by all maps: "Data\X.BMP" becomes "data/x.bmp".
        return path.replace('\\', '/').toLowerCase(Locale.ROOT);
    }

    /**
     * Ruta local dentro de mGameDir. Cada componente que no existe tal cual
     * toma la capitalizacion del disco o, si no hay, la del index.
     */
    File resolve(String path) {
        // Expects forward slashes, as callers pass rel() paths or index paths.
        String[] parts = path.split("/");
        File f = mGameDir;
        StringBuilder rebuilt = new StringBuilder();
        for (String part : parts) {
            if (rebuilt.length() > 0) {
                rebuilt.append('/');
            }
            rebuilt.append(part);
            String name = part;
            // A component that exists with the exact spelling is used as is, with no listing of
            // the folder.
            if (!new File(f, name).exists()) {
                String match = null;
                String[] children = f.list();
                if (children != null) {
                    // On case-sensitive storage this finds "Data" on disk when the path says
                    // "data".
                    for (String child : children) {
                        if (child.equalsIgnoreCase(name)) {
                            match = child;
                            break;
                        }
                    }
                }
                if (match == null) {
                    // rebuilt keeps the requested spelling up to this component, and lower-casing
                    // it matches the keys stored by addCasing.
                    String canonical = mCasing.get(rebuilt.toString()
                            .toLowerCase(Locale.ROOT));
                    if (canonical != null) {
                        int i = canonical.lastIndexOf('/');
                        match = canonical.substring(i + 1);
                    }
                }
                // With no match in either place, the component is used as spelled.
                if (match != null) {
                    name = match;
                }
            }
            f = new File(f, name);
        }
        return f;
    }

    /** CRC con cache por tamaño y fecha de modificacion del archivo. */
    private long crcOf(String relPath, File f) throws IOException {
        String key = lower(relPath);
        CrcItem c = mCrcs.get(key);
        // The cache entry is valid only while both size and modification time match the file.
        if (c != null && c.size == f.length() && c.time == f.lastModified()) {
            return c.crc;
        }
        long crc = crcOfFile(f);
        // Any cache miss stores the fresh result under the same lower-case key.
        c = new CrcItem();
        c.size = f.length();
        c.time = f.lastModified();
        c.crc = crc;
        mCrcs.put(key, c);
        return crc;
    }

    private static long crcOfFile(File f) throws IOException {
        CRC32 crc = new CRC32();
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[65536];
            // Reads until read returns no more bytes; the value is the standard CRC-32 of the
            // whole file.
            for (int n; (n = in.read(buf)) > 0; ) {
                crc.update(buf, 0, n);
            }
        }
        return crc.getValue();
    }

    // ---- estado/cache ---------------------------------------------------

    private void loadState() {
        // The deleted list is read first and kept even if the state file below turns out to be
        // unreadable.
        mDeleted.clear();
        File del = new File(mGameDir, DELETED_FILE);
        if (del.isFile()) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(
                    new FileInputStream(del), StandardCharsets.UTF_8))) {
                for (String line; (line = br.readLine()) != null; ) {
                    if (!line.trim().isEmpty()) {
                        mDeleted.add(lower(line.trim()));
                    }
                }
            } catch (IOException ignored) {
            }
        }
        // Without a state file everything starts empty and mVersion stays empty.
        File f = new File(mGameDir, CACHE_FILE);
        if (!f.isFile()) {
            return;
        }
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                new FileInputStream(f), StandardCharsets.UTF_8))) {
            for (String line; (line = br.readLine()) != null; ) {
                // Lines are VERSION, S (version, stamp), M (path, mode, hex CRC, size, version)
                // and C (lower-case key, size, time, hex CRC).
                String[] fields = line.split("\t");
                if (fields[0].equals("VERSION") && fields.length >= 2 && isVersion(fields[1])) {
                    mVersion = fields[1];
                } else if (fields[0].equals("S") && fields.length >= 3) {
                    mStamps.put(fields[1], fields[2]);
                } else if (fields[0].equals("M") && fields.length >= 6) {
                    Entry item = new Entry();
                    item.path = fields[1];
                    item.mode = Integer.parseInt(fields[2]);
                    item.crc = Long.parseLong(fields[3], 16);
                    item.size = Long.parseLong(fields[4]);
                    item.version = fields[5];
                    mFiles.put(lower(item.path), item);
                } else if (fields[0].equals("C") && fields.length >= 5) {
                    CrcItem c = new CrcItem();
                    c.size = Long.parseLong(fields[2]);
                    c.time = Long.parseLong(fields[3]);
                    c.crc = Long.parseLong(fields[4], 16);
                    // C keys are stored already in lower-case form, so they are used without
                    // conversion.
                    mCrcs.put(fields[1], c);
                }
            }
        } catch (IOException | RuntimeException e) {
            // Any read or parse error discards all state, so every file is checked again from
            // scratch.
            mVersion = "";
            mFiles.clear();
            mStamps.clear();
            mCrcs.clear();
        }
    }

    private void saveState() {
        File f = new File(mGameDir, CACHE_FILE);
        // Written to a temporary file first, so a failed write leaves the previous state file
        // intact.
        File tmp = new File(mGameDir, CACHE_FILE + ".tmp");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            w.write("VERSION\t" + mVersion + "\n");
            for (Map.Entry<String, String> e : mStamps.entrySet()) {
                w.write("S\t" + e.getKey() + "\t" + e.getValue() + "\n");
            }
            for (Entry e : mFiles.values()) {
                w.write(String.format(Locale.ROOT, "M\t%s\t%d\t%08X\t%d\t%s\n",
                        e.path, e.mode, e.crc, e.size, e.version));
            }
            for (Map.Entry<String, CrcItem> e : mCrcs.entrySet()) {
                CrcItem c = e.getValue();
                w.write(String.format(Locale.ROOT, "C\t%s\t%d\t%d\t%08X\n",
                        e.getKey(), c.size, c.time, c.crc));
            }
        } catch (IOException e) {
            Log.w(TAG, "Actualizador: no se pudo guardar " + CACHE_FILE, e);
            return;
        }
        // If the rename does not replace the existing file, the old one is deleted and the rename
        // tried once more.
        if (!tmp.renameTo(f)) {
            f.delete();
            tmp.renameTo(f);
        }
    }

    private void saveDeleted() {
        File f = new File(mGameDir, DELETED_FILE);
        // An empty set is stored as no file, which loadState reads as empty.
        if (mDeleted.isEmpty()) {
            f.delete();
            return;
        }
        // Written in place with one lower-case path per line; a failure is only logged.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
            for (String p : mDeleted) {
                w.write(p + "\n");
            }
        } catch (IOException e) {
            Log.w(TAG, "Actualizador: no se pudo guardar " + DELETED_FILE, e);
        }
    }

    static boolean isVersion(String v) {
        return v != null && VERSION.matcher(v).matches();
    }

    static int compare(String a, String b) {
        if (a == null || a.isEmpty()) {
            // An empty or null version sorts before any real one, and two empty ones are equal.
            return (b == null || b.isEmpty()) ? 0 : -1;
        }
        if (b == null || b.isEmpty()) {
            return 1;
        }
        // Expects three dot-separated numbers, as VERSION accepts.
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < 3; i++) {
            // Parts compare as numbers, so "1.10.00" is above "1.09.99" because 10 is greater than
            // 9.
            int value = Integer.compare(Integer.parseInt(left[i]), Integer.parseInt(right[i]));
            if (value != 0) {
                return value;
            }
        }
        return 0;
    }

    private void status(int resId, Object... args) {
        // Status messages are forced and carry zero progress.
        report(mContext.getString(resId, args), 0, 0, 0, 0, true);
    }

    private void report(String text, long fileDone, long fileTotal, long totalDone, long totalBytes, boolean force) {
        long now = System.currentTimeMillis();
        // Unforced updates are dropped if less than 100 ms passed since the last one; e.g. reports
        // at 0, 40 and 120 ms send the first and the third.
        if (!force && now - mLastReport < 100) {
            return;
        }
        // Forced reports also reset the timer.
        mLastReport = now;
        mListener.onStatus(text, fileDone, fileTotal, totalDone, totalBytes);
    }

    /** Una línea del update.txt. */
    static final class Entry {

        String path;
        String version;
        /**
         * Entries without a prefix replace the file.
         */
        int mode = MODE_REPLACE;
        /**
         * -1 means no CRC was declared, which disables content checks.
         */
        long crc = -1;
        /**
         * -1 means no size was declared.
         */
        long size = -1;
    }

    static final class UpdateError extends Exception {

        /**
         * The message is already localized and is shown to the user as is.
         */
        UpdateError(String msg) {
            super(msg);
        }
    }

    /** Un archivo del cliente tal como lo publico esta APK (CRC, tamaño). */
    private static final class IndexEntry {

        String path;
        long size;
        /**
         * Parsed from hex in index.txt.
         */
        long crc;
    }

    /** Cache C: identidad de un archivo verificado en disco. */
    private static final class CrcItem {

        long crc;
        long size;
        /**
         * Modification time of the file in milliseconds when the CRC was taken.
         */
        long time;
    }
}
