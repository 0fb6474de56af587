// Stand-in for Minecraft's renderpearl DeviceInfo (host game, not served by any registry); written from this mod's callers.
package com.mojang.renderpearl.api.device;

/** What the graphics device reports about itself. */
public record DeviceInfo(String vendorName, String name, String driverInfo, String backendName) {
}
