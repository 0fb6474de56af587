/*
 * Saves a match level's locator bar gamerule, sets it from the mode and writes the saved value
 * back on restore. Only one level is held at a time, so prepare throws until restore clears it.
 * Disabling the bar also breaks every waypoint connection.
 */
package net.dornerex.veiled.server;

import net.dornerex.veiled.config.LocatorBarMode;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.gamerules.GameRules;

final class MatchLocatorPolicy {
    private boolean previous;
    private ServerLevel level;

    void prepare(ServerLevel matchLevel, LocatorBarMode mode) {
        if (level != null) {
            throw new IllegalStateException("A match already owns the locator gamerule");
        }
        previous = matchLevel.getGameRules().get(GameRules.LOCATOR_BAR);
        level = matchLevel;
        matchLevel
            .getGameRules()
            .set(GameRules.LOCATOR_BAR, mode.enabled(), matchLevel.getServer());
        if (!mode.enabled()) {
            matchLevel.getWaypointManager().breakAllConnections();
        }
    }

    /**
     * Calls for any level other than the held one are ignored.
     */
    void restore(ServerLevel matchLevel) {
        if (level != matchLevel) {
            return;
        }
        restore();
    }

    void restore() {
        if (level == null) {
            return;
        }
        level
            .getGameRules()
            .set(GameRules.LOCATOR_BAR, previous, level.getServer());
        level = null;
    }
}
