// Stand-in for Minecraft's SoundEvent (host game, not served by any registry); written from this mod's callers.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** A named sound; a variable-range one is heard as far as its volume carries. */
public record SoundEvent(Identifier location) {
    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location);
    }
}
