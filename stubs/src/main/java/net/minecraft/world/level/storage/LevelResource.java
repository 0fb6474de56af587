// Stand-in for Minecraft's LevelResource (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.storage;

/** A file or folder inside a world save, by relative name. */
public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource LOCK_FILE = new LevelResource("session.lock");
    public static final LevelResource LEVEL_DATA_FILE = new LevelResource("level.dat");
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");
}
