/*
 * Tests the web-resource updater both through the BanbanWebUpdates bridge and directly through
 * WebResourceUpdates' static helpers. Bundles live under files/web-updates/<id>, and the updater's
 * state lives in the banban-web-updates preferences (build, pending, active, rejected); stage()
 * writes that state by hand, so trial, confirmation and rollback run without the network. A page
 * confirms its trial by calling ready with the token from status. An unconfirmed trial is dropped
 * after thirty seconds of main-looper time or at the next start, and the page served then contains
 * BanbanWebUpdates, which the staged one lacks. The helpers are checked for signature
 * verification, zip entry rules, a shared expansion limit, bounded copying and hex hashing.
 */
package com.cyrolor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class WebUpdatesTest {
  /**
   * A 64-character id that names both the staged folder and the pending preference.
   */
  static final String ID = "1111111111111111111111111111111111111111111111111111111111111111";
  /**
   * A fresh folder for each test that JUnit deletes afterwards; it holds the archives and
   * extraction targets.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private Context app;

  @Before
  public void setUp() throws Exception {
    Servers.reset();
    Host.boot();
    app = RuntimeEnvironment.getApplication();
  }

  private SharedPreferences prefs() {
    return app.getSharedPreferences("banban-web-updates", Context.MODE_PRIVATE);
  }

  /** A bundle as check() leaves it: its folder, and pending set to its id. */
  private void stage() throws Exception {
    File bundle = new File(app.getFilesDir(), "web-updates/" + ID);
    bundle.mkdirs();
    Files.writeString(new File(bundle, "index.html").toPath(), "<p>staged bundle</p>");
    // commit writes synchronously, so the page started next already sees these values; 71 is the
    // versionCode the app reports in UpdatesTest.
    prefs().edit().putInt("build", 71).putString("pending", ID).commit();
  }

  private static JSONObject status(Page page) throws Exception {
    // Unwraps data without checking success.
    return page.call("BanbanWebUpdates", "status").getJSONObject("data");
  }

  private static void ready(Page page, String token) throws Exception {
    // Only the bridge's success is asserted: the first test shows that a wrong token also
    // succeeds, yet starts no check.
    assertTrue(page.call("BanbanWebUpdates", "ready", new JSONObject().put("token", token))
        .getBoolean("success"));
  }

  /**
   * Builds an archive in memory from name, text pairs; zip("a", "x") gives one entry a holding x,
   * and an odd count throws on the missing text.
   */
  static byte[] zip(String... namesAndTexts) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(bytes)) {
      for (int i = 0; i < namesAndTexts.length; i += 2) {
        out.putNextEntry(new ZipEntry(namesAndTexts[i]));
        out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    return bytes.toByteArray();
  }

  /** An archive that holds the name twice, which ZipOutputStream won't write. */
  private static byte[] twice(String name) throws IOException {
    // ISO-8859-1 maps each byte to one char and back, so the bytes survive the round trip.
    // Renaming name2 to name1 everywhere keeps every length, so the archive's offsets stay valid,
    // and twice("index.html") holds index.html1 twice.
    String text = new String(zip(name + "1", "x", name + "2", "y"), StandardCharsets.ISO_8859_1);
    return text.replace(name + "2", name + "1")
        .getBytes(StandardCharsets.ISO_8859_1);
  }

  @Test
  public void readyConfirmsThePageAndChecksTheUpdateServer() throws Exception {
    Servers.write("webupdates/bundle.zip", zip("index.html", "<p>new</p>", "bundle-id.txt", ID,
        "native-web-compat.json", "{\"protocol\":1,\"minNativeBuild\":60,\"maxNativeBuild\":90}"));
    Page page = Page.start();
    JSONObject status = status(page);
    // With nothing staged or active, both bundle and pending are empty strings.
    assertEquals("", status.getString("bundle"));
    assertEquals("", status.getString("pending"));

    // Cleared so that only log lines from this test's check are seen.
    ShadowLog.clear();
    // Checks run once per 15 minutes of this process; an earlier test may have had this one.
    ReflectionHelpers.setStaticField(WebResourceUpdates.class, "lastCheck", 0L);
    // A token from another page is accepted but starts no check: 300 ms later nothing is logged
    // under the tag.
    ready(page, "another page's token");
    Thread.sleep(300);
    assertTrue(ShadowLog.getLogsForTag("BanbanWebUpdates").isEmpty());
    ready(page, status.getString("token"));
    // The check runs asynchronously, so until polls for its first log line.
    page.until(() -> !ShadowLog.getLogsForTag("BanbanWebUpdates").isEmpty());
    // The stand-in signs with its own key; the app's fixed key refuses it.
    assertEquals("Resource update deferred: SecurityException",
        ShadowLog.getLogsForTag("BanbanWebUpdates").get(0).msg);
  }

  @Test
  public void stagedBundleLoadsAsATrialAndReadyMakesItActive() throws Exception {
    stage();
    Page page = Page.start();
    // The staged bundle is served at the root on this first start, before any ready.
    assertTrue(page.fetch("/").contains("staged bundle"));
    JSONObject status = status(page);
    assertEquals(ID, status.getString("bundle"));

    // Confirming moves the id from pending to active.
    ready(page, status.getString("token"));
    assertEquals(ID, prefs().getString("active", ""));
    assertEquals("", status(page).getString("pending"));
  }

  @Test
  public void unconfirmedTrialIsRolledBackAfterThirtyVisibleSeconds() throws Exception {
    stage();
    Page page = Page.start();
    // idleFor advances the main looper's clock without real waiting: at 29 s the trial is still
    // loaded, and at 31 s it is past the thirty-second limit.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
    assertEquals(ID, status(page).getString("bundle"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals("", status(page).getString("bundle"));
    // The rolled-back id is recorded as rejected, and the page served now contains
    // BanbanWebUpdates, which the staged page does not.
    assertEquals(ID, prefs().getString("rejected", ""));
    assertTrue(page.fetch("/").contains("BanbanWebUpdates"));
  }

  @Test
  public void startAfterAnUnconfirmedTrialRejectsIt() throws Exception {
    stage();
    Page first = Page.start();
    // The first page is torn down without ever calling ready, so its trial stays unconfirmed.
    first.controller.pause().stop().destroy();

    Page second = Page.start();
    // The second start rejects the leftover trial instead of loading it again.
    assertEquals("", status(second).getString("bundle"));
    assertEquals(ID, prefs().getString("rejected", ""));
    assertTrue(second.fetch("/").contains("BanbanWebUpdates"));
  }

  @Test
  public void manifestSignatureIsVerifiedOverThePayload() throws Exception {
    // A new RSA key pair each run; verify takes the public key as Base64 of its X.509 encoding and
    // an envelope of Base64 payload and signature.
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair keys = generator.generateKeyPair();
    byte[] payload = "{\"sequence\":5}".getBytes(StandardCharsets.UTF_8);
    Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign(keys.getPrivate());
    signer.update(payload);
    byte[] signature = signer.sign();
    String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    JSONObject envelope = new JSONObject()
        .put("payload", Base64.encodeToString(payload, Base64.NO_WRAP))
        .put("signature", Base64.encodeToString(signature, Base64.NO_WRAP));

    // verify returns the payload parsed as JSON once the signature matches it.
    assertEquals(5, WebResourceUpdates.verify(envelope, key).getInt("sequence"));
    // Flipping one bit of the signature must make verify throw SecurityException.
    signature[10] ^= 1;
    envelope.put("signature", Base64.encodeToString(signature, Base64.NO_WRAP));
    assertThrows(SecurityException.class, () -> WebResourceUpdates.verify(envelope, key));
  }

  @Test
  public void extractRefusesUnsafeEntries() throws Exception {
    // Each archive breaks one rule: a parent step, an absolute path, a backslash, or a duplicate
    // name; extract must throw IOException for every one.
    for (byte[] archive : new byte[][] {zip("../escape.html", "x"), zip("/etc/escape", "x"),
        zip("a\\b.html", "x"), twice("index.html")}) {
      File zip = folder.newFile();
      Files.write(zip.toPath(), archive);
      assertThrows(IOException.class, () -> WebResourceUpdates.extract(zip, folder.newFolder()));
    }
    File good = folder.newFile();
    Files.write(good.toPath(), zip("css/app.css", "body{}"));
    File target = folder.newFolder();
    // A nested entry gets its parent folder made and keeps its bytes.
    WebResourceUpdates.extract(good, target);
    assertEquals("body{}", Files.readString(new File(target, "css/app.css").toPath()));
  }

  @Test
  public void extractSharesOneExpandedSizeBudget() throws Exception {
    File zip = folder.newFile();
    // Each entry is 129 × 1 MiB = 129 MiB, 258 MiB in all; the zeros compress well, so the file on
    // disk stays small while extract must refuse the total.
    byte[] block = new byte[1024 * 1024];
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      for (String name : new String[] {"a.bin", "b.bin"}) {
        out.putNextEntry(new ZipEntry(name));
        for (int i = 0; i < 129; i++) out.write(block);
      }
    }
    assertThrows(IOException.class, () -> WebResourceUpdates.extract(zip, folder.newFolder()));
  }

  @Test
  public void copyStopsPastItsLimitAndHashIsLowercaseHex() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // With a limit of 100, exactly 100 bytes copy and the count is returned; 101 bytes throw.
    assertEquals(100, WebResourceUpdates.copy(new ByteArrayInputStream(new byte[100]), out, 100));
    ByteArrayOutputStream over = new ByteArrayOutputStream();
    assertThrows(IOException.class,
        () -> WebResourceUpdates.copy(new ByteArrayInputStream(new byte[101]), over, 100));
    // The overflow is caught before any of the 101 bytes reach the output.
    assertEquals(0, over.size());

    File abc = folder.newFile();
    Files.writeString(abc.toPath(), "abc");
    // hash must give this 64-character value for a file holding the three bytes abc.
    assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
        WebResourceUpdates.hash(abc));
    assertFalse(WebResourceUpdates.hash(abc).matches(".*[A-F].*"));
  }
}
