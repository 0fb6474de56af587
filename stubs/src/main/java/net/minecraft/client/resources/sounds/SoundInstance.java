// Stand-in for the Minecraft client's SoundInstance (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

/** A sound to play. */
public interface SoundInstance {
    Identifier getIdentifier();
}
