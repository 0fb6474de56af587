// Stand-in for Minecraft's BlockSetType (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.sounds.SoundEvent;

/** The material family of doors and trapdoors: whether a hand opens it, and the sounds it makes. */
public record BlockSetType(String name, boolean canOpenByHand, SoundEvent doorOpen, SoundEvent doorClose) {
}
