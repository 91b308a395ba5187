/*
 * Saves the appearance mode ("light", "dark" or "system") in shared preferences and has
 * MainActivity apply it; it also passes page-chosen bar colors to the activity.
 */
package com.cyrolor.chat;

import android.content.Context;
import android.graphics.Color;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BanbanAppearance")
public class BanbanAppearancePlugin extends Plugin {
    static final String PREFERENCES = "banban_appearance";

    /**
     * Exact, case-sensitive match; null gives false.
     */
    static boolean valid(String mode) {
        return "light".equals(mode) || "dark".equals(mode) || "system".equals(mode);
    }

    /**
     * A missing or invalid stored value reads as "light".
     */
    static String mode(Context context) {
        String saved = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString("mode", "light");
        return valid(saved) ? saved : "light";
    }

    @PluginMethod
    public void getAppearance(PluginCall call) {
        JSObject result = new JSObject();
        result.put("mode", mode(getContext()));
        call.resolve(result);
    }

    @PluginMethod
    public void setAppearance(PluginCall call) {
        String value = call.getString("mode");
        if (!valid(value)) {
            call.reject("不支持的外观模式");
            return;
        }
        getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit().putString("mode", value).apply();
        // Window changes run on the UI thread. If the activity is not MainActivity, the mode is
        // still saved and the call still resolves.
        getActivity().runOnUiThread(() -> {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).applyAppearance();
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void setSystemBars(PluginCall call) {
        String top = call.getString("top", "");
        String bottom = call.getString("bottom", "");
        // Only "#" and six hex digits pass, so "#fff" and "#ff000000" are rejected before
        // Color.parseColor runs.
        if (!top.matches("#[0-9a-fA-F]{6}") || !bottom.matches("#[0-9a-fA-F]{6}")) {
            call.reject("Invalid surface colors");
            return;
        }
        getActivity().runOnUiThread(() -> {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity())
                    .setSurfaceColors(Color.parseColor(top), Color.parseColor(bottom));
            }
            call.resolve();
        });
    }
}
