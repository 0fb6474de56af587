// Stand-in for Minecraft's InteractionResult (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world;

/** The outcome of using something. */
public enum InteractionResult {
    SUCCESS, FAIL, PASS
}
