/*
 * Capacitor host activity: load chooses the bundled assets or the base path that
 * WebResourceUpdates.prepare returns, and onCreate registers the plugins and draws edge to edge.
 * Window, bar and WebView colors follow the stored appearance, and surface colors supplied by the
 * page take over the bars once both are set. A static flag records whether the activity is between
 * onResume and onPause.
 */
package com.cyrolor.chat;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;

import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.ServerPath;

public class MainActivity extends BridgeActivity {
    /**
     * Volatile and static so that isVisible can be read from any thread.
     */
    private static volatile boolean visible;
    /**
     * Both stay null until setSurfaceColors runs, and until then applySystemBars does nothing, so
     * the colors from applyAppearance stay in place.
     */
    private Integer topSurface;
    private Integer bottomSurface;
    WebResourceUpdates webUpdates;

    @Override
    protected void load() {
        webUpdates = new WebResourceUpdates(this);
        String path = webUpdates.prepare();
        // Removes any persisted server base path with a synchronous commit, so it is gone before
        // super.load builds the bridge.
        getSharedPreferences("CapWebViewSettings", MODE_PRIVATE)
            .edit().remove("serverBasePath").commit();
        // A null path serves the bundled "public" assets; otherwise the returned directory is used
        // as the base path.
        bridgeBuilder.setServerPath(new ServerPath(
            path == null ? ServerPath.PathType.ASSET_PATH :
                ServerPath.PathType.BASE_PATH,
            path == null ? "public" : path));
        super.load();
        webUpdates.watch();
    }

    static boolean isVisible() { return visible; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate creates the bridge.
        registerPlugin(BackgroundAlertsPlugin.class);
        registerPlugin(BanbanDeviceSettingsPlugin.class);
        registerPlugin(AppUpdatesPlugin.class);
        registerPlugin(BanbanAppearancePlugin.class);
        registerPlugin(BanbanWebUpdatesPlugin.class);
        super.onCreate(savedInstanceState);
        WindowCompat.enableEdgeToEdge(getWindow());
        View content = findViewById(android.R.id.content);
        applyAppearance();
        // Pads the content by the system bars and the cutout, with the bottom padding the larger
        // of the navigation bar and the keyboard: a bar of 48 and a keyboard of 900 give 900. The
        // insets are then consumed, so children do not pad again, and the bars are redrawn because
        // the bottom band depends on this padding.
        ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
            int mask = WindowInsetsCompat.Type.systemBars() |
                WindowInsetsCompat.Type.displayCutout();
            Insets barInsets = insets.getInsets(mask);
            Insets imeInsets =
                insets.getInsets(WindowInsetsCompat.Type.ime());
            view.setPadding(barInsets.left, barInsets.top, barInsets.right,
                Math.max(barInsets.bottom, imeInsets.bottom));
            applySystemBars();
            return new WindowInsetsCompat.Builder(insets)
                .setInsets(mask, Insets.NONE)
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.NONE)
                .build();
        });
        ViewCompat.requestApplyInsets(content);
        applyAppearance();
    }

    /**
     * Runs on every resume and configuration change: it recolors the window, the bars and the
     * WebView, and switches off zoom and the WebView's own darkening each time.
     */
    void applyAppearance() {
        String mode = BanbanAppearancePlugin.mode(this);
        boolean systemDark = (getResources().getConfiguration().uiMode &
            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // "dark" always gives dark; "system" gives dark only when the night bit is set; "light"
        // never does.
        boolean darkContent = "dark".equals(mode) ||
            ("system".equals(mode) && systemDark);
        int surface = Color.parseColor(darkContent ? "#111113" : "#f5f5f7");
        getWindow().setBackgroundDrawable(new ColorDrawable(surface));
        getWindow().setStatusBarColor(surface);
        getWindow().setNavigationBarColor(surface);
        View content = findViewById(android.R.id.content);
        if (content != null) content.setBackgroundColor(surface);
        if (getBridge() != null && getBridge().getWebView() != null) {
            WebSettings webSettings = getBridge().getWebView().getSettings();
            webSettings.setSupportZoom(false);
            webSettings.setBuiltInZoomControls(false);
            webSettings.setDisplayZoomControls(false);
            getBridge().getWebView().setBackgroundColor(surface);
            if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(
                    getBridge().getWebView().getSettings(), false);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                getBridge().getWebView().getSettings().setForceDark(
                    WebSettings.FORCE_DARK_OFF);
            }
        }
        // Icons are drawn dark on the light surface and light on the dark one.
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
            .setAppearanceLightStatusBars(!darkContent);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
            .setAppearanceLightNavigationBars(!darkContent);
        // Called last, so surface colors supplied by the page override the theme colors on the
        // bars.
        applySystemBars();
    }

    void setSurfaceColors(int top, int bottom) {
        topSurface = top;
        bottomSurface = bottom;
        applySystemBars();
    }

    private void applySystemBars() {
        if (topSurface == null || bottomSurface == null) return;
        View content = findViewById(android.R.id.content);
        if (content == null) return;
        final int top = topSurface;
        final int bottom = bottomSurface;
        // Fills the root with the top color and the bottom padding band with the bottom color.
        content.setBackground(new Drawable() {
            private final Paint paint = new Paint();

            @Override public void draw(Canvas canvas) {
                paint.setColor(top);
                canvas.drawRect(getBounds(), paint);
                paint.setColor(bottom);
                // The bottom band is as tall as the bottom padding: a height of 2400 with padding
                // 900 fills from y 1500 to 2400.
                canvas.drawRect(0, content.getHeight() - content.getPaddingBottom(),
                    content.getWidth(), content.getHeight(), paint);
            }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter colorFilter) {}
            @Override public int getOpacity() { return android.graphics.PixelFormat.OPAQUE; }
        });
        getWindow().setStatusBarColor(top);
        getWindow().setNavigationBarColor(bottom);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Turns off the contrast scrim that the system may add over the chosen bar colors.
            getWindow().setStatusBarContrastEnforced(false);
            getWindow().setNavigationBarContrastEnforced(false);
        }
        // Luminance above 0.45 gets dark icons: #f5f5f7 is about 0.91, so it gets dark icons, and
        // #111113 is close to 0, so it gets light icons.
        WindowCompat.getInsetsController(getWindow(), content)
            .setAppearanceLightStatusBars(ColorUtils.calculateLuminance(top) > .45);
        WindowCompat.getInsetsController(getWindow(), content)
            .setAppearanceLightNavigationBars(
                ColorUtils.calculateLuminance(bottom) > .45);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Picks up a night-mode switch when the mode is "system".
        applyAppearance();
    }


    @Override
    public void onResume() {
        super.onResume();
        visible = true;
        applyAppearance();
        // Checks for web updates on every resume once load has created webUpdates.
        if (webUpdates != null) webUpdates.check();
    }

    @Override
    public void onDestroy() {
        if (webUpdates != null) webUpdates.dispose();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        visible = false;
        super.onPause();
    }
}
