// Stand-in for Minecraft's WorldData (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.storage;

/** The saved data of a world as a whole. */
public interface WorldData {
    ServerLevelData overworldData();

    boolean isDebugWorld();

    String getLevelName();
}
