/*
 * Keeps background-alert state in private SharedPreferences: signed-in user, API base, encrypted
 * bearer token, enable flags, last error, sync time, delivered event ids and a pending open
 * request. A separate installation file keeps the device id and a revision counter, which survive
 * clearing the main preferences. A random generation is rotated when the session changes or alerts
 * are disabled, and it ties each Session snapshot to the state it was read from. matches and
 * active reject stale snapshots so in-flight work stops. Mutations are serialized on the static
 * LOCK, which AlertPoster.post also holds.
 */
package com.cyrolor.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class AlertStore {
  static final Object LOCK = new Object();
  private static final String ALIAS = "cyrolor_background_alert_token_v1";

  /**
   * Snapshot built by session(). matches later compares its generation, and AlertApi.register
   * sends its revision and catchUp.
   */
  static final class Session {
    final String userId;
    final String token;
    final String apiBase;
    final String deviceId;
    final String generation;
    final long revision;
    final boolean catchUp;
    final Context context;
    Session(String userId, String token, String apiBase, String deviceId, String generation,
        long revision, boolean catchUp, Context context) {
      this.userId = userId;
      this.token = token;
      this.apiBase = apiBase;
      this.deviceId = deviceId;
      this.generation = generation;
      this.revision = revision;
      this.catchUp = catchUp;
      this.context = context;
    }
  }

  private final Context context;
  private final SharedPreferences prefs;
  private final SharedPreferences installation;

  AlertStore(Context context) {
    this.context = context.getApplicationContext();
    this.prefs = context.getApplicationContext()
        .getSharedPreferences("cyrolor_background_alerts", Context.MODE_PRIVATE);
    this.installation = context.getApplicationContext()
        .getSharedPreferences("banban_alert_installation", Context.MODE_PRIVATE);
  }

  boolean enabled() { return prefs.getBoolean("enabled", false); }
  boolean configured() {
    // Until configured is written explicitly, any stored enabled value counts as configured.
    return prefs.getBoolean("configured", prefs.contains("enabled"));
  }
  boolean authRequired() { return prefs.getBoolean("authRequired", false); }
  long lastSync() { return prefs.getLong("lastSync", 0L); }
  String lastError() { return prefs.getString("lastError", ""); }
  String userId() { return prefs.getString("userId", ""); }

  void requested() { prefs.edit().putBoolean("configured", true).commit(); }

  /**
   * Created once per installation and kept in the installation file, so clear() on the main
   * preferences does not change it.
   */
  private String deviceId() {
    String value = installation.getString("id", null);
    if (value == null) {
      value = UUID.randomUUID().toString();
      installation.edit().putString("id", value).commit();
    }
    return value;
  }

  /**
   * Returns null when no token or user is stored. The token is stored as a Base64 IV, a colon,
   * then Base64 ciphertext with a 128-bit GCM tag; an altered value or a missing key makes doFinal
   * or key() throw.
   */
  Session session() throws Exception {
    synchronized (LOCK) {
      String encoded = prefs.getString("token", null);
      if (encoded == null || userId().isEmpty()) return null;
      String[] parts = encoded.split(":", 2);
      if (parts.length != 2) throw new IllegalStateException("Invalid encrypted session");
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key(),
          new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
      String token = new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
          StandardCharsets.UTF_8);
      // revision defaults to 1, and catchUp is true only if a positive enabledAt is stored.
      return new Session(userId(), token, prefs.getString("apiBase", ""), deviceId(),
          prefs.getString("generation", ""), prefs.getLong("revision", 1),
          prefs.getLong("enabledAt", 0) > 0, context);
    }
  }

  /**
   * Takes the larger of both stored revisions, so the value keeps rising even after prefs were
   * cleared. For example, installation 5 and prefs 3 give 6, which is saved back to the
   * installation file before the caller stores it in prefs.
   */
  private long nextRevision() {
    long last = Math.max(installation.getLong("revision", 0), prefs.getLong("revision", 1));
    long next = last + 1;
    installation.edit().putLong("revision", next).commit();
    return next;
  }

  void freshEnable() {
    synchronized (LOCK) {
      prefs.edit().remove("enabledAt").commit();
      advance();
    }
  }

  /**
   * A new generation makes every earlier Session fail matches, which stops running syncs and
   * posts.
   */
  void advance() {
    synchronized (LOCK) {
      prefs.edit()
          .putString("generation", UUID.randomUUID().toString())
          .putLong("revision", nextRevision())
          .commit();
    }
  }

  void setSession(String userId, String token, String apiBase) throws Exception {
    synchronized (LOCK) {
      Session previous = null;
      // The previous session is read before a possible clear so its token can be compared; an old
      // token that cannot be decrypted counts as no previous session.
      try { previous = session(); } catch (Exception ignore) {}
      // Switching users drops all of the previous user's state, including delivered ids and
      // pending opens.
      if (!userId.equals(userId())) prefs.edit().clear().commit();
      SharedPreferences.Editor edit = prefs.edit()
          .putString("userId", userId).putString("apiBase", apiBase);
      // Generation, revision and token are rewritten only when something changed, so saving the
      // same values again keeps existing Session snapshots valid.
      if (previous == null || !prefs.contains("generation")
          || !userId.equals(previous.userId) || !token.equals(previous.token)
          || !apiBase.equals(previous.apiBase)) {
        edit.putString("generation", UUID.randomUUID().toString())
            .putLong("revision", nextRevision());
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Encrypt mode without a parameter spec lets the provider choose the IV, which is then
        // stored next to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        edit.putString("token", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
            + Base64.encodeToString(cipher.doFinal(token.getBytes(StandardCharsets.UTF_8)),
              Base64.NO_WRAP));
      }
      edit.commit();
    }
  }

  boolean matches(Session session) {
    synchronized (LOCK) {
      return session != null && session.userId.equals(userId())
          && session.generation.equals(prefs.getString("generation", ""));
    }
  }

  boolean active(Session session) {
    synchronized (LOCK) {
      return matches(session) && enabled() && !authRequired();
    }
  }

  void enable() {
    synchronized (LOCK) {
      prefs.edit().putBoolean("enabled", true).putBoolean("configured", true)
          .putBoolean("authRequired", false).putString("lastError", "").commit();
    }
  }

  void disable() {
    synchronized (LOCK) {
      advance();
      prefs.edit().putBoolean("enabled", false).putBoolean("configured", true)
          .putString("lastError", "").commit();
    }
  }

  void clear() { synchronized (LOCK) { prefs.edit().clear().commit(); } }

  void authenticated(Session session) {
    synchronized (LOCK) {
      if (matches(session)) {
        prefs.edit().putBoolean("authRequired", false).putString("lastError", "").commit();
      }
    }
  }

  void error(Session session, String code) {
    synchronized (LOCK) {
      if (matches(session)) {
        // Any code other than auth clears authRequired. The auth code sets it, which makes active
        // false and stops AlertWorker until authenticated or enable clears it.
        prefs.edit().putString("lastError", code).putBoolean("authRequired", "auth".equals(code))
            .commit();
      }
    }
  }

  void synced(Session session) {
    synchronized (LOCK) {
      if (active(session)) {
        prefs.edit().putLong("lastSync", System.currentTimeMillis()).putString("lastError", "").commit();
      }
    }
  }

  boolean posted(String id) { return delivered().contains(id); }

  /**
   * Unreadable stored JSON yields an empty list, so corruption only forgets which events were
   * shown.
   */
  private List<String> delivered() {
    List<String> values = new ArrayList<>();
    try {
      JSONArray stored = new JSONArray(prefs.getString("postedIds", "[]"));
      for (int i = 0; i < stored.length(); i++) values.add(stored.getString(i));
    } catch (Exception ignore) {}
    return values;
  }

  /**
   * Moves an existing id to the end and keeps the newest 1000; adding a 1001st id drops the
   * oldest. There is no lock here; AlertPoster.post calls this under LOCK.
   */
  void remember(String id) {
    List<String> values = delivered();
    values.remove(id);
    values.add(id);
    while (values.size() > 1000) values.remove(0);
    prefs.edit().putString("postedIds", new JSONArray(values).toString()).commit();
  }

  void pendingOpen(JSONObject value) {
    synchronized (LOCK) {
      if (userId().equals(value.optString("userId"))) {
        prefs.edit().putString("pendingOpen", value.toString()).commit();
      }
    }
  }

  JSONObject consumeOpen(String userId) {
    return consumeOpen(userId, "");
  }

  /**
   * An empty eventId takes any pending value, while a mismatching eventId leaves the value stored.
   * The entry is removed once read, and null is returned when it lacks eventId, as the default
   * empty object does.
   */
  JSONObject consumeOpen(String userId, String eventId) {
    synchronized (LOCK) {
      if (!userId.equals(userId())) return null;
      try {
        JSONObject value = new JSONObject(prefs.getString("pendingOpen", "{}"));
        if (!eventId.isEmpty() && !eventId.equals(value.optString("eventId"))) return null;
        prefs.edit().remove("pendingOpen").commit();
        return value.has("eventId") ? value : null;
      } catch (Exception error) {
        return null;
      }
    }
  }

  /**
   * Creates the AES-GCM key in the Android keystore on first use; later calls load the same alias.
   */
  private static SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (!store.containsAlias(ALIAS)) {
      KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
          "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(ALIAS,
              KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .build());
      generator.generateKey();
    }
    return ((KeyStore.SecretKeyEntry) store.getEntry(ALIAS, null)).getSecretKey();
  }
}
