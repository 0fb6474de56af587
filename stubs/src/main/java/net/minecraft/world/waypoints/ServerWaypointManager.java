// Stand-in for Minecraft's ServerWaypointManager (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.waypoints;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** Which players currently see which others on their locator bar. */
public class ServerWaypointManager {
    private final Set<UUID> connected = new HashSet<>();

    public void breakAllConnections() {
        connected.clear();
    }
}
