// Stand-in for the Minecraft client's DeltaTracker (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client;

/** Tick progress within a frame. */
public interface DeltaTracker {
    DeltaTracker ONE = partial -> 1.0F;

    float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame);
}
