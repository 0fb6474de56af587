/*
 * Builds the world host and the lobby release, recovery and public lobby services around it, with
 * the release store and save recovery sharing the host's artifact pins. Standalone servers also
 * run map save recovery and deletion recovery during construction; hosted servers skip both and
 * ignore the release inventory.
 */
package net.dornerex.veiled.server.assembly;

import net.dornerex.veiled.infrastructure.world.WorldHost;
import net.dornerex.veiled.infrastructure.world.preparation.MinecraftWorldHost;
import net.dornerex.veiled.map.persistence.MapSaveRecovery;
import net.dornerex.veiled.map.persistence.MapStorageCoordinator;
import net.dornerex.veiled.server.connection.PlayerDataSafety;
import net.dornerex.veiled.server.hosting.HostedServerContext;
import net.dornerex.veiled.server.lobby.LobbyReleaseStore;
import net.dornerex.veiled.server.lobby.PublicLobbyCoordinator;
import net.dornerex.veiled.server.lobby.bootstrap.PrimaryLobbyBootstrap;
import net.dornerex.veiled.server.runtime.MapRecoveryCoordinator;
import net.minecraft.server.MinecraftServer;

public record WorldServices(
        WorldHost host,
        LobbyReleaseStore lobbyReleases,
        MapSaveRecovery recovery,
        MapRecoveryCoordinator mapRecovery,
        PublicLobbyCoordinator publicLobby
) {
    static WorldServices create(
            MinecraftServer server, HostedServerContext context, StorageServices storage,
            MapStorageCoordinator mapStorage, AssemblyRollback rollback
    ) {
        ServerStorageServices.Paths paths = storage.paths();
        ServerStorageServices.WorldStores stores = storage.stores();
        // The host registers its own releases with the rollback, so a failure later in this method
        // still shuts it down.
        MinecraftWorldHost host = ServerStorageServices.worldHost(
                server, paths, stores, storage.worldConfig(), rollback);
        host.recoveryLocation();
        PrimaryLobbyBootstrap.Startup startup = PrimaryLobbyBootstrap.startup(server);
        // Hosted servers ignore the release inventory; standalone servers scan it when the lobby
        // startup applies and defer it otherwise.
        LobbyReleaseStore.InventoryStartup inventory = context != null
                ? LobbyReleaseStore.InventoryStartup.IGNORE
                : startup.applicable() ? LobbyReleaseStore.InventoryStartup.SCAN
                : LobbyReleaseStore.InventoryStartup.DEFER;
        LobbyReleaseStore releases = new LobbyReleaseStore(
                paths.worldRoot().resolveSibling("lobby-releases"), paths.worldRoot(),
                stores.templates(), stores.acoustics(), host.artifactPins(), inventory);
        MapSaveRecovery recovery = new MapSaveRecovery(storage.maps(), stores.templates(),
                stores.acoustics(), stores.saves(), host.artifactPins());
        MapRecoveryCoordinator mapRecovery = new MapRecoveryCoordinator(
                server, storage.maps(), stores.templates(), stores.acoustics(), storage.deletions(),
                stores.saves(), host, mapStorage, recovery);
        // Save recovery runs before the public lobby is built and deletion recovery after it.
        if (context == null) recovery.recover();
        PublicLobbyCoordinator lobby = new PublicLobbyCoordinator(
                server, host, PrimaryLobbyBootstrap.find(server), startup.config());
        if (context == null) mapRecovery.recoverMapDeletions();
        // Runs last, after the host and lobby exist, using the host's waiting anchor.
        PlayerDataSafety.repairServerDirectory(server, host.waitingAnchor());
        return new WorldServices(host, releases, recovery, mapRecovery, lobby);
    }
}
