/*
 * Registers a Capacitor plugin under the bridge name BanbanDeviceSettings that defines no methods.
 */
package com.cyrolor.chat;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BanbanDeviceSettings")
public class BanbanDeviceSettingsPlugin extends Plugin {
}
