// Stand-in for Minecraft's GameRule (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.gamerules;

/** A named game rule and its default value. */
public record GameRule<T>(String id, T defaultValue) {
}
