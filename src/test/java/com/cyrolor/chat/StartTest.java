/*
 * Starts MainActivity through Page and checks what the app sets up at launch. The checks cover the
 * registered bridge plugins, the bundled page served by the local server, the appearance mode set
 * through BanbanAppearance or stored in its preferences, the padding that the content takes from
 * system bar and keyboard insets, and the colour checks on setSystemBars.
 */
package com.cyrolor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void startsWithFivePluginsAndBundledAssets() throws Exception {
    Page page = Page.start();
    // All five plugins named here must be present on the bridge.
    for (String name : new String[] {"BackgroundAlerts", "BanbanDeviceSettings", "AppUpdates",
        "BanbanAppearance", "BanbanWebUpdates"}) {
      assertNotNull(name, page.activity.getBridge().getPlugin(name));
    }
    // The root page served by the local server contains the text BanbanWebUpdates.
    assertTrue(page.fetch("/").contains("BanbanWebUpdates"));
  }

  // Targeting SDK 35 the system draws no bar colours of its own (edge to edge is enforced), so
  // what shows is the window background, the content's background and the bars' icon shade.
  @Test
  public void appearanceThroughTheBridge() throws Exception {
    Page page = Page.start();
    // With nothing stored, the mode starts as light.
    assertEquals("light", page.call("BanbanAppearance", "getAppearance")
        .getJSONObject("data").getString("mode"));

    // Dark mode paints the window background #111113 and turns off light status bar icons.
    assertTrue(page.call("BanbanAppearance", "setAppearance", new JSONObject().put("mode", "dark"))
        .getBoolean("success"));
    assertEquals("dark", BanbanAppearancePlugin.mode(page.activity));
    Window window = page.activity.getWindow();
    assertEquals(Color.parseColor("#111113"),
        ((ColorDrawable) window.getDecorView().getBackground()).getColor());
    assertFalse(bars(page).isAppearanceLightStatusBars());

    // An unknown mode is refused with a message, and the mode stays dark.
    JSONObject blue = page.call("BanbanAppearance", "setAppearance", new JSONObject().put("mode", "blue"));
    assertFalse(blue.getBoolean("success"));
    assertEquals("不支持的外观模式", blue.getJSONObject("error").getString("message"));
    assertEquals("dark", BanbanAppearancePlugin.mode(page.activity));
  }

  @Test
  public void storedAppearanceShowsOnceVisible() throws Exception {
    // The mode is stored with commit before the activity starts, so it is applied at launch with
    // no bridge call.
    RuntimeEnvironment.getApplication().getSharedPreferences(BanbanAppearancePlugin.PREFERENCES,
        Context.MODE_PRIVATE).edit().putString("mode", "dark").commit();
    Page page = Page.start();
    assertEquals(Color.parseColor("#111113"),
        ((ColorDrawable) page.activity.getWindow().getDecorView().getBackground()).getColor());
    assertFalse(bars(page).isAppearanceLightStatusBars());
  }

  @Test
  public void barsAndKeyboardPadTheContent() throws Exception {
    Page page = Page.start();
    View decor = page.activity.getWindow().getDecorView();
    // The keyboard inset of 300 exceeds the navigation bar's 48. The bottom padding takes 300, not
    // the sum of 348.
    decor.dispatchApplyWindowInsets(new WindowInsetsCompat.Builder()
        .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 80, 0, 0))
        .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48))
        .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
        .build().toWindowInsets());
    View content = page.activity.findViewById(android.R.id.content);
    assertEquals(80, content.getPaddingTop());
    assertEquals(300, content.getPaddingBottom());
  }

  @Test
  public void systemBarsTakeOnlySixDigitColours() throws Exception {
    Page page = Page.start();
    // The dark top colour gives dark-background status icons, and the light bottom colour gives
    // light navigation icons.
    assertTrue(page.call("BanbanAppearance", "setSystemBars",
        new JSONObject().put("top", "#204060").put("bottom", "#F0F0F0")).getBoolean("success"));
    assertEquals(Color.parseColor("#204060"), topColour(page));
    assertFalse(bars(page).isAppearanceLightStatusBars());
    assertTrue(bars(page).isAppearanceLightNavigationBars());

    // A three-digit colour fails the whole call, so the top colour stays #204060.
    assertFalse(page.call("BanbanAppearance", "setSystemBars",
        new JSONObject().put("top", "#fff").put("bottom", "#000000")).getBoolean("success"));
    assertEquals(Color.parseColor("#204060"), topColour(page));
  }

  private static WindowInsetsControllerCompat bars(Page page) {
    Window window = page.activity.getWindow();
    return WindowCompat.getInsetsController(window, window.getDecorView());
  }

  /** The colour that the content's background paints first, over its whole area. */
  private static int topColour(Page page) {
    // A Canvas that records the paint colour of each drawRect call; the first one recorded is the
    // fill under everything else.
    List<Integer> colours = new ArrayList<>();
    Drawable background = page.activity.findViewById(android.R.id.content).getBackground();
    background.draw(new Canvas() {
      @Override public void drawRect(Rect rect, Paint paint) { colours.add(paint.getColor()); }
      @Override public void drawRect(float l, float t, float r, float b, Paint paint) {
        colours.add(paint.getColor());
      }
    });
    return colours.get(0);
  }
}
