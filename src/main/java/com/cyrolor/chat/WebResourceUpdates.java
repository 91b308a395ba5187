/*
 * Manages downloadable web bundles that replace the packaged web assets. prepare() runs at
 * startup: it picks the confirmed bundle or promotes a staged one to a trial, and returns the
 * directory to serve. watch() starts a watchdog for a trial; ready() confirms it with the instance
 * token, or the watchdog calls rollback(). A healthy launch then triggers check(), which on a
 * single background thread fetches a signed manifest, downloads and verifies the archive, extracts
 * it into staging and renames it into a hash-named folder marked pending. Shared state lives in
 * the preferences keys build, boot, active, pending, rejected and sequence.
 */
package com.cyrolor.chat;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/** Loads only signature-verified, same-origin Web resources that match this APK. */
final class WebResourceUpdates {
    /**
     * Every request path is appended to this origin, and connection() refuses redirects, so each
     * fetch stays here.
     */
    static final String ORIGIN = "https://webupdates.example";
    /**
     * Cap on the archive size declared by the manifest; larger values are rejected before
     * downloading.
     */
    static final long MAX_ZIP = 128L * 1024 * 1024;
    /**
     * Budget for the bytes written by extraction, summed over all entries.
     */
    static final long MAX_EXPANDED = 256L * 1024 * 1024;
    /**
     * Base64 X.509 RSA public key that verify() uses to check the manifest signature.
     */
    static final String PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAzPj8VzShsHkCBpqtwpl1A35PaFg/Qrh10kmxfoRw//gZktT64wi5FttKCPKla6gdSvc84rmBsB2SUvvjJpsHotzOkNVikwIeYK8JxUFJfiiVmCjX5gL2QVboKMGxFKOaMcL7tcOX36ZdZOgobM/4IeXX9Hqetxme/IudcaoNMmjNbMpkdh4DxrUCllEy3qyOWAP2pffGu2Zk+sSevdLYEj32PiSi7OYIgypa5XwF9ZCzaK73KsRUJc4Ez/QAsCMLpSMLnIPf9tNQmZfshcNYNb5W2ip8X6p/xL6/WjiDjnqEIeOvJIOwUlAa+UuSPN7GAcZ+AHB8tqFp2tUnSdrSanRLFwc8QOSPbI5GwWXwvzG6WXfEaiA+0FKpIUsa2CHPw22L7mL17IBc96Rc6w+KvmkQcNdv2EI5xS5GyKPRSHDiUl7bd4Aa4K3KHQqy+IWj/Dv4erb7okk/RNPGBv8c045j0Vg2v7xhE4a8xDHasG72xnzXA76FUkrpSnf3vjTfAgMBAAE=";

    /**
     * Static, so at most one check runs per process; set by compareAndSet in check() and cleared
     * in its finally block.
     */
    private static final AtomicBoolean checking = new AtomicBoolean();
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set when a check starts, not when it succeeds, so a failed check also waits out the
     * 15-minute interval.
     */
    private static long lastCheck;

    /**
     * Per-instance random token; ready() ignores any call that does not echo it.
     */
    final String token = UUID.randomUUID().toString();
    private final MainActivity activity;
    private final SharedPreferences prefs;
    private final File root;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs every second on the main looper during a trial. Ticks count only while MainActivity
     * reports visible: backgrounded after 10 ticks, the count stays at 10 and resumes later. After
     * 30 visible ticks without ready(), it rolls back.
     */
    private final Runnable watchdog = new Runnable() {
        public void run() {
            if (disposed || healthy || !trial) return;
            if (MainActivity.isVisible() && ++ticks >= 30) rollback();
            else handler.postDelayed(this, 1000);
        }
    };
    /**
     * Id of the bundle being served; empty means the packaged "public" assets.
     */
    String current = "";
    /**
     * trial: current came from pending and is unconfirmed; healthy: ready() accepted the token;
     * disposed: stop reacting to callbacks.
     */
    private boolean trial, healthy, disposed;
    private int ticks;

    WebResourceUpdates(MainActivity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("banban-web-updates", MainActivity.MODE_PRIVATE);
        root = new File(activity.getFilesDir(), "web-updates");
        root.mkdirs();
    }

    /**
     * Accepts only 64 lowercase hex characters, so the id is one path component under root;
     * anything else, including empty, throws.
     */
    private File bundle(String id) {
        if (!id.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Invalid bundle id");
        return new File(root, id);
    }

    /**
     * The regex check runs first, so malformed or empty ids return false instead of throwing from
     * bundle().
     */
    private boolean exists(String id) {
        return id.matches("[a-f0-9]{64}") && new File(bundle(id), "index.html").isFile();
    }

    String pending() {
        return prefs.getString("pending", "");
    }

    /**
     * Returns the bundle directory to serve, or null for packaged assets.
     */
    String prepare() {
        // Preferences written under any other version code are cleared completely.
        if (prefs.getInt("build", 0) != BuildConfig.VERSION_CODE) {
            prefs.edit().clear().putInt("build", BuildConfig.VERSION_CODE).commit();
        }
        // boot is set when a trial starts and cleared by ready() or rollback(). If it survives,
        // the last trial launch ended unconfirmed, so that bundle is rejected and dropped from
        // pending.
        String boot = prefs.getString("boot", "");
        if (!boot.isEmpty()) prefs.edit().putString("rejected", boot).remove("pending").remove("boot").commit();

        current = prefs.getString("active", "");
        // An active bundle without index.html on disk falls back to packaged assets.
        if (!exists(current)) current = "";
        String candidate = pending();
        // boot is committed synchronously before the trial bundle loads, so a crash during the
        // trial is detected on the next prepare().
        if (exists(candidate) && !candidate.equals(prefs.getString("rejected", "")) && !candidate.equals(current)) {
            current = candidate;
            trial = true;
            prefs.edit().putString("boot", current).commit();
        }
        return current.isEmpty() ? null : bundle(current).getAbsolutePath();
    }

    void watch() {
        // Only trial launches get the watchdog.
        if (trial) handler.postDelayed(watchdog, 1000);
    }

    /**
     * The first valid call marks the page healthy and promotes a trial bundle to active. Repeat
     * calls only reach check(), which throttles itself.
     */
    void ready(String sentToken) {
        if (disposed || !token.equals(sentToken)) return;
        healthy = true;
        if (trial) {
            prefs.edit().putString("active", current).remove("boot").remove("pending").commit();
            trial = false;
        }
        check();
    }

    /**
     * Marks current as rejected so prepare() and check() skip it. Then it points the bridge back
     * at the last active bundle, or the packaged "public" assets, without restarting.
     */
    private void rollback() {
        prefs.edit().putString("rejected", current).remove("boot").remove("pending").commit();
        trial = false;
        current = prefs.getString("active", "");
        if (exists(current)) activity.getBridge().setServerBasePath(bundle(current).getAbsolutePath());
        else {
            current = "";
            activity.getBridge().setServerAssetPath("public");
        }
    }

    /**
     * A check already running on the worker is not stopped here.
     */
    void dispose() {
        disposed = true;
        handler.removeCallbacks(watchdog);
    }

    /**
     * Proceeds only when healthy, at least 15 minutes after the last start, and with no other
     * check running. Started at minute 0, a call at minute 14 returns; one at minute 15 proceeds.
     */
    void check() {
        if (!healthy || System.currentTimeMillis() - lastCheck < 15 * 60_000L
                || !checking.compareAndSet(false, true)) return;
        lastCheck = System.currentTimeMillis();
        worker.execute(() -> {
            File zip = new File(root, "download.zip");
            File staging = new File(root, "staging");
            try {
                // The manifest is read into memory up to 64 KiB; verify() returns the signed inner
                // payload.
                JSONObject manifest = verify(new JSONObject(new String(fetch("/download/web-updates/latest.json", 64 * 1024),
                        StandardCharsets.UTF_8)), PUBLIC_KEY);
                // Native builds outside [minNativeBuild, maxNativeBuild] end quietly, with no
                // error logged.
                if (manifest.getInt("protocol") != 1 || manifest.getInt("minNativeBuild") > BuildConfig.VERSION_CODE
                        || manifest.getInt("maxNativeBuild") < BuildConfig.VERSION_CODE) return;
                long seq = manifest.getLong("sequence");
                long size = manifest.getLong("bytes");
                String id = manifest.getString("bundleId");
                String expectedHash = manifest.getString("sha256");
                if (!id.matches("[a-f0-9]{64}") || !expectedHash.matches("[a-f0-9]{64}")
                        || size <= 0 || size > MAX_ZIP)
                    throw new IOException("Invalid manifest");
                // The sequence must strictly increase: stored 7, a manifest with 7 is skipped and
                // one with 8 proceeds. Ids already current, pending or rejected are skipped too.
                if (seq <= prefs.getLong("sequence", 0) || id.equals(current) || id.equals(pending())
                        || id.equals(prefs.getString("rejected", ""))) return;
                try (InputStream nativeId = activity.getAssets().open("public/bundle-id.txt");
                     ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    copy(nativeId, out, 100);
                    // The bundled assets already are this bundle.
                    if (current.isEmpty() && id.equals(out.toString("UTF-8").trim())) return;
                }

                // The archive path is derived from the signed hash and must equal the manifest's
                // path exactly.
                String path = "/download/web-updates/" + expectedHash + ".zip";
                if (!path.equals(manifest.getString("path"))) throw new IOException("Invalid archive path");
                // Requires exactly the signed byte count.
                download(path, zip, size);
                if (!expectedHash.equals(hash(zip))) throw new IOException("Archive digest mismatch");
                remove(staging);
                staging.mkdirs();
                extract(zip, staging);
                // The archive must repeat the build-range check, contain index.html and carry a
                // bundle id equal to the signed one.
                JSONObject compatibility = new JSONObject(read(new File(staging, "native-web-compat.json"), 4096));
                if (compatibility.getInt("protocol") != 1
                        || compatibility.getInt("minNativeBuild") > BuildConfig.VERSION_CODE
                        || compatibility.getInt("maxNativeBuild") < BuildConfig.VERSION_CODE
                        || !new File(staging, "index.html").isFile()
                        || !id.equals(read(new File(staging, "bundle-id.txt"), 100).trim()))
                    throw new IOException("Incompatible resources");
                File target = bundle(id);
                // If the target already exists, the existing folder is reused and staging is
                // removed in finally.
                if (!target.exists() && !staging.renameTo(target))
                    throw new IOException("Cannot stage update");
                // pending and sequence are committed together; the next prepare() offers this
                // bundle as a trial.
                prefs.edit().putString("pending", id).putLong("sequence", seq).commit();
                // Drop old bundles, keeping the new, the active and the currently loaded one.
                for (File file : Objects.requireNonNull(root.listFiles()))
                    if (file.isDirectory() && !file.getName().equals(id)
                            && !file.getName().equals(prefs.getString("active", ""))
                            && !file.getName().equals(current)) remove(file);
            } catch (Exception e) {
                // Only the exception class name is logged.
                Log.w("BanbanWebUpdates", "Resource update deferred: " + e.getClass().getSimpleName());
            } finally {
                // Runs even on the early returns, so the temporary files and the running flag are
                // always cleared.
                zip.delete();
                try { remove(staging); } catch (IOException ignored) {}
                checking.set(false);
            }
        });
    }

    /**
     * The signature covers the raw payload bytes, and the payload is parsed only after it
     * verifies; a mismatch throws SecurityException.
     */
    static JSONObject verify(JSONObject envelope, String keyText) throws Exception {
        byte[] payload = Base64.decode(envelope.getString("payload"), Base64.DEFAULT);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.decode(keyText, Base64.DEFAULT))));
        signature.update(payload);
        if (!signature.verify(Base64.decode(envelope.getString("signature"), Base64.DEFAULT)))
            throw new SecurityException("Invalid manifest signature");
        return new JSONObject(new String(payload, StandardCharsets.UTF_8));
    }

    /**
     * getResponseCode() connects eagerly; any status but 200, including redirects, throws. Caching
     * is disabled, with 15 s connect and 30 s read timeouts.
     */
    private static HttpURLConnection connection(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ORIGIN + path).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        c.setUseCaches(false);
        c.setRequestProperty("Cache-Control", "no-cache");
        if (c.getResponseCode() != 200) {
            c.disconnect();
            throw new IOException("Update unavailable");
        }
        return c;
    }

    private static byte[] fetch(String path, int max) throws Exception {
        HttpURLConnection c = connection(path);
        try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            copy(in, out, max);
            return out.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    /**
     * With max equal to the manifest size, a short body fails here and a longer one fails inside
     * copy(). The file is synced to disk before it is hashed.
     */
    private static void download(String path, File file, long max) throws Exception {
        HttpURLConnection c = connection(path);
        try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
            if (copy(in, out, max) != max) throw new IOException("Incomplete download");
            out.getFD().sync();
        } finally {
            c.disconnect();
        }
    }

    /**
     * The limit is checked before each write, so at most max bytes are written: with max 100 and
     * two 64-byte reads, the second read throws after 64 bytes were written.
     */
    static long copy(InputStream in, OutputStream out, long max) throws IOException {
        byte[] buffer = new byte[32768];
        long total = 0;
        for (int read; (read = in.read(buffer)) != -1; ) {
            total += read;
            if (total > max) throw new IOException("Resource exceeds limit");
            out.write(buffer, 0, read);
        }
        return total;
    }

    static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[32768];
            for (int read; (read = in.read(buffer)) != -1; ) digest.update(buffer, 0, read);
        }
        StringBuilder result = new StringBuilder();
        // Formatter treats a negative byte as unsigned, so -1 becomes "ff"; the result is 64
        // lowercase hex characters, matching the id pattern.
        for (byte value : digest.digest()) result.append(String.format(Locale.ROOT, "%02x", value));
        return result.toString();
    }

    /**
     * A file larger than max throws, and a missing file raises FileNotFoundException.
     */
    static String read(File file, int max) throws IOException {
        try (InputStream in = new FileInputStream(file); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            copy(in, out, max);
            return out.toString("UTF-8");
        }
    }

    /**
     * Rejects the archive on more than 2500 entries, a backslash or a leading slash, a canonical
     * path outside the directory, or a duplicate name.
     */
    static void extract(File zip, File directory) throws IOException {
        // The trailing separator keeps a sibling such as "staging2" from passing the prefix test.
        String prefix = directory.getCanonicalPath() + File.separator;
        Set<String> names = new HashSet<>();
        long total = 0;
        int count = 0;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                String name = entry.getName();
                File out = new File(directory, name);
                if (++count > 2500 || name.contains("\\") || name.startsWith("/")
                        || !out.getCanonicalPath().startsWith(prefix) || !names.add(name))
                    throw new IOException("Unsafe archive entry");
                if (entry.isDirectory()) out.mkdirs();
                else {
                    out.getParentFile().mkdirs();
                    try (FileOutputStream file = new FileOutputStream(out)) {
                        // Each entry gets the remaining budget: after 200 MiB are written, the
                        // next entry may hold at most 56 MiB.
                        total += copy(in, file, MAX_EXPANDED - total);
                        file.getFD().sync();
                    }
                }
            }
        }
    }

    /**
     * Deletes depth-first; a missing file is a no-op, and any failed deletion throws.
     */
    private static void remove(File file) throws IOException {
        if (!file.exists()) return;
        if (file.isDirectory()) for (File child : Objects.requireNonNull(file.listFiles())) remove(child);
        if (!file.delete()) throw new IOException("Cannot remove obsolete resources");
    }
}
