// Stand-in for Fabric Loader's loader facade (no registry serves it); written from this mod's callers.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.impl.ClasspathLoader;

/** The mods found on the classpath, their entrypoints, and the game and config directories. */
public interface FabricLoader {
    static FabricLoader getInstance() {
        return ClasspathLoader.INSTANCE;
    }

    Collection<ModContainer> getAllMods();

    Optional<ModContainer> getModContainer(String id);

    boolean isModLoaded(String id);

    boolean isDevelopmentEnvironment();

    Path getGameDir();

    Path getConfigDir();

    <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type);

    <T> List<T> getEntrypoints(String key, Class<T> type);
}
