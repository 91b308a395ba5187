package com.cyrolor.chat;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.MessageHandler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Plays the web page: starts MainActivity and calls plugins through the bridge as a page does. */
final class Page {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  /** Every message the bridge sent to the page, in order. */
  final List<JSONObject> received = new ArrayList<>();
  private int next;
  /** Pages started since the last end(), some by test classes that never call it. */
  private static final List<Page> started = new ArrayList<>();

  Page(ActivityController<MainActivity> controller) {
    this.controller = controller;
    this.activity = controller.setup().get();
    started.add(this);
  }

  /**
   * Closes the test's pages and waits for their alert work to end: a sync still running holds
   * AlertSync's process-wide lock, and the next test's sync would skip its run.
   */
  static void end() throws Exception {
    for (Page page : started) {
      // Pages of test classes that do not end theirs belong to an Application already gone.
      if (page.activity.getApplication() != RuntimeEnvironment.getApplication()) continue;
      ExecutorService network = ReflectionHelpers.getField(
          page.activity.getBridge().getPlugin("BackgroundAlerts").getInstance(), "network");
      if (!page.activity.isDestroyed()) page.controller.pause().stop().destroy();
      network.awaitTermination(20, TimeUnit.SECONDS);
    }
    started.clear();
  }

  static Page start() { return new Page(Robolectric.buildActivity(MainActivity.class)); }

  private ShadowWebView web() { return shadowOf(activity.getBridge().getWebView()); }

  /** Sends a call and waits up to 20 s for its reply: {success, data} or {success, error}. */
  JSONObject call(String plugin, String method, JSONObject options) throws Exception {
    return await(send(plugin, method, options));
  }

  JSONObject call(String plugin, String method) throws Exception { return call(plugin, method, null); }

  /** Sends a call without waiting; the reply, or each event of a listener, comes with its id. */
  String send(String plugin, String method, JSONObject options) throws Exception {
    String id = "page" + (++next);
    ((MessageHandler) web().getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
        .put("type", "message").put("callbackId", id).put("pluginId", plugin)
        .put("methodName", method).put("options", options == null ? new JSONObject() : options)
        .toString());
    return id;
  }

  /** Runs the app until the condition holds, for up to 20 s. */
  void until(Callable<Boolean> condition) throws Exception {
    long deadline = System.currentTimeMillis() + 20000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > deadline) throw new AssertionError("condition not met");
      if (!step()) Thread.sleep(5);
    }
  }

  JSONObject await(String callbackId) throws Exception {
    long deadline = System.currentTimeMillis() + 20000;
    int seen = 0;
    while (System.currentTimeMillis() < deadline) {
      for (; seen < received.size(); seen++) {
        if (callbackId.equals(received.get(seen).optString("callbackId"))) return received.get(seen);
      }
      if (!step()) Thread.sleep(5);
    }
    throw new AssertionError("no reply to " + callbackId);
  }

  /** Runs one main-looper task that is due, keeping what it sent to the page; false if none. */
  boolean step() throws Exception {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    if (looper.getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis()
        || looper.isIdle()) return false;
    String before = web().getLastEvaluatedJavascript();
    looper.runOneTask();
    String script = web().getLastEvaluatedJavascript();
    if (script != null && script != before && script.startsWith("window.Capacitor.fromNative(")) {
      received.add(new JSONObject(script.substring(28, script.length() - 1)));
    }
    return true;
  }

  /** What the bridge's local server answers for a path of the app's origin. */
  String fetch(String path) throws Exception {
    WebResourceResponse response = activity.getBridge().getLocalServer()
        .shouldInterceptRequest(new WebResourceRequest() {
          public Uri getUrl() { return Uri.parse("https://localhost" + path); }
          public boolean isForMainFrame() { return true; }
          public boolean isRedirect() { return false; }
          public boolean hasGesture() { return false; }
          public String getMethod() { return "GET"; }
          public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    try (InputStream in = response.getData()) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      in.transferTo(out);
      return out.toString("UTF-8");
    }
  }
}
