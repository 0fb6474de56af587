/*
 * Resolves where the server's files live and opens the stores over them in two modes: hosted when
 * a HostedServerContext is given, standalone when it is null. Paths are computed once and then
 * passed into the store factories; hosted mode points maps and world data at the context's payload
 * and opens those stores read-only. worldHost is the one method here that registers releases with
 * the construction rollback.
 */
package net.dornerex.veiled.server.assembly;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.loader.api.FabricLoader;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.infrastructure.acoustic.storage.AcousticArtifactStore;
import net.dornerex.veiled.infrastructure.world.VeiledWorldConfig;
import net.dornerex.veiled.infrastructure.world.WorldConfigStore;
import net.dornerex.veiled.infrastructure.world.preparation.MinecraftWorldHost;
import net.dornerex.veiled.infrastructure.world.runtime.MinecraftDynamicDimensionBackend;
import net.dornerex.veiled.infrastructure.world.runtime.MinecraftServerLevelLifecycle;
import net.dornerex.veiled.infrastructure.world.template.WorldTemplateStore;
import net.dornerex.veiled.map.persistence.MapDeletionTransactionStore;
import net.dornerex.veiled.map.persistence.MapRepository;
import net.dornerex.veiled.map.persistence.MapSaveTransactionStore;
import net.dornerex.veiled.map.persistence.MapStore;
import net.dornerex.veiled.map.publication.MapValidationService;
import net.dornerex.veiled.server.hosting.HostedServerContext;
import net.dornerex.veiled.server.lifecycle.ShutdownDeadline;
import net.dornerex.veiled.server.lobby.bootstrap.PrimaryLobbyBootstrap;
import net.dornerex.veiled.server.setup.WaitingRosterStore;
import net.minecraft.server.MinecraftServer;

public final class ServerStorageServices {
    private ServerStorageServices() {
    }

    /**
     * storageRoot is null unless the veiled.storageRoot system property holds a non-blank value.
     */
    public record Paths(Path gameDir, Path configDir, Path storageRoot, Path mapsDir, Path transactionsDir,
                         Path worldRoot, Path worldConfigPath, Path runtimeDir, Path panoramaUploadDir) {
        public void log() {
            Veiled.LOGGER.info("Veiled game directory: {}", gameDir);
            // Only logged when an override is present; the config, runtime, world config and
            // upload paths are not logged.
            if (storageRoot != null) {
                Veiled.LOGGER.info("Veiled persistent storage override: {}", storageRoot);
            }
            Veiled.LOGGER.info("Veiled map metadata: {}", mapsDir);
            Veiled.LOGGER.info("Veiled world templates: {}", worldRoot.resolve("templates"));
            Veiled.LOGGER.info("Veiled transaction directory: {}", transactionsDir);
        }
    }

    public static Paths paths(HostedServerContext context) {
        // Normalized absolute directories from the Fabric loader, so later resolves against them
        // yield absolute paths.
        FabricLoader fabric = FabricLoader.getInstance();
        Path gameDir = fabric.getGameDir().toAbsolutePath().normalize();
        Path configDir = fabric.getConfigDir().toAbsolutePath().normalize();
        return paths(context, gameDir, configDir);
    }

    public static Paths standalonePaths(Path workingDirectory) {
        Path gameDir = workingDirectory.toAbsolutePath().normalize();
        // Standalone layout with no context: the config directory is the config folder under the
        // working directory.
        return paths(null, gameDir, gameDir.resolve("config"));
    }

    private static Paths paths(HostedServerContext context, Path gameDir, Path configDir) {
        // A missing or blank property means no override.
        String configuredStorage = System.getProperty("veiled.storageRoot");
        Path storageRoot = configuredStorage == null || configuredStorage.isBlank()
                ? null : Path.of(configuredStorage).toAbsolutePath().normalize();

        // Without an override, a config directory of /srv/config gives maps at
        // /srv/config/veiled/maps and transactions at /srv/config/veiled/map-transactions, with
        // worlds at veiled-worlds under the game directory; with veiled.storageRoot=/data they
        // become /data/maps, /data/map-transactions and /data/worlds.
        Path mapsDir = storageRoot == null ? configDir.resolve("veiled/maps") : storageRoot.resolve("maps");
        Path transactionsDir = storageRoot == null ? configDir.resolve("veiled/map-transactions")
                : storageRoot.resolve("map-transactions");
        Path worldRoot = storageRoot == null ? gameDir.resolve("veiled-worlds") : storageRoot.resolve("worlds");
        // A hosted context replaces these three regardless of the override: maps and worlds come
        // from the source payload and transactions from the context's storage.
        if (context != null) {
            mapsDir = context.source().root().resolve("payload/maps");
            worldRoot = context.source().root().resolve("payload/worlds");
            transactionsDir = context.storage().transactions();
        }
        Path worldConfigPath = context == null
                ? configDir.resolve("veiled/world.properties")
                : context.storage().profileRoot().resolve("world.properties");
        Path runtimeDir = context == null ? worldRoot.resolve("runtime") : context.storage().runtimeWorlds();
        // Uploads go under media/panorama-uploads in the profile root when hosted, else in the
        // override root, else in the game directory.
        Path panoramaUploadDir = (context == null
                ? storageRoot == null ? gameDir : storageRoot
                : context.storage().profileRoot())
                .resolve("media/panorama-uploads");
        return new Paths(gameDir, configDir, storageRoot, mapsDir, transactionsDir, worldRoot,
                worldConfigPath, runtimeDir, panoramaUploadDir);
    }

    public static WaitingRosterStore rosterStore(HostedServerContext context) {
        // Hosted servers keep roster.json in the profile root; standalone servers use the store's
        // default.
        return context == null
                ? WaitingRosterStore.defaultStore()
                : new WaitingRosterStore(context.storage().profileRoot().resolve("roster.json"));
    }

    public static MapRepository maps(Paths paths, boolean hosted) {
        MapValidationService validation = new MapValidationService();
        // One validation service is shared by the store and the repository; hosted mode opens the
        // map store read-only.
        return new MapRepository(hosted
                ? MapStore.readOnly(paths.mapsDir(), validation)
                : new MapStore(paths.mapsDir(), validation), validation);
    }

    public record WorldStores(WorldTemplateStore templates, AcousticArtifactStore acoustics, MapSaveTransactionStore saves) {
    }

    public static WorldStores worldStores(Paths paths, boolean hosted) {
        WorldTemplateStore templates = hosted
                ? WorldTemplateStore.readOnly(paths.worldRoot().resolve("templates"))
                : new WorldTemplateStore(paths.worldRoot().resolve("templates"));
        AcousticArtifactStore acoustics = hosted
                ? AcousticArtifactStore.readOnly(paths.worldRoot().resolve("acoustics"))
                : new AcousticArtifactStore(paths.worldRoot().resolve("acoustics"));
        // In hosted mode the save transaction store gets only its own directory; standalone it
        // also receives the maps, templates and acoustics directories.
        MapSaveTransactionStore saves = hosted
                ? new MapSaveTransactionStore(paths.transactionsDir())
                : new MapSaveTransactionStore(paths.transactionsDir(), paths.mapsDir(),
                paths.worldRoot().resolve("templates"), paths.worldRoot().resolve("acoustics"));
        return new WorldStores(templates, acoustics, saves);
    }

    public static MapDeletionTransactionStore deletionTransactions(Paths paths) {
        // Deletion transactions live in a deletions subdirectory of the transaction directory.
        return new MapDeletionTransactionStore(paths.transactionsDir().resolve("deletions"));
    }

    public static VeiledWorldConfig worldConfig(MinecraftServer server, Paths paths) {
        PrimaryLobbyBootstrap bootstrap = PrimaryLobbyBootstrap.find(server);
        return WorldConfigStore.load(paths.worldConfigPath(), server.overworld(),
                bootstrap == null ? null : bootstrap.installed().release().definition().daySpawn());
    }

    public static MinecraftWorldHost worldHost(MinecraftServer server, Paths paths, WorldStores stores,
                                               VeiledWorldConfig config, AssemblyRollback rollback) {
        MinecraftDynamicDimensionBackend backend = new MinecraftDynamicDimensionBackend(
                server, new MinecraftServerLevelLifecycle(server),
                stores.templates(), paths.runtimeDir());
        // Set once the host is built; the backend's release then reports settled without shutting
        // the backend down, so it is only shut down directly when host construction fails.
        AtomicBoolean transferred = new AtomicBoolean();
        // Registered before the host, so rollback, which releases in reverse order, runs the
        // host's release before this one.
        rollback.own(() -> transferred.get()
                || backend.finishShutdown(new ShutdownDeadline(System.nanoTime(), System::nanoTime))
                .isSettled());
        PrimaryLobbyBootstrap bootstrap = PrimaryLobbyBootstrap.find(server);
        // With a bootstrap, the host also receives the installed release and its pins.
        MinecraftWorldHost host = bootstrap == null
                ? new MinecraftWorldHost(server, backend, config, stores.acoustics())
                : new MinecraftWorldHost(server, backend, config, stores.acoustics(),
                bootstrap.installed(), bootstrap.pins());
        rollback.own(() -> host
                .finishShutdown(new ShutdownDeadline(System.nanoTime(), System::nanoTime))
                .isSettled());
        transferred.set(true);
        return host;
    }
}
