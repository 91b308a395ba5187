/*
 * Connects the web layer to native alert polling: it stores the signed-in user's session, turns
 * background alerts on and off, reports their status and passes notification taps back to the
 * page. Turning alerts on goes setEnabled, storeSession, an optional permission prompt, then
 * connect, which registers on the single network thread and, under AlertStore.LOCK, marks the
 * session authenticated and calls schedule. Turning them off through setEnabled(false) or
 * clearSession disables the store, cancels work and notifications, and sends an unregister call in
 * the background. While the activity is resumed and the main-thread handler runs the foreground
 * runnable, that runnable submits a sync every 5 seconds.
 */
package com.cyrolor.chat;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

@CapacitorPlugin(
    name = "BackgroundAlerts",
    permissions = @Permission(
        alias = "notifications",
        strings = Manifest.permission.POST_NOTIFICATIONS
    )
)
public class BackgroundAlertsPlugin extends Plugin {
    /**
     * Unique name shared by schedule and cancel; with the UPDATE policy, enqueueing again under
     * this name updates the one periodic job instead of adding a second.
     */
    static final String WORK_NAME = "cyrolor-background-alerts";
    /**
     * A single thread, so foreground syncs, register and unregister calls and connect's work run
     * one at a time in submission order; handleOnDestroy shuts it down with shutdownNow, which
     * also interrupts a running task.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Main-looper handler that runs the foreground poll and each rescheduled tick.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * At most one foreground sync is queued or running: set by compareAndSet on a tick and cleared
     * in the task's finally block, so a sync that throws does not block later ticks.
     */
    private final AtomicBoolean foregroundBusy = new AtomicBoolean();
    /**
     * Gates the poll loop: a tick that sees false returns without posting the next one, which ends
     * the loop.
     */
    private boolean resumed;
    // While the app is in the foreground, polls for alerts every 5 seconds, skipping a tick if a sync is still running.
    private final Runnable foreground = new Runnable() {
        @Override
        public void run() {
            if (!resumed) return;
            AlertStore store = new AlertStore(getContext());
            // A busy flag skips only this tick; for example, a sync taking 12 s makes the ticks at
            // 5 s and 10 s skip, and the tick at 15 s submits the next sync.
            if (store.enabled() && !store.authRequired() &&
                AlertPoster.permission(getContext()) &&
                foregroundBusy.compareAndSet(false, true)) {
                network.execute(() -> {
                    try {
                        AlertSync.run(getContext());
                    } finally {
                        foregroundBusy.set(false);
                    }
                });
            }
            // Reschedules even when nothing was submitted, so the loop starts syncing on its own
            // once alerts are enabled or permission is granted.
            handler.postDelayed(this, 5000L);
        }
    };

    @Override
    public void load() {
        AlertPoster.channels(getContext());
        // Reads the launching intent so that a tap which cold-starts the app is recorded.
        capture(getActivity().getIntent());
    }

    @Override
    protected void handleOnResume() {
        resumed = true;
        startForeground();
    }

    @Override
    protected void handleOnPause() {
        resumed = false;
        // Removes a queued tick; clearing resumed also stops a tick that has already been dequeued
        // from posting another.
        handler.removeCallbacks(foreground);
    }

    @Override
    protected void handleOnDestroy() {
        resumed = false;
        handler.removeCallbacks(foreground);
        network.shutdownNow();
    }

    @Override
    protected void handleOnNewIntent(Intent intent) { capture(intent); }

    private void startForeground() {
        // Removing first keeps a single loop when both resume and schedule call this.
        handler.removeCallbacks(foreground);
        if (resumed) handler.post(foreground);
    }

    private void capture(Intent intent) {
        if (intent == null || !AlertPoster.ACTION.equals(intent.getAction())) return;
        try {
            AlertStore store = new AlertStore(getContext());
            String userId = intent.getStringExtra("userId");
            if (userId == null || !userId.equals(store.userId())) return;
            JSObject target = new JSObject();
            // getStringExtra gives null for any key the intent lacks, so the target always has
            // these nine keys.
            for (String key : new String[]{"userId", "eventId", "kind", "characterId", "sessionId", "messageId", "announcementId", "roomId", "socialTab"}) {
                target.put(key, intent.getStringExtra(key));
            }
            // Stored so that pendingOpen can hand it over later, and sent as an event at once as
            // well; any exception drops the tap without notice.
            store.pendingOpen(target);
            notifyListeners("notificationOpened", target);
        } catch (Exception ignored) {
        }
    }

    /**
     * "enabled" is the effective state: the user's request, system permission, no auth requirement
     * and a non-empty AlertPoster.kinds must all hold. For example, enabled with permission but
     * authRequired gives enabled false and requestedEnabled true.
     */
    private void statusResult(PluginCall call) {
        AlertPoster.channels(getContext());
        AlertStore store = new AlertStore(getContext());
        boolean systemAllowed = AlertPoster.permission(getContext());
        JSObject result = new JSObject();
        result.put("enabled", store.enabled() && systemAllowed && !store.authRequired() &&
            !AlertPoster.kinds(getContext()).isEmpty());
        result.put("configured", store.configured());
        result.put("requestedEnabled", store.enabled());
        result.put("permissionGranted", systemAllowed);
        result.put("messagesEnabled", AlertPoster.channel(getContext(), AlertPoster.MESSAGES));
        result.put("announcementsEnabled", AlertPoster.channel(getContext(), AlertPoster.ANNOUNCEMENTS));
        result.put("authRequired", store.authRequired());
        result.put("lastSyncAt", store.lastSync());
        result.put("lastError", store.lastError());
        result.put("available", true);
        result.put("transport", "poll");
        result.put("instantPush", false);
        call.resolve(result);
    }

    /**
     * Periodic job every 15 minutes, the shortest interval WorkManager allows, and only with a
     * network connection. It then starts the foreground poll, which runs only if resumed.
     */
    private void schedule() {
        Constraints constraints = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                AlertWorker.class,
                15,
                TimeUnit.MINUTES
            )
            .setConstraints(constraints)
            .build();
        WorkManager.getInstance(getContext())
            .enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                request
            );
        startForeground();
    }

    /**
     * Leaves resumed as it is, so a later startForeground can restart polling; a sync already
     * running on the network thread is not stopped.
     */
    private void cancel() {
        WorkManager.getInstance(getContext()).cancelUniqueWork(WORK_NAME);
        handler.removeCallbacks(foreground);
    }

    /**
     * Missing values default to "", so they fail the emptiness check; validateBase may also throw.
     * On a switch to another user, scheduled work and every shown notification are cancelled
     * before the new session overwrites the old one.
     */
    private AlertStore.Session storeSession(PluginCall call) throws Exception {
        String userId = call.getString("userId", "");
        String token = call.getString("token", "");
        String apiBase = AlertApi.validateBase(call.getString("apiBase", ""));
        if (userId.isEmpty() || token.isEmpty()) {
            throw new IllegalArgumentException("Invalid notification session");
        }
        AlertStore store = new AlertStore(getContext());
        if (!userId.equals(store.userId())) {
            cancel();
            NotificationManagerCompat.from(getContext()).cancelAll();
        }
        store.setSession(userId, token, apiBase);
        return store.session();
    }

    @PluginMethod
    public void status(PluginCall call) { statusResult(call); }

    /**
     * Stores the session every time, but connects only when alerts are requested and permitted;
     * otherwise it cancels work and resolves with the status.
     */
    @PluginMethod
    public void syncSession(PluginCall call) {
        try {
            AlertStore.Session session = storeSession(call);
            AlertStore store = new AlertStore(getContext());
            if (!store.enabled() || !AlertPoster.permission(getContext())) {
                cancel();
                statusResult(call);
                return;
            }
            connect(call, session, false);
        } catch (Exception error) {
            call.reject("通知登录状态同步失败", error);
        }
    }

    /**
     * The session is checked three times, before submitting, after the register network call and
     * again under AlertStore.LOCK, because the stored session may change while this waits in the
     * queue or on the network. persistEnabled is true only on the setEnabled paths.
     */
    private void connect(PluginCall call, AlertStore.Session expected, boolean persistEnabled) {
        AlertStore store = new AlertStore(getContext());
        if (expected == null ||
            !expected.userId.equals(call.getString("userId", "")) ||
            !store.matches(expected)) {
            call.reject("登录状态已变化，请重试");
            return;
        }
        if (persistEnabled) store.freshEnable();
        final AlertStore.Session session;
        try {
            session = store.session();
        } catch (Exception error) {
            call.reject("通知登录状态不可用", error);
            return;
        }
        network.execute(() -> {
            AlertStore latest = new AlertStore(getContext());
            try {
                if (!latest.matches(session)) {
                    call.reject("登录状态已变化，请重试");
                    return;
                }
                AlertApi.register(session, true);
                synchronized (AlertStore.LOCK) {
                    if (!latest.matches(session)) {
                        call.reject("登录状态已变化，请重试");
                        return;
                    }
                    latest.authenticated(session);
                    if (persistEnabled) latest.enable();
                    schedule();
                }
                // Resolves before the first sync, so the caller does not wait for AlertSync.run.
                statusResult(call);
                AlertSync.run(getContext());
            } catch (Exception error) {
                // HTTP 401 or 403 from AlertApi is recorded as "auth"; every other failure,
                // including non-HTTP exceptions, is recorded as "network".
                String reason = error instanceof AlertApi.Failure &&
                    (((AlertApi.Failure) error).status == 401 ||
                        ((AlertApi.Failure) error).status == 403) ? "auth" : "network";
                latest.error(session, reason);
                call.reject("通知连接失败，请检查网络或重新登录", error);
            }
        });
    }

    @PluginMethod
    public void setEnabled(PluginCall call) {
        // Boolean.TRUE.equals treats a null value as false.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        if (!enabled) {
            AlertStore store = new AlertStore(getContext());
            AlertStore.Session session = null;
            // The session is read before and after disable; a successful second read replaces the
            // first, and the first is kept when the second throws.
            try {
                session = store.session();
            } catch (Exception ignored) {
            }
            store.disable();
            try {
                session = store.session();
            } catch (Exception ignored) {
            }
            cancel();
            NotificationManagerCompat.from(getContext()).cancelAll();
            if (session != null) {
                final AlertStore.Session unregister = session;
                // Unregistering runs on the network thread and its failures are ignored; the call
                // resolves through statusResult without waiting for it.
                network.execute(() -> {
                    try {
                        AlertApi.register(unregister, false);
                    } catch (Exception ignored) {
                    }
                });
            }
            statusResult(call);
            return;
        }
        try {
            storeSession(call);
            new AlertStore(getContext()).requested();
            // Only API 33 (TIRAMISU) and later have a runtime notification permission, so only
            // there a prompt is shown, with notificationPermissionResult as the callback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !AlertPoster.permission(getContext())) {
                requestPermissionForAlias("notifications", call, "notificationPermissionResult");
                return;
            }
            // Reached without permission only below API 33, where it cannot be requested at
            // runtime.
            if (!AlertPoster.permission(getContext())) {
                call.reject("请在系统设置里允许伴伴发送通知");
                return;
            }
            connect(call, new AlertStore(getContext()).session(), true);
        } catch (Exception error) {
            call.reject("通知设置失败", error);
        }
    }

    @PermissionCallback
    private void notificationPermissionResult(PluginCall call) {
        if (!AlertPoster.permission(getContext())) {
            call.reject("系统通知权限未开启，可在设置中允许");
            return;
        }
        try {
            // Reads the session again from the store, not from the call's arguments.
            connect(call, new AlertStore(getContext()).session(), true);
        } catch (Exception error) {
            call.reject("通知设置失败", error);
        }
    }

    @PluginMethod
    public void clearSession(PluginCall call) {
        // Works like disabling, and also calls store.clear; the session is read before clear so
        // that the unregister request still has it.
        AlertStore store = new AlertStore(getContext());
        AlertStore.Session session = null;
        try {
            session = store.session();
        } catch (Exception ignored) {
        }
        store.disable();
        try {
            session = store.session();
        } catch (Exception ignored) {
        }
        store.clear();
        cancel();
        NotificationManagerCompat.from(getContext()).cancelAll();
        if (session != null) {
            final AlertStore.Session unregister = session;
            network.execute(() -> {
                try {
                    AlertApi.register(unregister, false);
                } catch (Exception ignored) {
                }
            });
        }
        call.resolve();
    }

    @PluginMethod
    public void pendingOpen(PluginCall call) {
        JSObject result = new JSObject();
        // Missing arguments default to "" and are passed to consumeOpen.
        result.put("target", new AlertStore(getContext()).consumeOpen(
            call.getString("userId", ""),
            call.getString("eventId", "")
        ));
        call.resolve(result);
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception error) {
            call.reject("无法打开系统通知设置", error);
        }
    }

    @PluginMethod
    public void test(PluginCall call) {
        try {
            AlertStore store = new AlertStore(getContext());
            AlertStore.Session session = store.session();
            // Long.MAX_VALUE minus the current milliseconds gives a new id for each test, and
            // later tests get smaller ids. post returning false rejects the call, and a missing
            // session throws and is rejected.
            JSONObject event = new JSONObject()
                .put("id", Long.toString(Long.MAX_VALUE - System.currentTimeMillis()))
                .put("kind", call.getString("kind", "message"))
                .put("title", "伴伴通知测试")
                .put("body", "这是一条本机测试通知，用于检查通知权限和显示。")
                .put("test", true);
            if (!AlertPoster.post(getContext(), store, session, event)) {
                call.reject("请先开启提醒，并允许对应的系统通知渠道");
                return;
            }
            call.resolve();
        } catch (Exception error) {
            call.reject("测试通知未能提交到系统", error);
        }
    }

}
