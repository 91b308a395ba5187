/*
 * Exposes update checking, downloading, verifying and installing of a newer app package to the web
 * layer through Capacitor plugin methods. Most methods run on the single-thread io executor, so
 * they run one at a time in submission order. Each builds a fresh AppUpdateStore and shares state
 * through its prefs: downloadId, downloadTarget, verified, failedReportedId and
 * installationStarted. The system DownloadManager writes the package to app-specific external
 * storage, and downloadStatus maps its row to a state, verifying the file once when it succeeds.
 * Events are queued in the store and sent by flush on a separate telemetry thread. A back-press
 * callback is enabled while the stored policy is forced.
 */
package com.cyrolor.chat;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "AppUpdates")
public class AppUpdatesPlugin extends Plugin {
    /**
     * Plugin methods that submit here run one at a time; info and shown run directly on the
     * calling thread instead.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * A separate thread, so slow event posts never hold up plugin work queued on io.
     */
    private final ExecutorService telemetry = Executors.newSingleThreadExecutor();
    /**
     * True while a flush task is queued or running. Flush requests made in that window are
     * dropped, not queued, so events stored after a batch was read wait for a later flush.
     */
    private final AtomicBoolean reporting = new AtomicBoolean();
    private OnBackPressedCallback back;

    @Override
    public void load() {
        // Swallows back presses while a forced update is pending.
        back = new OnBackPressedCallback(new AppUpdateStore(getContext()).forced(new AppUpdateStore(getContext()).policy())) {
            @Override
            public void handleOnBackPressed() {}
        };
        // Registered with the activity as lifecycle owner. Its enabled state comes from the policy
        // stored at load time; refreshGuard updates it afterwards.
        getActivity().getOnBackPressedDispatcher().addCallback(getActivity(), back);
    }

    @Override
    protected void handleOnDestroy() {
        // shutdownNow interrupts the running task and discards queued ones, so plugin calls still
        // waiting on io are never resolved.
        io.shutdownNow();
        telemetry.shutdownNow();
        if (back != null) {
            back.remove();
        }
    }

    private AppUpdateStore store() {
        return new AppUpdateStore(getContext());
    }

    private DownloadManager manager() {
        return (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * The store is read on the calling thread, and only the toggle is posted to the UI thread.
     * With no activity, the guard is left unchanged.
     */
    private void refreshGuard() {
        boolean forced = store().forced(store().policy());
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (back != null) {
                    back.setEnabled(forced);
                }
            });
        }
    }

    /**
     * Redirects are not followed, so a 3xx reply counts as a non-200 and throws. The timeout
     * applies to connecting and to each read separately, so the whole request can take longer. The
     * reply must parse as a single JSON object.
     */
    private JSONObject request(String path, JSONObject body, int timeoutMillis) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://updates.example/api/app-updates/" + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(timeoutMillis);
        connection.setReadTimeout(timeoutMillis);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != 200) {
                throw new IOException("Update request failed");
            }
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int count; (count = input.read(buffer)) != -1;) {
                    // Caps the body at 1 MiB (1,048,576 bytes). For example, 1,046,000 bytes
                    // already read plus a 4,096-byte chunk exceeds it and aborts.
                    if (bytes.size() + count > 1024 * 1024) {
                        throw new IOException("Invalid update response");
                    }
                    bytes.write(buffer, 0, count);
                }
                return new JSONObject(bytes.toString("UTF-8"));
            }
        } finally {
            // Runs on every path, including a bad status or an oversized body.
            connection.disconnect();
        }
    }

    /**
     * Events are sent and acknowledged one by one. A failure stops the loop: earlier events stay
     * acknowledged, and the failing one and the rest are left for a later flush.
     */
    private void flush() {
        if (!reporting.compareAndSet(false, true)) {
            return;
        }
        telemetry.execute(() -> {
            try {
                AppUpdateStore store = store();
                JSONArray batch = store.events();
                for (int i = 0; i < batch.length(); i++) {
                    JSONObject event = batch.getJSONObject(i);
                    request("events", event, 3000);
                    store.acknowledge(event.getString("id"));
                }
            } catch (Exception ignored) {
            } finally {
                // Reset in finally, so a failed batch does not block all later flushes.
                reporting.set(false);
            }
        });
    }

    /**
     * The name embeds versionCode and sha256, so a different release never reuses another
     * release's file. The path must match the destination startDownload gives DownloadManager.
     * getExternalFilesDir returns null when shared storage is unavailable.
     */
    private File downloadFile(JSONObject release) throws Exception {
        File base = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (base == null) {
            throw new IOException("手机存储暂不可用，请重试");
        }
        File root = new File(base, "app-updates");
        if (!root.exists() && !root.mkdirs()) {
            throw new IOException("无法创建更新下载目录");
        }
        return new File(root, "banban-" + release.getInt("versionCode") + "-" + release.getString("sha256") + ".apk");
    }

    /**
     * Streams the file in 64 KiB blocks rather than loading it whole, and returns lowercase hex.
     */
    static String digest(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int count; (count = input.read(buffer)) != -1;) {
                digest.update(buffer, 0, count);
            }
        }
        return hex(digest.digest());
    }

    static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        // The & 0xff turns a negative byte such as -1 into 255, giving "ff" rather than a
        // sign-extended value. Locale.ROOT keeps the digits ASCII.
        for (byte item : bytes) {
            value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return value.toString();
    }

    static void validateArchive(Context context, File file, JSONObject release) throws Exception {
        // The cheap size check short-circuits before hashing. The hash comparison is an exact
        // string match, so the release's sha256 must be lowercase hex.
        if (file.length() != release.getLong("bytes") || !digest(file).equals(release.getString("sha256"))) {
            throw new IOException("安装包校验失败，请重新下载");
        }
        PackageManager packages = context.getPackageManager();
        // On P and later, asks for both signing certificates and legacy signatures; earlier
        // releases get only GET_SIGNATURES.
        int signatureFlag = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : 0)
            | PackageManager.GET_SIGNATURES;
        PackageInfo archive = packages.getPackageArchiveInfo(file.getAbsolutePath(), signatureFlag);
        PackageInfo installed = packages.getPackageInfo(context.getPackageName(), signatureFlag);
        // archive is null when the file cannot be parsed as a package. Package name, version name
        // and version code must all match the release. On P and later, getLongVersionCode is used.
        if (
            archive == null
                || !context.getPackageName().equals(archive.packageName)
                || !release.getString("version").equals(archive.versionName)
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? archive.getLongVersionCode() : archive.versionCode) != release.getLong("versionCode")
        ) {
            throw new IOException("安装包版本不匹配，请重新下载");
        }
        // Prefers the content signers from signingInfo when present, and falls back to the legacy
        // signatures array.
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && archive.signingInfo != null ? archive.signingInfo.getApkContentsSigners() : archive.signatures;
        Signature[] installedSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && installed.signingInfo != null ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
        // Requires exactly one signer on each side, equal to each other, whose certificate's
        // SHA-256 hex equals certificateSha256. An archive with several signers is rejected even
        // if one of them matches.
        if (
            signatures == null
                || installedSignatures == null
                || signatures.length != 1
                || installedSignatures.length != 1
                || !signatures[0].equals(installedSignatures[0])
                || !hex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray())).equals(release.getString("certificateSha256"))
        ) {
            throw new IOException("安装包签名不匹配");
        }
    }

    private JSONObject downloadStatus() throws Exception {
        AppUpdateStore store = store();
        long id = store.prefs.getLong("downloadId", -1);
        // Defaults returned when there is no download id or no stored release. total is always
        // taken from the release's bytes, not from DownloadManager.
        JSONObject status = new JSONObject().put("state", "idle").put("received", 0).put("total", 0);
        if (id < 0) {
            return status;
        }
        JSONObject target = store.json("downloadTarget");
        JSONObject release = target.optJSONObject("release");
        if (release == null) {
            return status;
        }
        status.put("releaseCode", release.getInt("versionCode")).put("total", release.getLong("bytes"));
        try (Cursor cursor = manager().query(new DownloadManager.Query().setFilterById(id))) {
            // A missing row, such as one removed outside this code, is reported as failed.
            if (cursor == null || !cursor.moveToFirst()) {
                return status.put("state", "failed").put("error", "下载记录已丢失，请重新下载");
            }
            int current = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            status.put("received", cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
            if (current == DownloadManager.STATUS_FAILED) {
                int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                return failedDownload(
                    store,
                    id,
                    target,
                    status,
                    reason == DownloadManager.ERROR_INSUFFICIENT_SPACE ? "手机存储空间不足，请清理后重试" : "下载未完成，请检查网络后重试"
                );
            }
            if (current == DownloadManager.STATUS_SUCCESSFUL) {
                // Verification runs once per download. The flag is reset by startDownload,
                // cancelDownload and any install failure, so the next poll verifies again.
                if (!store.prefs.getBoolean("verified", false)) {
                    try {
                        validateArchive(getContext(), downloadFile(release), release);
                        store.prefs.edit().putBoolean("verified", true).commit();
                        // Queued only on the poll that first verifies the file.
                        store.enqueue("download_completed", target, "");
                        flush();
                    } catch (Exception invalid) {
                        String error = invalid.getMessage() == null ? "安装包校验失败，请重新下载" : invalid.getMessage();
                        return failedDownload(store, id, target, status, error);
                    }
                }
                return status.put("state", "ready");
            }
            // Paused maps to waiting; any other status, such as pending or running, maps to
            // downloading.
            return status.put("state", current == DownloadManager.STATUS_PAUSED ? "waiting" : "downloading");
        }
    }

    /**
     * failedReportedId ensures each download id queues download_failed at most once, however often
     * status is polled; the failed state is still returned every time.
     */
    private JSONObject failedDownload(AppUpdateStore store, long id, JSONObject target, JSONObject status, String error) throws Exception {
        if (store.prefs.getLong("failedReportedId", -1) != id) {
            store.prefs.edit().putLong("failedReportedId", id).commit();
            store.enqueue("download_failed", target, "download_failed");
            flush();
        }
        return status.put("state", "failed").put("error", error);
    }

    /**
     * Static and context-based, so it needs no plugin instance. Example: if a forced policy
     * targets versionCode 50 and this release is 48, it throws. Otherwise the archive is checked
     * again before the intent is built.
     */
    static Intent installationIntent(Context context, JSONObject offer, File file) throws Exception {
        AppUpdateStore store = new AppUpdateStore(context);
        JSONObject release = offer.getJSONObject("release");
        store.validateOffer(offer);
        if (
            store.forced(store.policy())
                && store.policy().getJSONObject("release").getInt("versionCode") > release.getInt("versionCode")
        ) {
            throw new IOException("更新要求已变化，请下载当前目标版本");
        }
        validateArchive(context, file, release);
        // getUriForFile throws IllegalArgumentException if no FileProvider with this authority
        // covers the file.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive");
        // Lets the package installer read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The offer is committed and install_started queued before the intent is returned; this
        // method does not flush.
        store.prefs.edit().putString("installationStarted", offer.toString()).commit();
        store.enqueue("install_started", offer, "");
        return intent;
    }

    /**
     * Not read-only: downloadStatus may hash the package and queue events, and refreshGuard
     * resyncs the back guard on every read.
     */
    private JSObject state() throws Exception {
        AppUpdateStore store = store();
        JSObject value = new JSObject();
        value.put("client", store.client());
        value.put("policy", store.policy());
        value.put("offer", store.offer());
        value.put("visible", store.visible());
        value.put("forced", store.forced(store.policy()));
        value.put("download", downloadStatus());
        refreshGuard();
        return value;
    }

    @PluginMethod
    public void state(PluginCall call) {
        // Runs on io because downloadStatus may verify the whole package file.
        io.execute(() -> {
            try {
                call.resolve(state());
            } catch (Exception error) {
                call.reject("读取更新状态失败", error);
            }
        });
    }

    @PluginMethod
    public void info(PluginCall call) {
        // Runs on the calling thread with no network or file work; each store() call builds a new
        // store.
        try {
            JSObject value = new JSObject();
            value.put("client", store().client());
            value.put("policy", store().policy());
            value.put("forced", store().forced(store().policy()));
            call.resolve(value);
        } catch (Exception error) {
            call.reject("读取版本失败", error);
        }
    }

    @PluginMethod
    public void check(PluginCall call) {
        io.execute(() -> {
            try {
                AppUpdateStore store = store();
                // Boolean.TRUE.equals treats a null result as false.
                boolean manual = Boolean.TRUE.equals(call.getBoolean("manual", false));
                JSONObject response = request("check", store.client().put("manual", manual), 2800);
                store.accept(response, manual);
                store.confirmInstalled();
                call.resolve(state());
                flush();
            } catch (Exception ignored) {
                try {
                    JSObject fallback = state();
                    fallback.put("networkError", true);
                    call.resolve(fallback);
                } catch (Exception error) {
                    call.reject("检查更新失败", error);
                }
            }
        });
    }

    @PluginMethod
    public void acceptRequired(PluginCall call) {
        io.execute(() -> {
            try {
                JSONObject policy = new JSONObject(call.getObject("update").toString());
                // Only a policy whose mode is exactly "force" is accepted; any failure, including
                // missing input, rejects.
                if (!"force".equals(policy.optString("mode"))) {
                    throw new IllegalArgumentException();
                }
                store().accept(policy, false);
                call.resolve(state());
            } catch (Exception error) {
                call.reject("升级规则无效", error);
            }
        });
    }

    @PluginMethod
    public void dismiss(PluginCall call) {
        io.execute(() -> {
            try {
                // A false result rejects with a message and no exception, and nothing is flushed.
                if (!store().dismiss()) {
                    call.reject("请完成更新后继续使用");
                    return;
                }
                call.resolve(state());
                flush();
            } catch (Exception error) {
                call.reject("无法关闭更新提示", error);
            }
        });
    }

    @PluginMethod
    public void shown(PluginCall call) {
        try {
            JSONObject offer = store().offer();
            // Records shown only when the stored offer carries a release.
            if (offer.optJSONObject("release") != null) {
                store().enqueue("shown", offer, "");
            }
            call.resolve();
            flush();
        } catch (Exception error) {
            call.reject("无法记录更新提示", error);
        }
    }

    @PluginMethod
    public void startDownload(PluginCall call) {
        io.execute(() -> {
            try {
                AppUpdateStore store = store();
                JSONObject target = store.offer();
                store.validateOffer(target);
                JSONObject release = target.getJSONObject("release");
                // Refuses a release that is not newer than the installed versionCode.
                if (release.getLong("versionCode") <= store.client().getLong("versionCode")) {
                    throw new IllegalArgumentException("当前已是该版本或更高版本");
                }
                JSONObject status = downloadStatus();
                // If the same release is already downloading, waiting or ready, resolves with
                // current state instead of restarting. Failed or idle falls through to a fresh
                // download.
                if (
                    status.optInt("releaseCode") == release.getInt("versionCode")
                        && !status.optString("state").equals("failed")
                        && !status.optString("state").equals("idle")
                ) {
                    call.resolve(state());
                    return;
                }
                long old = store.prefs.getLong("downloadId", -1);
                if (old >= 0) {
                    // DownloadManager.remove also deletes that download's file.
                    manager().remove(old);
                }
                File file = downloadFile(release);
                // Clears any leftover file, so nothing stands at the exact path downloadFile
                // expects.
                if (file.exists() && !file.delete()) {
                    throw new IOException("无法清理旧的下载文件");
                }
                StatFs storage = new StatFs(file.getParent());
                // Needs the package size plus 10 MiB free. For example, an 80 MiB package needs
                // 94,371,840 bytes available.
                if (storage.getAvailableBytes() < release.getLong("bytes") + 10 * 1024 * 1024) {
                    throw new IOException("手机存储空间不足，请清理后重试");
                }
                // The destination uses the same directory and name as downloadFile, which is where
                // downloadStatus and install look for the file.
                DownloadManager.Request request = new DownloadManager.Request(
                    Uri.parse("https://updates.example" + release.getString("downloadPath"))
                )
                    .setTitle("伴伴 " + release.getString("version"))
                    .setDescription("下载应用更新")
                    .setMimeType("application/vnd.android.package-archive")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setVisibleInDownloadsUi(false)
                    .setDestinationInExternalFilesDir(getContext(), Environment.DIRECTORY_DOWNLOADS, "app-updates/" + file.getName());
                long id = manager().enqueue(request);
                // The new id, the target and a cleared verified flag are committed together, so
                // the next poll verifies this file.
                store.prefs.edit().putLong("downloadId", id).putString("downloadTarget", target.toString()).putBoolean("verified", false).commit();
                store.enqueue("download_started", target, "");
                call.resolve(state());
                flush();
            } catch (Exception error) {
                try {
                    // Failures here are swallowed so the call is always rejected. The event is not
                    // flushed now and waits for a later flush.
                    store().enqueue("download_failed", store().offer(), "download_failed");
                } catch (Exception ignored) {}
                call.reject(error.getMessage() == null ? "下载失败，请重试" : error.getMessage(), error);
            }
        });
    }

    @PluginMethod
    public void cancelDownload(PluginCall call) {
        io.execute(() -> {
            try {
                AppUpdateStore store = store();
                long id = store.prefs.getLong("downloadId", -1);
                if (id >= 0) {
                    manager().remove(id);
                }
                // With these keys gone, downloadStatus reports idle.
                store.prefs.edit().remove("downloadId").remove("downloadTarget").putBoolean("verified", false).commit();
                call.resolve(state());
            } catch (Exception error) {
                call.reject("取消下载失败", error);
            }
        });
    }

    @PluginMethod
    public void install(PluginCall call) {
        io.execute(() -> {
            try {
                AppUpdateStore store = store();
                JSONObject target = store.json("downloadTarget");
                JSONObject release = target.getJSONObject("release");
                store.validateOffer(target);
                // The same stale-target check as installationIntent, made before any file work.
                if (
                    store.forced(store.policy())
                        && store.policy().getJSONObject("release").getInt("versionCode") > release.getInt("versionCode")
                ) {
                    throw new IOException("更新要求已变化，请下载当前目标版本");
                }
                // downloadStatus verifies the file once when it first sees success;
                // validateArchive below checks it again right before use.
                if (!"ready".equals(downloadStatus().optString("state"))) {
                    throw new IOException("请先完成安装包下载");
                }
                File file = downloadFile(release);
                validateArchive(getContext(), file, release);
                // Without permission to install unknown apps, opens that settings page and
                // resolves needsPermission; the web side has to call install again.
                if (
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && !getContext().getPackageManager().canRequestPackageInstalls()
                ) {
                    Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getContext().getPackageName()));
                    getActivity().runOnUiThread(() -> getActivity().startActivity(settings));
                    JSObject installState = new JSObject();
                    installState.put("needsPermission", true);
                    call.resolve(installState);
                    return;
                }
                Intent intent = installationIntent(getContext(), target, file);
                // The call resolves or rejects on the UI thread, once startActivity returns or
                // throws.
                getActivity().runOnUiThread(() -> {
                    try {
                        getActivity().startActivity(intent);
                        JSObject installState = new JSObject();
                        installState.put("started", true);
                        call.resolve(installState);
                    } catch (Exception error) {
                        call.reject("系统安装器暂不可用，请重试", error);
                    }
                });
                // Sends the install_started event queued by installationIntent.
                flush();
            } catch (Exception error) {
                // Any failure clears verified, so the next status poll re-verifies the file and
                // marks the download failed if it no longer passes.
                store().prefs.edit().putBoolean("verified", false).commit();
                call.reject(error.getMessage() == null ? "安装失败，请重试" : error.getMessage(), error);
            }
        });
    }
}
