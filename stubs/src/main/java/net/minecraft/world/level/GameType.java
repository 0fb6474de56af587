// Stand-in for Minecraft's GameType (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level;

import java.util.Locale;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Whether blocks may be broken and placed in this mode. */
    public boolean isBlockPlacingRestricted() {
        return this == ADVENTURE || this == SPECTATOR;
    }

    @Override
    public String toString() {
        return getName();
    }
}
