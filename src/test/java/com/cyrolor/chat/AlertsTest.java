/*
 * Drives the background alerts end to end. Page plays the web page and calls plugins through the
 * bridge, while the Servers data folder serves as the alert server: users.json lists the accepted
 * tokens, events/u1.json holds u1's pending events, and the device file records registration and
 * acknowledgements. Tests enable alerts, let the main looper or WorkManager run syncs, and then
 * compare posted notifications, server records and plugin replies. tearDown ends every page, so
 * that no sync from one test is still running in the next.
 */
package com.cyrolor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
  private Application app;

  @Before
  public void setUp() throws Exception {
    // The data folder is emptied before the host boots, and the accepted tokens are then written
    // fresh for this test.
    Servers.reset();
    Host.boot();
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    Servers.write("alerts/users.json", new JSONObject().put("u1", "token-1").put("u2", "token-2"));
  }

  @After
  public void tearDown() throws Exception { Page.end(); }

  /**
   * Every event shares character 7, session 3, room r1 and tab friends. As a result, any message
   * event lands on tag banban:u1:chat:7:3 and any social event on banban:u1:social:r1:friends.
   */
  static JSONObject event(String id, String kind, String title) throws Exception {
    return new JSONObject().put("id", id).put("kind", kind).put("title", title).put("body", title)
        .put("characterId", "7").put("sessionId", "3").put("roomId", "r1").put("socialTab", "friends");
  }

  /**
   * Replaces u1's whole pending list; events already acknowledged stay in it, as they would at the
   * server.
   */
  private static void events(JSONObject... events) throws Exception {
    Servers.write("alerts/events/u1.json", new JSONArray(List.of(events)));
  }

  private static JSONObject enable(Page page, String token, String apiBase) throws Exception {
    return page.call("BackgroundAlerts", "setEnabled", new JSONObject().put("enabled", true)
        .put("userId", "u1").put("token", token).put("apiBase", apiBase));
  }

  private static JSONObject enable(Page page) throws Exception {
    JSONObject reply = enable(page, "token-1", "https://alerts.example/api");
    assertTrue(reply.toString(), reply.getBoolean("success"));
    return reply.getJSONObject("data");
  }

  /**
   * Finds the active notification with this tag, or null when none is shown.
   */
  private StatusBarNotification shown(String tag) {
    for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
      if (tag.equals(posted.getTag())) return posted;
    }
    return null;
  }

  private int shownCount() {
    return app.getSystemService(NotificationManager.class).getActiveNotifications().length;
  }

  /**
   * Returns -1 when no device file exists, which separates a device that never registered from one
   * with zero acknowledgements.
   */
  private static int acked() throws Exception {
    JSONObject device = Servers.device();
    return device == null ? -1 : device.getJSONArray("acked").length();
  }

  /** Lets the foreground's 5-second ticks come until the condition holds; one skips while a sync runs. */
  private static void ticksUntil(Page page, Callable<Boolean> condition) throws Exception {
    // Each poll first moves the main looper 5 seconds on, so each check follows one foreground
    // tick.
    page.until(() -> {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
      return condition.call();
    });
  }

  /**
   * Returns null when the unique work was never scheduled; otherwise the state of its first entry.
   */
  private WorkInfo.State work() throws Exception {
    List<WorkInfo> work = WorkManager.getInstance(app)
        .getWorkInfosForUniqueWork(BackgroundAlertsPlugin.WORK_NAME).get();
    return work.isEmpty() ? null : work.get(0).getState();
  }

  @Test
  public void enablingRegistersSchedulesAndDeliversEachStream() throws Exception {
    events(event("1", "message", "你好"), event("2", "announcement", "公告"));
    Page page = Page.start();
    assertFalse(page.call("BackgroundAlerts", "status").getJSONObject("data").getBoolean("enabled"));

    assertTrue(enable(page).getBoolean("enabled"));
    assertTrue(Servers.device().getBoolean("enabled"));
    assertEquals("u1", Servers.device().getString("userId"));
    assertNotNull(work());
    assertFalse(work().isFinished());
    // Both events were acknowledged once the first sync after enabling ended.
    page.until(() -> acked() == 2);
    assertEquals(AlertPoster.MESSAGES, shown("banban:u1:chat:7:3").getNotification().getChannelId());
    assertEquals(AlertPoster.ANNOUNCEMENTS, shown("banban:u1:announcements").getNotification().getChannelId());

    // The 5-second tick: acknowledged events are not posted again, and a newer event of the same
    // conversation replaces its notification.
    events(event("1", "message", "你好"), event("2", "announcement", "公告"), event("3", "message", "再见"));
    // The tick fetches all three events but posts only event 3; it reuses the chat tag, so the
    // count stays 2 and the title changes.
    ticksUntil(page, () -> acked() == 3);
    assertEquals(2, shownCount());
    assertEquals("再见", shown("banban:u1:chat:7:3").getNotification().extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void workManagerRunsTheWorker() throws Exception {
    Page page = Page.start();
    enable(page);
    // Waits for a first foreground sync to finish before ending the page; otherwise the page's end
    // could cut into it.
    page.until(() -> new AlertStore(app).lastSync() > 0);
    // The app closed, and a foreground sync still under way given time to end: only the work is left.
    Page.end();
    events(event("4", "social", "朋友"));
    // Runs the worker directly, with no activity left to sync.
    Host.runWork(BackgroundAlertsPlugin.WORK_NAME);
    page.until(() -> shown("banban:u1:social:r1:friends") != null);
    page.until(() -> acked() == 1);
  }

  @Test
  public void tappingANotificationRaisesItAndKeepsItForOneRead() throws Exception {
    events(event("1", "message", "你好"));
    Page page = Page.start();
    enable(page);
    page.until(() -> shown("banban:u1:chat:7:3") != null);
    // The returned id is the callback id under which each notificationOpened event will arrive.
    String listener = page.send("BackgroundAlerts", "addListener",
        new JSONObject().put("eventName", "notificationOpened"));
    // Calls run in turn on the plugins' thread: once this one replies, the listener is in place.
    page.call("BackgroundAlerts", "status");

    // Takes the intent saved in the notification's content PendingIntent and delivers it to the
    // activity as a tap would.
    Intent tap = shadowOf(shown("banban:u1:chat:7:3").getNotification().contentIntent).getSavedIntent();
    page.controller.newIntent(tap);
    JSONObject opened = page.await(listener).getJSONObject("data");
    assertEquals("1", opened.getString("eventId"));
    assertEquals("7", opened.getString("characterId"));

    JSONObject which = new JSONObject().put("userId", "u1").put("eventId", "1");
    assertEquals("message", page.call("BackgroundAlerts", "pendingOpen", which)
        .getJSONObject("data").getJSONObject("target").getString("kind"));
    // A second read with the same user and event finds no target, because the first read consumed
    // it.
    assertFalse(page.call("BackgroundAlerts", "pendingOpen", which).getJSONObject("data").has("target"));
  }

  @Test
  public void localTestNotificationAndSystemSettings() throws Exception {
    Page page = Page.start();
    enable(page);
    // A local test of the announcement kind posts on the announcements tag with the fixed test
    // title.
    assertTrue(page.call("BackgroundAlerts", "test", new JSONObject().put("kind", "announcement"))
        .getBoolean("success"));
    assertEquals("伴伴通知测试", shown("banban:u1:announcements").getNotification()
        .extras.getString(Notification.EXTRA_TITLE));

    assertTrue(page.call("BackgroundAlerts", "openSettings").getBoolean("success"));
    // openSettings opens the system page for this app's notification settings.
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
  }

  @Test
  public void disablingAndSigningOutUnregister() throws Exception {
    events(event("1", "message", "你好"));
    Page page = Page.start();
    enable(page);
    page.until(() -> shownCount() == 1);

    // Turning alerts off disables the device at the server, cancels the scheduled work and clears
    // every shown notification.
    JSONObject off = page.call("BackgroundAlerts", "setEnabled", new JSONObject().put("enabled", false));
    assertFalse(off.getJSONObject("data").getBoolean("enabled"));
    page.until(() -> !Servers.device().getBoolean("enabled"));
    page.until(() -> work() == WorkInfo.State.CANCELLED);
    assertEquals(0, shownCount());

    enable(page);
    page.until(() -> Servers.device().getBoolean("enabled"));
    // clearSession also unregisters, and it empties the stored user, so status no longer reports
    // alerts as configured.
    assertTrue(page.call("BackgroundAlerts", "clearSession").getBoolean("success"));
    page.until(() -> !Servers.device().getBoolean("enabled"));
    assertEquals("", new AlertStore(app).userId());
    assertFalse(page.call("BackgroundAlerts", "status").getJSONObject("data").getBoolean("configured"));
  }

  @Test
  public void anotherUsersSessionDropsThePreviousOne() throws Exception {
    events(event("1", "message", "你好"));
    Page page = Page.start();
    enable(page);
    page.until(() -> shownCount() == 1);

    // Syncing a session for u2 drops u1's posted record, turns alerts off and clears the
    // notifications.
    assertTrue(page.call("BackgroundAlerts", "syncSession", new JSONObject().put("userId", "u2")
        .put("token", "token-2").put("apiBase", "https://alerts.example/api")).getBoolean("success"));
    AlertStore store = new AlertStore(app);
    assertEquals("u2", store.userId());
    assertFalse(store.posted("1"));
    assertFalse(store.enabled());
    assertEquals(0, shownCount());
  }

  @Test
  public void refusedTokenOrOriginIsReported() throws Exception {
    Page page = Page.start();
    // A different API origin and an unknown token both make setEnabled fail. After them, status
    // asks for sign-in with lastError auth.
    assertFalse(enable(page, "token-1", "https://alerts.example.net/api").getBoolean("success"));
    assertFalse(enable(page, "stolen", "https://alerts.example/api").getBoolean("success"));
    JSONObject status = page.call("BackgroundAlerts", "status").getJSONObject("data");
    assertTrue(status.getBoolean("authRequired"));
    assertEquals("auth", status.getString("lastError"));
  }

  @Test
  public void unknownDeviceIsRegisteredAgain() throws Exception {
    Page page = Page.start();
    // An API base on a different host is accepted here. The device file is then deleted so that
    // the server forgets the device, and the next tick has to register it again before it delivers
    // event 5.
    assertTrue(enable(page, "token-1", "https://203-0-113-10.example/api").getBoolean("success"));
    page.until(() -> new AlertStore(app).lastSync() > 0);
    Files.delete(Host.DATA.resolve(Servers.devicePath()));
    events(event("5", "message", "又来了"));
    ticksUntil(page, () -> shown("banban:u1:chat:7:3") != null);
    assertTrue(Servers.device().getBoolean("enabled"));
  }

  @Test
  public void updateRequiredReplyStoresAForcedUpdate() throws Exception {
    // A minimum build of 80 makes the server refuse the enable call. The refusal leaves behind a
    // forced policy naming release 80, which AppUpdates then reports.
    Servers.release(80);
    Page page = Page.start();
    assertFalse(enable(page, "token-1", "https://alerts.example/api").getBoolean("success"));
    JSONObject info = page.call("AppUpdates", "info").getJSONObject("data");
    assertTrue(info.getBoolean("forced"));
    assertEquals(80, info.getJSONObject("policy").getJSONObject("release").getInt("versionCode"));
  }
}
