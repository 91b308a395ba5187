/*
 * Sends authenticated JSON requests to a notification API and registers this device's alert state
 * with it. request checks the session's base URL against a strict origin rule, adds bearer and
 * client headers, and posts a body when one is given. It returns the parsed JSON of a 200 response
 * of at most 1 MiB. Any other status becomes a Failure carrying the code, after a 426 body has
 * been offered to AppUpdateStore. register wraps request for the device endpoint.
 */
package com.cyrolor.chat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class AlertApi {
  /**
   * Carries the HTTP status so callers can branch on it; for example, AlertSync re-registers on
   * 404 and records auth errors on 401 or 403.
   */
  static final class Failure extends Exception {
    final int status;
    Failure(int status) { super("notification HTTP " + status); this.status = status; }
  }

  /**
   * Accepts only https with path exactly /api, no user info, query or fragment, a port that is
   * absent or 443, and one of two fixed hosts compared case-insensitively. The input string is
   * returned unchanged.
   */
  static String validateBase(String value) throws Exception {
    URL url = new URL(value);
    if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null
        || url.getQuery() != null || url.getRef() != null || !"/api".equals(url.getPath())
        || (url.getPort() != -1 && url.getPort() != 443)
        || (!"alerts.example".equalsIgnoreCase(url.getHost())
          && !"203-0-113-10.example".equalsIgnoreCase(url.getHost()))) {
      throw new IllegalArgumentException("Invalid notification API origin");
    }
    return value;
  }

  static JSONObject request(AlertStore.Session session, String path, JSONObject body)
      throws Exception {
    validateBase(session.apiBase);
    HttpURLConnection http = (HttpURLConnection) new URL(session.apiBase + path).openConnection();
    // With redirects off, a 3xx reply is returned as its own status and so becomes a Failure
    // instead of being followed.
    http.setInstanceFollowRedirects(false);
    http.setConnectTimeout(8000);
    http.setReadTimeout(8000);
    http.setRequestProperty("Authorization", "Bearer " + session.token);
    http.setRequestProperty("X-Client-Platform", "native");
    http.setRequestProperty("X-Billing-Version", "2");
    AppUpdateStore.headers(session.context, http);
    try {
      if (body != null) {
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = http.getOutputStream()) {
          out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
      }
      int status = http.getResponseCode();
      if (status != 200) {
        if (status == 426) {
          // Any read, parse or update error in this block is swallowed, so the caller still gets
          // Failure(426).
          try (InputStream in = http.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
              // The size is checked before writing: with 1,048,000 bytes held, a 4096-byte read
              // would pass 1,048,576 and abort.
              if (out.size() + count > 1048576) throw new IOException("Oversized update response");
              out.write(buffer, 0, count);
            }
            JSONObject value = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            if ("APP_UPDATE_REQUIRED".equals(value.optString("code"))) {
              new AppUpdateStore(session.context).accept(value.getJSONObject("update"), false);
            }
          } catch (Exception ignore) {}
        }
        throw new Failure(status);
      }
      try (InputStream in = http.getInputStream()) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
          if (out.size() + count > 1048576) throw new IOException("Oversized notification response");
          out.write(buffer, 0, count);
        }
        return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
      }
    } finally {
      http.disconnect();
    }
  }

  static void register(AlertStore.Session session, boolean enabled) throws Exception {
    JSONObject response = request(session, "/notification-devices", new JSONObject()
        .put("deviceId", session.deviceId)
        .put("enabled", enabled)
        .put("stateRevision", session.revision)
        .put("catchUp", session.catchUp));
    // A stale flag in a 200 reply is surfaced as Failure(409), so callers handle it like an HTTP
    // error.
    if (response.optBoolean("stale")) throw new Failure(409);
  }

}
