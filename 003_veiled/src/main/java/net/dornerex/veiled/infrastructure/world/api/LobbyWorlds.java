/*
 * Lobby world contract. It covers asynchronous lobby creation keyed by a SpatialContextId, with a
 * cancel that takes the same id. It also covers preparation into a PreparedSpatialRuntime that
 * feeds a voice contribution sink, and release in separate preparation and runtime steps. The
 * three primary-lobby operations (bind, prepare, detach for shutdown) throw
 * UnsupportedOperationException by default. Only implementations that override them support a
 * primary lobby, so callers must know the host they use.
 */
package net.dornerex.veiled.infrastructure.world.api;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.LongSupplier;

import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.infrastructure.world.SpatialArtifactPins;
import net.dornerex.veiled.infrastructure.world.WorldLocation;
import net.dornerex.veiled.infrastructure.world.preparation.OwnedSpatialPreparation;
import net.dornerex.veiled.infrastructure.world.preparation.PreparationLimits;
import net.dornerex.veiled.infrastructure.world.preparation.PreparationTimeouts;
import net.dornerex.veiled.infrastructure.world.preparation.PreparedSpatialRuntime;
import net.dornerex.veiled.infrastructure.world.worker.WorldIoExecutor;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.runtime.RuntimeMap;
import net.dornerex.veiled.server.lifecycle.DetachedStorageDrain;
import net.dornerex.veiled.server.lobby.LobbyRelease;
import net.dornerex.veiled.server.lobby.bootstrap.InstalledLobby;
import net.dornerex.veiled.server.spatial.VoiceContributionSink;
import net.dornerex.veiled.spatial.SpatialContextId;

public interface LobbyWorlds {
    WorldLocation recoveryLocation();
    <T> CompletableFuture<T> submitArtifact(PerformanceStage stage, Callable<T> work);
    <T> WorldIoExecutor.Submission<T> submitArtifactJob(
            PerformanceStage stage, Callable<T> work
    );
    SpatialArtifactPins artifactPins();

    /**
     * Throws by default; an implementation must override this before an installed lobby can be
     * bound to a scene.
     */
    default RuntimeMap bindPrimaryLobby(
            InstalledLobby installed,
            SpatialContextId scene) {
        throw new UnsupportedOperationException("Primary lobby binding is unavailable");
    }

    /**
     * Unlike prepareLobbyWorld, returns an OwnedSpatialPreparation directly and takes a
     * LongSupplier clock. It also throws unless overridden.
     */
    default OwnedSpatialPreparation prepareInstalledLobby(
            RuntimeMap runtime,
            InstalledLobby installed,
            VoiceContributionSink voiceSink,
            LongSupplier clock) {
        throw new UnsupportedOperationException("Primary lobby preparation is unavailable");
    }

    /**
     * Takes the runtime and an AutoCloseable residency and returns a DetachedStorageDrain; it
     * throws unless overridden.
     */
    default DetachedStorageDrain detachPrimaryLobbyForShutdown(
            RuntimeMap runtime,
            AutoCloseable residency) {
        throw new UnsupportedOperationException("Primary lobby detachment is unavailable");
    }

    CompletableFuture<RuntimeMap>
    createLobbyWorldAsync(MapDefinition definition, SpatialContextId scene);

    /**
     * Takes the same scene id that was passed to createLobbyWorldAsync.
     */
    void cancelLobbyWorldCreation(SpatialContextId scene);

    CompletableFuture<PreparedSpatialRuntime>
    prepareLobbyWorld(
            RuntimeMap runtime,
            LobbyRelease release,
            VoiceContributionSink audibilitySink
    );

    PreparationTimeouts preparationTimeouts();
    PreparationLimits preparationLimits();

    void cancelPreparation(RuntimeMap runtime);

    void releasePreparation(RuntimeMap runtime);

    void release(RuntimeMap runtime);
}
