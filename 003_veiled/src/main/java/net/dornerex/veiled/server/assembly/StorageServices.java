/*
 * Opens and bundles the persistent stores the manager starts with: roster preferences, the waiting
 * configuration, resolved paths, the map repository, world stores, world config and deletion
 * transactions. The roster document store is opened first and its close registered with the
 * rollback, so a failure in any later step closes it during cleanup. Hosted servers get no
 * dedicated waiting store; the hosted map service receives loadLegacyWaiting instead.
 */
package net.dornerex.veiled.server.assembly;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CompletionException;

import net.dornerex.veiled.config.model.WaitingConfig;
import net.dornerex.veiled.config.persistence.DedicatedWaitingConfigStore;
import net.dornerex.veiled.config.persistence.LegacyWaitingConfigDecoder;
import net.dornerex.veiled.config.persistence.WaitingConfigurationDocument;
import net.dornerex.veiled.infrastructure.persistence.AtomicDocumentStore;
import net.dornerex.veiled.infrastructure.world.VeiledWorldConfig;
import net.dornerex.veiled.infrastructure.world.worker.WorldIoExecutor;
import net.dornerex.veiled.map.persistence.MapDeletionTransactionStore;
import net.dornerex.veiled.map.persistence.MapRepository;
import net.dornerex.veiled.server.hosting.HostedServerContext;
import net.dornerex.veiled.server.setup.LobbyRosterDocumentStore;
import net.dornerex.veiled.server.setup.WaitingRoster;
import net.dornerex.veiled.server.setup.WaitingRosterStore;
import net.minecraft.server.MinecraftServer;

public record StorageServices(
        DedicatedWaitingConfigStore waitingStore,
        Optional<AtomicDocumentStore.Snapshot<WaitingConfigurationDocument>> dedicatedWaiting,
        Path waitingPath,
        WaitingRosterStore rosterStore,
        WaitingRoster roster,
        LobbyRosterDocumentStore.Opened rosterFiles,
        ServerStorageServices.Paths paths,
        MapRepository maps,
        ServerStorageServices.WorldStores stores,
        VeiledWorldConfig worldConfig,
        MapDeletionTransactionStore deletions
) {
    static StorageServices create(MinecraftServer server, HostedServerContext context, AssemblyRollback rollback) {
        WaitingRosterStore rosterStore = ServerStorageServices.rosterStore(context);
        LobbyRosterDocumentStore.Opened rosterFiles;
        try {
            rosterFiles = LobbyRosterDocumentStore.open(rosterStore);
        } catch (IOException failure) {
            // An unopenable roster aborts construction with an unchecked exception, before
            // anything in this method is registered.
            throw new IllegalStateException("Unable to open Veiled roster preferences", failure);
        }
        rollback.own(() -> {
            try {
                rosterFiles.store().close();
                return true;
            } catch (IOException releaseFailure) {
                // A close failure becomes unchecked so cleanup records it on the construction
                // failure and retries the close on its next advance.
                throw new IllegalStateException("Could not release roster storage", releaseFailure);
            }
        });
        WaitingRoster roster = new WaitingRoster();
        // The live roster starts from the committed preferences in the opened document store.
        roster.replacePreferences(rosterFiles.committed().preferences());

        ServerStorageServices.Paths paths = ServerStorageServices.paths(context);
        // waiting.json sits in config/veiled when standalone and in the profile root when hosted.
        Path waitingPath = (context == null
                ? paths.configDir().resolve("veiled")
                : context.storage().profileRoot()).resolve("waiting.json");
        DedicatedWaitingConfigStore waitingStore = context == null
                ? new DedicatedWaitingConfigStore(waitingPath)
                : null;
        Optional<AtomicDocumentStore.Snapshot<WaitingConfigurationDocument>> dedicatedWaiting = waitingStore == null
                ? Optional.empty()
                : openDedicatedWaiting(server, waitingStore, waitingPath);
        paths.log();
        MapRepository maps = ServerStorageServices.maps(paths, context != null);
        VeiledWorldConfig worldConfig = ServerStorageServices.worldConfig(server, paths);
        ServerStorageServices.WorldStores stores = ServerStorageServices.worldStores(paths, context != null);

        return new StorageServices(
                waitingStore, dedicatedWaiting, waitingPath, rosterStore, roster, rosterFiles,
                paths, maps, stores, worldConfig, ServerStorageServices.deletionTransactions(paths));
    }

    public WaitingConfig loadLegacyWaiting() throws IOException {
        return LegacyWaitingConfigDecoder.read(waitingPath);
    }

    private static Optional<AtomicDocumentStore.Snapshot<WaitingConfigurationDocument>> openDedicatedWaiting(
            MinecraftServer server, DedicatedWaitingConfigStore store, Path path
    ) {
        // A one-thread executor runs the open and is closed by the try block on every exit path.
        try (WorldIoExecutor storage = new WorldIoExecutor("Veiled-Waiting-Bootstrap", 1)) {
            WorldIoExecutor.Submission<Optional<AtomicDocumentStore.Snapshot<WaitingConfigurationDocument>>> work =
                    storage.submit(store::open);
            // managedBlock keeps the server processing its task queue while waiting for the worker
            // to finish; join then returns the result or throws the wrapped failure.
            server.managedBlock(work.workerFinished()::isDone);
            return work.completion().join();
        } catch (CompletionException failure) {
            // The cause is unwrapped so the reported error carries the store's own failure
            // together with the path.
            throw new IllegalStateException("Unable to load waiting configuration at " + path, failure.getCause());
        }
    }
}
