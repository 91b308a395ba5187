/*
 * Pulls pending notification events page by page, posts them through AlertPoster and acknowledges
 * the ones shown. A static lock keeps one sync running per process. The store's active check is
 * repeated before every network call and post, so a session that was signed out, disabled or
 * replaced stops mid-run. Failures are recorded on the store as auth or network errors.
 */
package com.cyrolor.chat;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

final class AlertSync {
  /**
   * Abstraction over the two network calls: run(Context) uses AlertApi, and another implementation
   * can be passed to the two-argument run.
   */
  interface Client {
    JSONObject request(AlertStore.Session session, String path, JSONObject body)
        throws Exception;
    void register(AlertStore.Session session, boolean enabled) throws Exception;
  }

  private static final ReentrantLock SYNC = new ReentrantLock();
  private static final Client NETWORK = new Client() {
    public JSONObject request(AlertStore.Session session, String path, JSONObject body)
        throws Exception {
      return AlertApi.request(session, path, body);
    }

    public void register(AlertStore.Session session, boolean enabled) throws Exception {
      AlertApi.register(session, enabled);
    }
  };

  static boolean run(Context context) { return run(context, NETWORK); }

  // Fetches up to 10 pages of events; false means the caller should retry later.
  static boolean run(Context context, Client api) {
    // A sync already in progress counts as success, so the caller does not schedule a retry.
    if (!SYNC.tryLock()) return true;
    AlertStore store = new AlertStore(context);
    AlertStore.Session session = null;
    try {
      session = store.session();
      if (!store.active(session) || !AlertPoster.permission(context)) return true;
      for (int page = 0; page < 10; page++) {
        if (!store.active(session)) return true;
        String kinds = AlertPoster.kinds(context);
        if (kinds.isEmpty()) return true;
        JSONObject batch;
        try {
          batch = api.request(session, "/notification-devices/" + session.deviceId
              + "/events?kinds=" + kinds, null);
        } catch (AlertApi.Failure error) {
          // A 404 is handled by registering the device once and repeating the same fetch; a second
          // failure propagates.
          if (error.status != 404) throw error;
          if (!store.active(session)) return true;
          api.register(session, true);
          batch = api.request(session, "/notification-devices/" + session.deviceId
              + "/events?kinds=" + kinds, null);
        }
        if (!batch.optBoolean("enabled", true)) return true;
        boolean blocked = false;
        JSONArray events = batch.optJSONArray("events");
        JSONArray posted = new JSONArray();
        if (events == null) throw new IOException("Invalid notification events");
        for (int index = 0; index < events.length(); index++) {
          if (!store.active(session)) return true;
          JSONObject event = events.getJSONObject(index);
          if (AlertPoster.post(context, store, session, event)) {
            posted.put(event.getString("id"));
          } else {
            blocked = true;
          }
        }
        if (posted.length() > 0) {
          if (!store.active(session)) return true;
          // Only ids that were posted or already shown are acknowledged; blocked events stay on
          // the server for the next attempt.
          api.request(session, "/notification-devices/" + session.deviceId + "/ack",
              new JSONObject().put("eventIds", posted));
        }
        if (blocked) return false;
        if (!batch.optBoolean("hasMore")) {
          store.synced(session);
          return true;
        }
      }
      // Ten pages were fetched and the server still reports more, so false asks for another run.
      return false;
    } catch (AlertApi.Failure error) {
      if (session != null) {
        // A 401 or 403 sets authRequired through error(). Any other status, including the 409 from
        // a stale register, is recorded as network.
        store.error(session, error.status == 401 || error.status == 403 ? "auth" : "network");
      }
      return false;
    } catch (Exception error) {
      if (session != null) store.error(session, "network");
      return false;
    } finally {
      SYNC.unlock();
    }
  }
}
