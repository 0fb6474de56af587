// Stand-in for Minecraft's ServerLevelData (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.storage;

/** A level's saved data on the server. */
public interface ServerLevelData extends LevelData {
    void setSpawn(RespawnData spawn);

    void setGameTime(long gameTime);

    boolean isInitialized();

    void setInitialized(boolean initialized);
}
