// Stand-in for the Minecraft client's IntegratedServer (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.server;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.levelgen.WorldGenSettings;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.WorldData;

/** The server of the client's own world; it can be opened to others on a port. */
public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(LevelStorageSource.LevelStorageAccess storageSource, RegistryAccess.Frozen registries, WorldData worldData,
            WorldGenSettings worldGenSettings, ResourceManager resourceManager) {
        super(storageSource, registries, worldData, worldGenSettings, resourceManager, false);
    }

    /** Opens the world to others on the port; false when it is already open. */
    public boolean publishServer(GameType gameMode, boolean allowCommands, int port) {
        if (isPublished()) return false;
        setPort(port);
        setPublished(true);
        return true;
    }
}
