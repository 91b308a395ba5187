package com.cyrolor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
  @Before
  public void setUp() throws Exception {
    // Reset runs before boot so that the app booted next sees only this test's server data.
    Servers.reset();
    Host.boot();
  }

  /**
   * Fails the test with the whole reply as its message when success is false, so every caller gets
   * just the data object.
   */
  private static JSONObject call(Page page, String method, JSONObject options) throws Exception {
    JSONObject reply = page.call("AppUpdates", method, options);
    assertTrue(reply.toString(), reply.getBoolean("success"));
    return reply.getJSONObject("data");
  }

  private static JSONObject check(Page page, boolean manual) throws Exception {
    return call(page, "check", new JSONObject().put("manual", manual));
  }

  /** The app, started and checked once against a server offering an optional release. */
  private static Page offered() throws Exception {
    // The automatic check stores the optional offer in the app before each caller's own steps; the
    // server-down test relies on that stored copy.
    Servers.release(60);
    Page page = Page.start();
    check(page, false);
    return page;
  }

  /**
   * The opposite of call: it asserts that the bridge refused and returns the user-facing text,
   * which tests compare word for word.
   */
  private static String error(Page page, String method) throws Exception {
    JSONObject reply = page.call("AppUpdates", method);
    assertFalse(reply.toString(), reply.getBoolean("success"));
    return reply.getJSONObject("error").getString("message");
  }

  @Test
  public void infoDescribesThisClient() throws Exception {
    Page page = Page.start();
    JSONObject client = call(page, "info", null).getJSONObject("client");
    assertEquals(71, client.getInt("versionCode"));
    assertEquals("1.1.60", client.getString("version"));
    assertEquals(35, client.getInt("sdk"));
    // A second info call must give the same installationId, so the id is not made anew on each
    // call.
    assertEquals(client.getString("installationId"),
        call(page, "info", null).getJSONObject("client").getString("installationId"));
  }

  @Test
  public void optionalUpdateIsShownDismissedAndBroughtBackByAManualCheck() throws Exception {
    Servers.release(60);
    Page page = Page.start();
    JSONObject state = check(page, false);
    assertEquals("optional", state.getJSONObject("offer").getString("mode"));
    assertTrue(state.getBoolean("visible"));
    assertFalse(state.getBoolean("forced"));

    assertTrue(page.call("AppUpdates", "shown").getBoolean("success"));
    page.until(() -> Servers.read("updates/events.jsonl").contains("\"kind\":\"shown\""));
    assertFalse(call(page, "dismiss", null).getBoolean("visible"));
    // After dismiss, an automatic check keeps the offer hidden, while the manual check on the next
    // line shows it again.
    assertFalse(check(page, false).getBoolean("visible"));
    assertTrue(check(page, true).getBoolean("visible"));
  }

  @Test
  public void forcedUpdateCannotBeDismissedOrLeftByBack() throws Exception {
    Servers.release(80);
    Page page = Page.start();
    JSONObject state = check(page, false);
    assertTrue(state.getBoolean("forced"));
    assertEquals("请完成更新后继续使用", error(page, "dismiss"));
    // Back on a forced offer must leave the activity running.
    page.activity.getOnBackPressedDispatcher().onBackPressed();
    assertFalse(page.activity.isFinishing());

    JSONObject policy = state.getJSONObject("policy");
    assertTrue(call(page, "acceptRequired", new JSONObject().put("update", policy)).getBoolean("forced"));
    JSONObject reply = page.call("AppUpdates", "acceptRequired",
        new JSONObject().put("update", policy.put("mode", "optional")));
    assertEquals("升级规则无效", reply.getJSONObject("error").getString("message"));
  }

  @Test
  public void checkWhileTheServerIsDownKeepsTheStoredState() throws Exception {
    Page page = offered();
    Host.stopServers();
    // With the server process stopped, the check flags networkError yet still returns the optional
    // offer stored by offered().
    JSONObject state = check(page, false);
    assertTrue(state.getBoolean("networkError"));
    assertEquals("optional", state.getJSONObject("offer").getString("mode"));
  }

  @Test
  public void downloadIsFetchedThenRefusedAsNotTheSignedRelease() throws Exception {
    Page page = offered();
    assertEquals("downloading", call(page, "startDownload", null).getJSONObject("download").getString("state"));
    // install is refused while the download is still running.
    assertEquals("请先完成安装包下载", error(page, "install"));

    Host.download();
    JSONObject download = call(page, "state", null).getJSONObject("download");
    assertEquals("failed", download.getString("state"));
    assertEquals("安装包版本不匹配，请重新下载", download.getString("error"));
    assertEquals(40000, download.getLong("received"));
    // cancelDownload takes a failed download back to idle.
    assertEquals("idle", call(page, "cancelDownload", null).getJSONObject("download").getString("state"));
  }

  @Test
  public void downloadNeedsFreeStorage() throws Exception {
    Page page = offered();
    // 100 free blocks of 4 KiB is 409,600 bytes, which is too little, so startDownload is refused.
    Host.storage(100);
    assertEquals("手机存储空间不足，请清理后重试", error(page, "startDownload"));
  }
}
