/*
 * Builds a GameManager from the content, storage, world and editor services, registering every
 * construction resource that needs release with one AssemblyRollback. On success the rollback
 * gives up its owners; on any runtime exception or error they are handed to
 * FailedConstructionCleanup and the failure is rethrown.
 */
package net.dornerex.veiled.server.assembly;

import net.dornerex.veiled.map.persistence.MapStorageCoordinator;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.GameManagerComposition;
import net.dornerex.veiled.server.hosting.HostedServerContext;
import net.dornerex.veiled.server.hosting.map.HostedMapService;
import net.dornerex.veiled.server.lifecycle.MatchRuntimeOwner;
import net.dornerex.veiled.server.lifecycle.ShutdownDeadline;
import net.dornerex.veiled.server.runtime.ServerNextTickQueue;
import net.minecraft.server.MinecraftServer;

/** Performs constructor-local wiring and delegates the final object construction. */
public final class GameManagerAssembly {
    private GameManagerAssembly() {
    }

    public static GameManager create(MinecraftServer server, HostedServerContext context) {
        AssemblyRollback rollback = new AssemblyRollback();
        try {
            ContentServices content = ContentServices.create(rollback);
            StorageServices storage = StorageServices.create(server, context, rollback);
            MapStorageCoordinator mapStorage = new MapStorageCoordinator();
            // Reports unsettled while map storage is busy, which stalls the whole cleanup chain
            // behind it until a later advance finds it idle.
            AssemblyRollback.Registration storageOwner = rollback.own(() -> {
                if (mapStorage.busy()) {
                    return false;
                }
                mapStorage.close();
                return true;
            });
            HostedMapService hostedMaps = context == null ? null : new HostedMapService(
                    server, context, storage::loadLegacyWaiting, rollback);
            if (hostedMaps != null) {
                rollback.own(() -> hostedMaps
                        .finishShutdown(new ShutdownDeadline(System.nanoTime(), System::nanoTime))
                        .isSettled());
            }
            WorldServices world = WorldServices.create(server, context, storage, mapStorage, rollback);
            EditorServices editor = EditorServices.create(server, storage.maps());
            MatchRuntimeOwner runtime = new MatchRuntimeOwner(server);
            ServerNextTickQueue nextTick = new ServerNextTickQueue();
            // Moved to the head just before composition so that, on failure, map storage is
            // released before every other owner, including those registered by the world services.
            rollback.prioritize(storageOwner);
            GameManager manager = GameManagerComposition.create(server, context, rollback, content,
                    storage, mapStorage, hostedMaps, world, editor, runtime, nextTick);
            // Only after composition succeeds; from here the rollback holds no owners and unwind
            // does nothing.
            rollback.transfer();
            return manager;
        } catch (RuntimeException | Error failure) {
            rollback.unwind(server, failure);
            throw failure;
        }
    }
}
