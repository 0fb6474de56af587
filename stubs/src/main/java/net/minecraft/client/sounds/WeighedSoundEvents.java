// Stand-in for the Minecraft client's WeighedSoundEvents (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.sounds;

import net.minecraft.resources.Identifier;

/** A sound event defined in a sounds.json. */
public record WeighedSoundEvents(Identifier location) {
}
