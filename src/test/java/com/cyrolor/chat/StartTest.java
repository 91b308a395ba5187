package com.cyrolor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void startsWithFivePluginsAndBundledAssets() throws Exception {
    Page page = Page.start();
    for (String name : new String[] {"BackgroundAlerts", "BanbanDeviceSettings", "AppUpdates",
        "BanbanAppearance", "BanbanWebUpdates"}) {
      assertNotNull(name, page.activity.getBridge().getPlugin(name));
    }
    assertTrue(page.fetch("/").contains("BanbanWebUpdates"));
  }

  // Targeting SDK 35 the system draws no bar colours of its own (edge to edge is enforced), so
  // what shows is the window background, the content's background and the bars' icon shade.
  @Test
  public void appearanceThroughTheBridge() throws Exception {
    Page page = Page.start();
    assertEquals("light", page.call("BanbanAppearance", "getAppearance")
        .getJSONObject("data").getString("mode"));

    assertTrue(page.call("BanbanAppearance", "setAppearance", new JSONObject().put("mode", "dark"))
        .getBoolean("success"));
    assertEquals("dark", BanbanAppearancePlugin.mode(page.activity));
    Window window = page.activity.getWindow();
    assertEquals(Color.parseColor("#111113"),
        ((ColorDrawable) window.getDecorView().getBackground()).getColor());
    assertFalse(bars(page).isAppearanceLightStatusBars());

    JSONObject blue = page.call("BanbanAppearance", "setAppearance", new JSONObject().put("mode", "blue"));
    assertFalse(blue.getBoolean("success"));
    assertEquals("不支持的外观模式", blue.getJSONObject("error").getString("message"));
    assertEquals("dark", BanbanAppearancePlugin.mode(page.activity));
  }

  @Test
  public void systemBarsTakeOnlySixDigitColours() throws Exception {
    Page page = Page.start();
    assertTrue(page.call("BanbanAppearance", "setSystemBars",
        new JSONObject().put("top", "#204060").put("bottom", "#F0F0F0")).getBoolean("success"));
    assertEquals(Color.parseColor("#204060"), topColour(page));
    assertFalse(bars(page).isAppearanceLightStatusBars());
    assertTrue(bars(page).isAppearanceLightNavigationBars());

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
