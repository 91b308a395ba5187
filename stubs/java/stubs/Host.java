/*
 * Does for the app what a phone and Android's system services would, where Robolectric (the
 * Android host here) leaves them out: the AndroidKeyStore, androidx.startup's provider (which
 * initialises WorkManager), free storage, the download service, and the stand-in servers' process.
 * Tests and Start call it before the app runs.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkGenerationalId;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

public final class Host {
  /** The stand-in servers' data folder, which tests write. */
  public static final Path DATA = Paths.get("target/standin/data").toAbsolutePath();
  private static Process servers;

  private Host() {}

  /** What the phone has before the app starts. */
  public static void boot() {
    AndroidKeyStore.install();
    // androidx.startup and WorkManager keep their instances in statics; each new Application
    // (a test's) gets new ones.
    ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
    ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
    ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
    Robolectric.setupContentProvider(InitializationProvider.class, "com.cyrolor.chat.androidx-startup");
    storage(4 * 1024 * 1024);
  }

  /** Free blocks of 4 KiB where the app downloads its updates. */
  public static void storage(int freeBlocks) {
    Context context = RuntimeEnvironment.getApplication();
    File downloads = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app-updates");
    downloads.mkdirs();
    ShadowStatFs.registerStats(downloads, 8 * 1024 * 1024, freeBlocks, freeBlocks);
  }

  /** The download service: fetches each waiting request into its destination and completes it. */
  public static void download() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    ShadowDownloadManager manager = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
    for (long id = 0, found = 0; found < manager.getRequestCount(); id++) {
      DownloadManager.Request request = manager.getRequest(id);
      if (request == null) continue;
      found++;
      ShadowDownloadManager.ShadowRequest state = shadowOf(request);
      if (state.getStatus() == DownloadManager.STATUS_SUCCESSFUL
          || state.getStatus() == DownloadManager.STATUS_FAILED) continue;
      HttpURLConnection connection = (HttpURLConnection) new URL(state.getUri().toString()).openConnection();
      if (connection.getResponseCode() != 200) {
        state.setStatus(DownloadManager.STATUS_FAILED);
        continue;
      }
      File file = new File(state.getDestination().getPath());
      file.getParentFile().mkdirs();
      long bytes;
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
        bytes = in.transferTo(out);
      }
      state.setTotalSize(bytes);
      state.setBytesSoFar(bytes);
      state.setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }
  }

  /** JobScheduler's part: runs the app's unique work now, as the system runs a job that is due. */
  public static void runWork(String uniqueName) throws Exception {
    WorkManagerImpl work = WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication());
    for (WorkInfo info : work.getWorkInfosForUniqueWork(uniqueName).get()) {
      // The system starts jobs off the main thread, where WorkManager may read its database.
      Thread job = new Thread(() -> work.getProcessor().startWork(new StartStopToken(
          new WorkGenerationalId(info.getId().toString(), info.getGeneration()))));
      job.start();
      job.join();
    }
  }

  /** Starts the stand-in servers as their own process, unless they are already up. */
  public static synchronized void startServers() throws Exception {
    if (servers != null && servers.isAlive()) return;
    DATA.toFile().mkdirs();
    servers = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), StandInServer.class.getName(),
        DATA.toString(), "target/standin/server.p12")
        .redirectErrorStream(true)
        .redirectOutput(new File("target/standin/server.log"))
        .start();
    Runtime.getRuntime().addShutdownHook(new Thread(servers::destroy));
    for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
      try {
        // Up once it answers over TLS; that first, slowest answer is then behind it, not the app's.
        ((HttpURLConnection) new URL("https://updates.example/").openConnection()).getResponseCode();
        return;
      } catch (Exception notYet) {
        if (!servers.isAlive()) break;
      }
    }
    throw new IllegalStateException("stand-in servers did not start; see target/standin/server.log");
  }

  public static synchronized void stopServers() throws Exception {
    if (servers == null) return;
    servers.destroy();
    servers.waitFor();
  }
}
