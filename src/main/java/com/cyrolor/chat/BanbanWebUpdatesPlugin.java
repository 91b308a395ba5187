/*
 * Gives the page the update token, current bundle and pending state of MainActivity.webUpdates,
 * and passes on the page's ready token. Both methods run on the UI thread and cast the activity to
 * MainActivity without a check.
 */
package com.cyrolor.chat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BanbanWebUpdates")
public class BanbanWebUpdatesPlugin extends Plugin {
    @PluginMethod
    public void status(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            WebResourceUpdates updates = ((MainActivity) getActivity()).webUpdates;
            JSObject result = new JSObject();
            result.put("token", updates.token);
            result.put("bundle", updates.current);
            result.put("pending", updates.pending());
            call.resolve(result);
        });
    }

    @PluginMethod
    public void ready(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            ((MainActivity) getActivity())
                .webUpdates.ready(call.getString("token", ""));
            call.resolve();
        });
    }
}
