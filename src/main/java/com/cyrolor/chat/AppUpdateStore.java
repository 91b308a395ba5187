/*
 * Keeps the app's update state in private shared preferences: a persistent installation id, the
 * latest server policy, a current offer, per-offer dismissal times and a queue of events. client()
 * describes this install, and headers() copies that description onto an outgoing HTTP request.
 * accept() validates and stores an incoming policy or manual offer; offer(), visible() and
 * dismiss() then read it to decide what to show. enqueue(), events() and acknowledge() append,
 * read and remove queued events, and confirmInstalled() turns a recorded installation start into
 * an "installed" event. Methods that rewrite preferences serialize on the shared static LOCK.
 */
package com.cyrolor.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppUpdateStore {
  /**
   * Static, so every instance in the process serializes on the same monitor; accept() calls
   * client() while holding it, which works because Java monitors are re-entrant.
   */
  static final Object LOCK = new Object();
  static final String PREFS = "banban_app_updates";
  final Context context;
  final SharedPreferences prefs;

  AppUpdateStore(Context context) {
    this.context = context.getApplicationContext();
    prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
  /**
   * The first call creates and commits a random UUID, so later calls and restarts report the same
   * id. The version code comes from getLongVersionCode on API 28+ and the int field before that.
   * Only ABIs in the four-entry list are reported, kept in the device's order.
   */
  JSONObject client() throws Exception {
    synchronized (LOCK) {
      String installation = prefs.getString("installationId", "");
      if (installation.isEmpty()) {
        installation = UUID.randomUUID().toString();
        prefs.edit().putString("installationId", installation).commit();
      }
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? info.getLongVersionCode()
        : info.versionCode;
      JSONArray abis = new JSONArray();
      for (String abi : Build.SUPPORTED_ABIS) {
        if (Arrays.asList("arm64-v8a", "armeabi-v7a", "x86", "x86_64").contains(abi)) {
          abis.put(abi);
        }
      }
      return new JSONObject()
        .put("installationId", installation)
        .put("versionCode", code)
        .put("version", info.versionName)
        .put("sdk", Build.VERSION.SDK_INT)
        .put("abis", abis)
        .put("protocol", 1);
    }
  }

  /**
   * getString renders the numeric fields as decimal text, and ABIs are comma-joined, e.g.
   * ["arm64-v8a","armeabi-v7a"] becomes "arm64-v8a,armeabi-v7a".
   */
  static void headers(Context context, HttpURLConnection connection) throws Exception {
    JSONObject client = new AppUpdateStore(context).client();
    JSONArray abis = client.getJSONArray("abis");
    StringBuilder joined = new StringBuilder();
    for (int i = 0; i < abis.length(); i++) {
      if (i > 0) joined.append(',');
      joined.append(abis.getString(i));
    }
    connection.setRequestProperty("X-App-Platform", "android");
    connection.setRequestProperty("X-App-Update-Protocol", "1");
    connection.setRequestProperty("X-App-Build", client.getString("versionCode"));
    connection.setRequestProperty("X-App-Version", client.getString("version"));
    connection.setRequestProperty("X-App-Sdk", client.getString("sdk"));
    connection.setRequestProperty("X-App-Abis", joined.toString());
    connection.setRequestProperty("X-App-Installation", client.getString("installationId"));
  }

  /**
   * A missing value and an unparsable one both yield an empty object, so callers see no mode and
   * no release.
   */
  JSONObject json(String key) {
    try { return new JSONObject(prefs.getString(key, "{}")); }
    catch (Exception err) { return new JSONObject(); }
  }

  JSONObject policy() { return json("policy"); }

  /**
   * A forced policy takes precedence over any stored offer; otherwise the separately stored offer,
   * possibly a manual one, is returned.
   */
  JSONObject offer() {
    JSONObject policy = policy();
    return forced(policy) ? policy : json("offer");
  }

  /**
   * True only for mode "force" with a release strictly newer than the installed version code; a
   * missing field or any failure counts as not forced.
   */
  boolean forced(JSONObject offer) {
    try {
      return "force".equals(offer.optString("mode"))
        && offer.getJSONObject("release").getLong("versionCode") > client().getLong("versionCode");
    } catch (Exception err) { return false; }
  }

  /**
   * Dismissals are keyed per campaign and release, e.g. campaign "spring" with code 42 gives
   * "spring:42"; an offer without campaignId uses "manual".
   */
  static String offerKey(JSONObject offer) {
    return offer.optString("campaignId", "manual") + ":" + offer.optJSONObject("release").optLong("versionCode");
  }

  boolean visible() {
    JSONObject offer = offer();
    if (forced(policy())) return true;
    // A manual offer in force mode is not forced, so it is shown and dismissed like an optional one.
    if (!Arrays.asList("optional", "force").contains(offer.optString("mode")) || offer.optJSONObject("release") == null) return false;
    try {
      if (offer.getJSONObject("release").getLong("versionCode") <= client().getLong("versionCode")) return false;
    } catch (Exception err) { return false; }
    // Example: dismissed 10 hours ago with remindHours 24 gives 36,000,000 ms, below 86,400,000
    // ms, so the offer stays hidden; with no dismissal the stored 0 makes the elapsed time huge,
    // so it shows.
    long hidden = System.currentTimeMillis() - prefs.getLong("dismiss:" + offerKey(offer), 0);
    return hidden >= offer.optInt("remindHours", 24) * 3_600_000L;
  }

  /**
   * Returns false when the incoming revision is older than the stored policy's, and accepts equal
   * revisions; with no stored policy the baseline is -1.
   */
  boolean accept(JSONObject next, boolean clearDismissal) throws Exception {
    synchronized (LOCK) {
      long revision = next.getLong("policyRevision");

      if (revision < policy().optLong("policyRevision", -1)) return false;
      String mode = next.getString("mode");

      if (!mode.equals("none") && !mode.equals("optional") && !mode.equals("force")) throw new IllegalArgumentException("Invalid update mode");

      if (!mode.equals("none")) validateOffer(next);

      SharedPreferences.Editor edit = prefs.edit();
      // A manual offer becomes the stored offer, while the policy becomes a "none" policy with the
      // same revision, so older server revisions are still rejected.
      if (next.optBoolean("manual")) edit.putString("policy", new JSONObject().put("mode", "none").put("policyRevision", revision).toString()).putString("offer", next.toString());
      else {
        edit.putString("policy", next.toString());
        // Non-"none" server policies are also stored as the offer; a "none" policy removes the
        // stored offer unless that offer is manual.
        if (!mode.equals("none")) edit.putString("offer", next.toString());
        else if (!json("offer").optBoolean("manual")) edit.remove("offer");
      }
      // Removing the dismissal lets visible() show the new offer at once instead of waiting out
      // remindHours.
      if (clearDismissal && !mode.equals("none")) edit.remove("dismiss:" + offerKey(next));
      edit.commit(); return true;
    }
  }

  /**
   * Throws IllegalArgumentException when a check fails, or JSONException when a required field is
   * absent, so accept() writes nothing for a rejected offer.
   */
  void validateOffer(JSONObject next) throws Exception {
    JSONObject release = next.getJSONObject("release");
    String version = release.getString("version");
    long code = release.getLong("versionCode");
    long bytes = release.getLong("bytes");
    // The version must be three dot-separated groups of 1–4 digits, the code must fit in an int,
    // and the size must be between 1 byte and 512 MiB.
    if (!version.matches("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}") || code < 1 || code > Integer.MAX_VALUE || bytes < 1 || bytes > 512 * 1024 * 1024) throw new IllegalArgumentException("Invalid update artifact");
    // The artifact must target this package, carry a lowercase hex SHA-256, match the expected
    // certificate digest, and use a path built from version and code, e.g. 1.2.3 and 45 give
    // /download/releases/banban-1.2.3-45.apk.
    if (!release.getString("packageName").equals(context.getPackageName()) || !release.getString("sha256").matches("[a-f0-9]{64}") || !release.getString("certificateSha256").equals("1305f4937ccd901a05ca37ded7be482712948f06030df478646462aa77110d0c") || !release.getString("downloadPath").equals("/download/releases/banban-" + version + "-" + code + ".apk")) throw new IllegalArgumentException("Invalid update artifact");
    JSONObject client = client();
    if (client.getInt("sdk") < release.getInt("minSdk")) throw new IllegalArgumentException("Unsupported Android version");
    JSONArray abis = release.getJSONArray("abis");
    JSONArray local = client.getJSONArray("abis");
    boolean match = false;
    // Passes if any locally reported ABI appears in the release's list.
    for (int i = 0; i < local.length(); i++) for (int j = 0; j < abis.length(); j++) if (local.getString(i).equals(abis.getString(j))) match = true;
    if (!match) throw new IllegalArgumentException("Unsupported architecture");
    JSONObject content = next.getJSONObject("content");
    // Titles may have up to 80 characters, and there may be at most 10 items.
    if (content.getString("title").length() > 80 || content.getJSONArray("items").length() > 10) throw new IllegalArgumentException("Invalid update content");
  }

  boolean dismiss() {
    synchronized (LOCK) {
      // A forced update cannot be dismissed; false is returned and nothing is recorded.
      JSONObject offer = offer(); if (forced(policy())) return false;
      // An offer without a release records nothing, yet the call still returns true.
      if (offer.optJSONObject("release") != null) { prefs.edit().putLong("dismiss:" + offerKey(offer), System.currentTimeMillis()).commit(); enqueue("dismissed", offer, ""); }
      return true;
    }
  }

  void enqueue(String kind, JSONObject offer, String detail) {
    synchronized (LOCK) { try {
      JSONArray old = new JSONArray(prefs.getString("events", "[]")), next = new JSONArray();
      // Keep only the most recent 199 events before adding the new one.
      for (int i = Math.max(0, old.length() - 199); i < old.length(); i++) next.put(old.get(i));
      Object campaign = offer.isNull("campaignId") ? JSONObject.NULL : offer.opt("campaignId");
      // Each event gets a new UUID, the current client description, the campaign (JSON null when
      // absent) and the release code; any failure, such as a missing release, silently drops the
      // event.
      next.put(new JSONObject().put("id", UUID.randomUUID().toString()).put("client", client()).put("campaignId", campaign == null ? JSONObject.NULL : campaign).put("releaseCode", offer.getJSONObject("release").getInt("versionCode")).put("kind", kind).put("detail", detail));
      prefs.edit().putString("events", next.toString()).commit();
    } catch (Exception ignored) {} }
  }

  void confirmInstalled() {
    synchronized (LOCK) { try {
      JSONObject offer = json("installationStarted");
      if (offer.optJSONObject("release") == null) return;
      // The pending start is removed only once the installed code reaches the release code, so
      // until then each call checks again.
      if (client().getLong("versionCode") >= offer.getJSONObject("release").getLong("versionCode")) { enqueue("installed", offer, ""); prefs.edit().remove("installationStarted").commit(); }
    } catch (Exception ignored) {} }
  }

  JSONArray events() { synchronized (LOCK) { try { return new JSONArray(prefs.getString("events", "[]")); } catch (Exception err) { return new JSONArray(); } } }

  void acknowledge(String id) {
    // Drops every event whose id matches and keeps the others in their original order.
    synchronized (LOCK) { JSONArray old = events(), next = new JSONArray(); for (int i = 0; i < old.length(); i++) if (!id.equals(old.optJSONObject(i).optString("id"))) next.put(old.opt(i)); prefs.edit().putString("events", next.toString()).commit(); }
  }
}
