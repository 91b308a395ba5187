/*
 * Stand-in for the system WebView app, which Robolectric (the Android host here) lacks: the
 * installed WebView package that Capacitor checks, its service worker controller and the
 * algorithmic darkening setting of API 33+. Shadows, registered in robolectric.properties.
 */
package stubs;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.webkit.WebSettingsCompat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

public final class SystemWebView {
  private SystemWebView() {}

  @Implements(WebView.class)
  public static class Installed extends ShadowWebView {
    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
      PackageInfo info = new PackageInfo();
      info.packageName = "com.google.android.webview";
      info.versionName = "140.0.7339.0";
      return info;
    }
  }

  @Implements(ServiceWorkerController.class)
  public static class ServiceWorkers {
    /** The client that the app set, which a service worker's requests would go through. */
    public static ServiceWorkerClient client;

    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient value) { client = value; }
      };
    }
  }

  /** The WebView APK's side of WebSettingsCompat, which passes the setting to the framework. */
  @Implements(WebSettingsCompat.class)
  public static class Compat {
    @Implementation
    protected static void setAlgorithmicDarkeningAllowed(WebSettings settings, boolean allow) {
      settings.setAlgorithmicDarkeningAllowed(allow);
    }
  }
}
