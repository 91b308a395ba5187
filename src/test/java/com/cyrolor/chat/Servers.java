/*
 * Manages the data folder that the servers read and write during tests. Tests call reset before
 * each run, then seed files with write or release and read results back through read and device.
 * device locates this installation's record with the same installation id that the app stores in
 * its shared preferences.
 */
package com.cyrolor.chat;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Random;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;

/** The stand-in servers' data folder, emptied for each test. */
final class Servers {
  private Servers() {}

  /**
   * The deepest paths are sorted first, so each directory is already empty when it is deleted; the
   * root folder itself is kept.
   */
  static void reset() throws Exception {
    Host.startServers();
    if (Files.exists(Host.DATA)) {
      try (Stream<Path> files = Files.walk(Host.DATA)) {
        files.sorted(Comparator.reverseOrder()).filter(f -> !f.equals(Host.DATA)).map(Path::toFile)
            .forEach(File::delete);
      }
    }
  }

  /**
   * Parent folders are created as needed. A byte array is written raw; anything else is written as
   * its toString text.
   */
  static void write(String path, Object content) throws Exception {
    Path file = Host.DATA.resolve(path);
    Files.createDirectories(file.getParent());
    if (content instanceof byte[]) Files.write(file, (byte[]) content);
    else Files.writeString(file, content.toString());
  }

  /**
   * Returns an empty string for a missing file, which device treats as not registered.
   */
  static String read(String path) throws Exception {
    Path file = Host.DATA.resolve(path);
    return Files.exists(file) ? Files.readString(file) : "";
  }

  /**
   * One release, 1.2.0 (code 80), at the update server: its APK file (not the maker's signed APK,
   * which can't be had) and the policy data, with the release's signing-certificate digest.
   */
  static void release(int minimumBuild) throws Exception {
    // The fixed seed produces the same 40000 bytes on every run.
    byte[] apk = new byte[40000];
    new Random(80).nextBytes(apk);
    write("updates/banban-1.2.0-80.apk", apk);
    write("updates/config.json", new JSONObject().put("packageName", "com.cyrolor.chat")
        .put("certificateSha256", "130e5cad07d5c13ce55d279abc31bc4f2415c19651d35a7b1ed8b536032b156c")
        .put("minimumBuild", minimumBuild).put("policyRevision", 3).put("campaignId", "spring")
        .put("remindHours", 24).put("content", new JSONObject().put("title", "新版本")
            .put("items", new JSONArray().put("更快")))
        .put("releases", new JSONArray().put(new JSONObject().put("version", "1.2.0")
            .put("versionCode", 80).put("minSdk", 24)
            .put("abis", new JSONArray("[\"arm64-v8a\",\"armeabi-v7a\",\"x86\",\"x86_64\"]")))));
  }

  /** This installation's device at the notification API, or null before it registers. */
  static JSONObject device() throws Exception {
    String device = read(devicePath());
    return device.isEmpty() ? null : new JSONObject(device);
  }

  /**
   * The id comes from the app's banban_alert_installation preferences; before one is stored, the
   * path is alerts/devices/.json.
   */
  static String devicePath() {
    return "alerts/devices/" + RuntimeEnvironment.getApplication()
        .getSharedPreferences("banban_alert_installation", Context.MODE_PRIVATE).getString("id", "")
        + ".json";
  }
}
