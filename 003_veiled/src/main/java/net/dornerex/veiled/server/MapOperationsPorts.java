/*
 * Groups the collaborators of map operations into three views, storage, editing and context, which
 * the Ports record bundles together. StorageOwners and EditingOwners implement the first two
 * directly from their record components. RoomContext answers context queries through suppliers and
 * runnables that are evaluated on every call, so the waiting and cleanup flags are read live
 * rather than captured once. The enclosing class only namespaces these types and has a private
 * constructor.
 */
package net.dornerex.veiled.server;

import java.util.function.BooleanSupplier;

import net.dornerex.veiled.infrastructure.acoustic.storage.AcousticArtifactStore;
import net.dornerex.veiled.infrastructure.world.api.MapWorlds;
import net.dornerex.veiled.infrastructure.world.template.WorldTemplateStore;
import net.dornerex.veiled.map.authoring.MapAdministrationService;
import net.dornerex.veiled.map.persistence.MapDeletionTransactionStore;
import net.dornerex.veiled.map.persistence.MapRepository;
import net.dornerex.veiled.map.persistence.MapSaveTransactionStore;
import net.dornerex.veiled.map.persistence.MapStorageCoordinator;
import net.dornerex.veiled.map.runtime.MapEditorWorldController;
import net.dornerex.veiled.server.runtime.MapRecoveryCoordinator;
import net.minecraft.server.MinecraftServer;

final class MapOperationsPorts {
    interface Storage {
        MapRepository maps();

        MapStorageCoordinator operations();

        MapDeletionTransactionStore deletions();

        MapSaveTransactionStore saves();

        WorldTemplateStore templates();

        AcousticArtifactStore acoustics();

        MapRecoveryCoordinator recovery();

        MapWorlds worlds();
    }

    interface Editing {
        MapAdministrationService maps();

        MapEditorWorldController worlds();

        MapPreviewCoordinator previews();
    }

    /**
     * hosted is a plain flag, while waiting and cleanupPending are queried again by each check in
     * the coordinator. The two require methods return nothing; the coordinator simply carries on
     * after calling them.
     */
    interface Context {
        MinecraftServer server();

        WaitingConfigurationCoordinator configuration();

        boolean hosted();

        boolean waiting();

        boolean cleanupPending();

        void requireWaiting();

        void requireEditable();
    }

    record Ports(Storage storage, Editing editing, Context context) {
    }

    record StorageOwners(
            MapRepository maps,
            MapStorageCoordinator operations,
            MapDeletionTransactionStore deletions,
            MapSaveTransactionStore saves,
            WorldTemplateStore templates,
            AcousticArtifactStore acoustics,
            MapRecoveryCoordinator recovery,
            MapWorlds worlds
    ) implements Storage {
    }

    record EditingOwners(
            MapAdministrationService maps,
            MapEditorWorldController worlds,
            MapPreviewCoordinator previews
    ) implements Editing {
    }

    /**
     * server, configuration and hosted are fixed at construction. The two suppliers and two guards
     * are invoked on every call, so their owners decide each result.
     */
    record RoomContext(
            MinecraftServer server,
            WaitingConfigurationCoordinator configuration,
            boolean hosted,
            BooleanSupplier waitingState,
            BooleanSupplier cleanupState,
            Runnable waitingGuard,
            Runnable editableGuard
    ) implements Context {
        @Override
        public boolean waiting() {
            return waitingState.getAsBoolean();
        }

        @Override
        public boolean cleanupPending() {
            return cleanupState.getAsBoolean();
        }

        /**
         * Delegates to the supplied guard; this record adds no check of its own.
         */
        @Override
        public void requireWaiting() {
            waitingGuard.run();
        }

        @Override
        public void requireEditable() {
            editableGuard.run();
        }
    }

    private MapOperationsPorts() {
    }
}
