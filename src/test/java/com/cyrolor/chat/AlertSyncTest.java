/*
 * Checks AlertSync.run against a scripted client in place of the network. Each test loads the
 * client with event pages or failures, runs one sync, and then checks which paths were requested,
 * which event ids were acknowledged, how many notifications the system shows, and what the store
 * recorded. Before each test, setUp boots the host, grants the notification permission and gives
 * the store an enabled session for user u1.
 */
package com.cyrolor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;

/** The rules a sync rests on, with a client in place of the network. */
@RunWith(RobolectricTestRunner.class)
public class AlertSyncTest {
  private Application app;
  private AlertStore store;

  /** Answers every events request with the next page; the last page repeats. */
  private static final class Client implements AlertSync.Client {
    final List<JSONObject> pages = new ArrayList<>();
    final List<String> paths = new ArrayList<>();
    final JSONArray acked = new JSONArray();
    int fetches;
    Exception failure;
    Exception registerFailure;

    /**
     * A non-null body is an acknowledgement: its eventIds are copied into acked and answered with
     * an empty object, before failure is checked, so acknowledgements still succeed while fetches
     * fail. A null body is a fetch, and Math.min keeps the index in range: with one page every
     * fetch returns it, and with 12 pages the 13th fetch gets the 12th page again.
     */
    @Override public JSONObject request(AlertStore.Session session, String path, JSONObject body)
        throws Exception {
      paths.add(path);
      if (body != null) {
        JSONArray ids = body.getJSONArray("eventIds");
        for (int i = 0; i < ids.length(); i++) acked.put(ids.get(i));
        return new JSONObject();
      }
      if (failure != null) throw failure;
      return pages.get(Math.min(fetches++, pages.size() - 1));
    }

    @Override public void register(AlertStore.Session session, boolean enabled) throws Exception {
      if (registerFailure != null) throw registerFailure;
    }
  }

  @Before
  public void setUp() throws Exception {
    Host.boot();
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    store = new AlertStore(app);
    store.setSession("u1", "token-1", "https://alerts.example/api");
    store.enable();
  }

  /**
   * Builds one reply of the events endpoint: enabled is always true, hasMore says whether another
   * page follows.
   */
  private static JSONObject page(boolean hasMore, JSONObject... events) throws Exception {
    return new JSONObject().put("enabled", true).put("hasMore", hasMore)
        .put("events", new JSONArray(List.of(events)));
  }

  private int shown() {
    return app.getSystemService(NotificationManager.class).getActiveNotifications().length;
  }

  @Test
  public void blockedChannelLeavesItsEventsUnacknowledged() throws Exception {
    // The announcements channel is created blocked before the sync, so the request asks only for
    // message and social kinds, and the announcement event 2 is neither acknowledged nor shown.
    app.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
        AlertPoster.ANNOUNCEMENTS, "项目公告", NotificationManager.IMPORTANCE_NONE));
    Client client = new Client();
    client.pages.add(page(false, AlertsTest.event("1", "message", "你好"),
        AlertsTest.event("2", "announcement", "公告")));

    assertFalse(AlertSync.run(app, client));
    assertTrue(client.paths.get(0).endsWith("/events?kinds=message,social"));
    assertEquals("[\"1\"]", client.acked.toString());
    assertEquals(1, shown());
  }

  @Test
  public void refusedIdsAndKindsAreNeitherShownNorAcknowledged() throws Exception {
    Client client = new Client();
    // Three refusals in one page: an id with a letter, a 20-digit id and the unknown kind promo;
    // none is posted or acknowledged.
    client.pages.add(page(false, AlertsTest.event("12a", "message", "x"),
        AlertsTest.event("12345678901234567890", "message", "x"), AlertsTest.event("3", "promo", "x")));

    assertFalse(AlertSync.run(app, client));
    assertEquals(0, client.acked.length());
    assertEquals(0, shown());
  }

  @Test
  public void stopsAfterTenPages() throws Exception {
    Client client = new Client();
    // Every page says hasMore, so only the page cap stops the loop: ten fetches give ten
    // acknowledgements, and lastSync stays 0 because the capped run does not count as completed.
    for (int i = 1; i <= 12; i++) client.pages.add(page(true, AlertsTest.event("" + i, "message", "x")));

    assertFalse(AlertSync.run(app, client));
    assertEquals(10, client.acked.length());
    assertEquals(0, store.lastSync());
  }

  @Test
  public void failuresAreRecordedAsAuthOrNetwork() throws Exception {
    Client client = new Client();
    // A 404 on the fetch is recorded as a network error without requiring sign-in, even with
    // register also set to fail with 409.
    client.failure = new AlertApi.Failure(404);
    client.registerFailure = new AlertApi.Failure(409);
    assertFalse(AlertSync.run(app, client));
    assertEquals("network", store.lastError());
    assertFalse(store.authRequired());

    // A 401 is the case recorded as auth, and it raises authRequired.
    client.failure = new AlertApi.Failure(401);
    assertFalse(AlertSync.run(app, client));
    assertEquals("auth", store.lastError());
    assertTrue(store.authRequired());
  }
}
