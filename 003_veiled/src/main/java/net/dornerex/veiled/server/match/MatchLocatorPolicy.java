/*
 * Temporarily sets the LOCATOR_BAR gamerule on one match level and later puts back its earlier
 * value. A non-null level marks that a match owns the rule. prepare refuses a second owner,
 * restore(level) ignores other levels, and restore() does nothing once restored.
 */
package net.dornerex.veiled.server.match;

import net.dornerex.veiled.config.model.LocatorBarMode;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.gamerules.GameRules;

public final class MatchLocatorPolicy {

    private ServerLevel level;
    private boolean previous;

    public void prepare(ServerLevel matchLevel, LocatorBarMode mode) {
        if (level != null) {
            throw new IllegalStateException("A match already owns the locator gamerule");
        }
        // The prior value is saved before overwriting so restore can put it back.
        previous = matchLevel.getGameRules().get(GameRules.LOCATOR_BAR);
        level = matchLevel;
        matchLevel.getGameRules().set(
                GameRules.LOCATOR_BAR,
                mode.enabled(),
                matchLevel.getServer());
        if (!mode.enabled()) {
            // When the bar is turned off, existing waypoint connections are also broken.
            matchLevel.getWaypointManager().breakAllConnections();
        }
    }

    public void restore(ServerLevel matchLevel) {
        if (level != matchLevel) return;
        restore();
    }

    public void restore() {
        if (level == null) return;
        level.getGameRules().set(GameRules.LOCATOR_BAR, previous, level.getServer());
        level = null;
    }
}
