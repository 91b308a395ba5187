/*
 * The app's start here: Robolectric (the Android host here) launches MainActivity as Android
 * would, after the stand-in servers and the phone's parts from Host are up, then runs the app's
 * main looper for -Dseconds (default 60) and closes it. Run: mvn -B test-compile exec:exec@start
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyrolor.chat.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Start {
  public static void main(String[] args) {
    System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    ShadowLog.stream = System.out;
    Host.startServers();
    Host.boot();
    ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = app.get();
    for (String name : new String[] {"BackgroundAlerts", "BanbanDeviceSettings", "AppUpdates",
        "BanbanAppearance", "BanbanWebUpdates"}) {
      System.out.println("plugin " + name + ": " + (activity.getBridge().getPlugin(name) != null ? "loaded" : "missing"));
    }
    System.out.println("page: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    long seconds = Long.getLong("seconds", 60);
    for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(100);
    }
    app.pause().stop().destroy();
    Host.stopServers();
  }
}
