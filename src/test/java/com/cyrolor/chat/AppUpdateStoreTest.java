/*
 * Checks the rules of AppUpdateStore directly, with no bridge: an offer is accepted only when it
 * is newer, manual offers never force, dismissal is tied to a single offer, the event queue is
 * capped, and field validation is strict. It also checks AppUpdatesPlugin.validateArchive on a
 * small temporary file.
 */
package com.cyrolor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the AppUpdates jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateStoreTest {
  private Context app;
  private AppUpdateStore store;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    store = new AppUpdateStore(app);
  }

  /**
   * Builds an offer that validateOffer accepts. The release's bytes value of 3 and its sha256
   * match the three-byte file written in validateArchiveChecksSizeThenDigest.
   */
  static JSONObject offer(String mode, long revision) throws Exception {
    return new JSONObject().put("mode", mode).put("policyRevision", revision).put("campaignId", "spring")
        .put("content", new JSONObject().put("title", "新版本").put("items", new JSONArray().put("更快")))
        .put("release", new JSONObject().put("version", "1.2.0").put("versionCode", 80)
            .put("bytes", 3).put("sha256", "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad")
            .put("packageName", "com.cyrolor.chat").put("minSdk", 24)
            .put("abis", new JSONArray().put("arm64-v8a").put("armeabi-v7a").put("x86").put("x86_64"))
            .put("certificateSha256", "130e5cad07d5c13ce55d279abc31bc4f2415c19651d35a7b1ed8b536032b156c")
            .put("downloadPath", "/download/releases/banban-1.2.0-80.apk"));
  }

  @Test
  public void olderRevisionsAreIgnoredAndManualOffersNeverForce() throws Exception {
    // Revision 5 is accepted and the older revision 4 is refused, so the policy stays forced.
    assertTrue(store.accept(offer("force", 5), false));
    assertFalse(store.accept(offer("none", 4), false));
    assertTrue(store.forced(store.policy()));

    // A manual offer at revision 6 is accepted and stored with its mode force, but the policy is
    // stored as none and is not forced; the offer stays visible until dismissed.
    assertTrue(store.accept(offer("force", 6).put("manual", true), true));
    assertEquals("none", store.policy().getString("mode"));
    assertFalse(store.forced(store.policy()));
    assertEquals("force", store.offer().getString("mode"));
    assertTrue(store.visible());
    assertTrue(store.dismiss());
    assertFalse(store.visible());
  }

  @Test
  public void validateOfferRefusesEachBadField() throws Exception {
    store.validateOffer(offer("optional", 1));
    // Each pair overwrites one release field of a fresh valid offer. The bad values include a
    // two-part version, code 0, a size one byte above 512 MiB, another package, the correct digest
    // in upper case, a different certificate, another file name, minSdk 36 and an ABI list with
    // only mips.
    String[][] bad = {{"version", "1.2"}, {"versionCode", "0"}, {"bytes", "536870913"},
        {"packageName", "com.example.other"}, {"sha256", "BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD"},
        {"certificateSha256", "0000000000000000000000000000000000000000000000000000000000000000"},
        {"downloadPath", "/download/releases/other.apk"}, {"minSdk", "36"}, {"abis", "[\"mips\"]"}};
    for (String[] field : bad) {
      JSONObject next = offer("optional", 1);
      // The abis value is parsed into a JSONArray; every other value goes in as a string.
      next.getJSONObject("release").put(field[0], field[1].startsWith("[") ? new JSONArray(field[1]) : field[1]);
      assertThrows(field[0], IllegalArgumentException.class, () -> store.validateOffer(next));
    }
    JSONObject longTitle = offer("optional", 1);
    // A title of 81 characters and a list of 11 items are each refused.
    longTitle.getJSONObject("content").put("title", "x".repeat(81));
    assertThrows(IllegalArgumentException.class, () -> store.validateOffer(longTitle));
    JSONObject manyItems = offer("optional", 1);
    manyItems.getJSONObject("content").put("items", new JSONArray("[1,2,3,4,5,6,7,8,9,10,11]"));
    assertThrows(IllegalArgumentException.class, () -> store.validateOffer(manyItems));
  }

  @Test
  public void dismissalHoldsForItsOfferOnly() throws Exception {
    // Dismissing revision 1 hides it, but the new campaign at revision 2 shows again.
    store.accept(offer("optional", 1), false);
    assertTrue(store.dismiss());
    assertFalse(store.visible());
    store.accept(offer("optional", 2).put("campaignId", "summer"), false);
    assertTrue(store.visible());
  }

  @Test
  public void eventsKeepTheNewest200UntilAcknowledged() throws Exception {
    JSONObject offer = offer("optional", 1);
    // 205 events are queued, and the oldest five are dropped, so the queue holds 200 starting at
    // detail 5. Acknowledging that one leaves 199, starting at 6.
    for (int i = 0; i < 205; i++) store.enqueue("shown", offer, "" + i);
    JSONArray events = store.events();
    assertEquals(200, events.length());
    assertEquals("5", events.getJSONObject(0).getString("detail"));

    store.acknowledge(events.getJSONObject(0).getString("id"));
    assertEquals(199, store.events().length());
    assertEquals("6", store.events().getJSONObject(0).getString("detail"));
  }

  @Test
  public void validateArchiveChecksSizeThenDigest() throws Exception {
    // The checks run in order: a size of 4 fails before the digest is read, then a zero digest
    // fails. With both matching, the archive is refused as the wrong package, with its own
    // message.
    File apk = File.createTempFile("release", ".apk");
    Files.writeString(apk.toPath(), "abc");
    JSONObject release = offer("optional", 1).getJSONObject("release");
    IOException wrongSize = assertThrows(IOException.class,
        () -> AppUpdatesPlugin.validateArchive(app, apk, new JSONObject(release.toString()).put("bytes", 4)));
    assertEquals("安装包校验失败，请重新下载", wrongSize.getMessage());
    IOException wrongDigest = assertThrows(IOException.class, () -> AppUpdatesPlugin.validateArchive(app, apk,
        new JSONObject(release.toString()).put("sha256", "0".repeat(64))));
    assertEquals("安装包校验失败，请重新下载", wrongDigest.getMessage());
    // Size and digest match: what is left is the package itself, which is not the signed release.
    IOException notThePackage = assertThrows(IOException.class,
        () -> AppUpdatesPlugin.validateArchive(app, apk, release));
    assertEquals("安装包版本不匹配，请重新下载", notThePackage.getMessage());
  }
}
