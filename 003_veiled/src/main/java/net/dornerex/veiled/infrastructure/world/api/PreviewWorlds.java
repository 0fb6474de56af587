/*
 * Preview world contract. A preview is created asynchronously for a definition and owner. It is
 * then prepared either plainly, as a Void future, or as a compiled preview bound to a lobby
 * release, a scene and a voice sink, which yields a PreparedSpatialRuntime. Its preparation and
 * its runtime are released separately.
 */
package net.dornerex.veiled.infrastructure.world.api;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.infrastructure.world.SpatialArtifactPins;
import net.dornerex.veiled.infrastructure.world.preparation.PreparedSpatialRuntime;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.runtime.RuntimeMap;
import net.dornerex.veiled.server.lobby.LobbyRelease;
import net.dornerex.veiled.server.spatial.VoiceContributionSink;
import net.dornerex.veiled.spatial.SpatialContextId;

public interface PreviewWorlds extends TemplateWorlds {
    SpatialArtifactPins artifactPins();
    <T> CompletableFuture<T> submitArtifact(PerformanceStage stage, Callable<T> work);

    CompletableFuture<RuntimeMap>
    createPreviewWorldAsync(MapDefinition definition, UUID owner);

    /**
     * Takes the same LobbyRelease and VoiceContributionSink types as
     * LobbyWorlds.prepareLobbyWorld, plus an explicit scene id.
     */
    CompletableFuture<PreparedSpatialRuntime>
    prepareCompiledPreview(
            RuntimeMap runtime,
            LobbyRelease release,
            SpatialContextId scene,
            VoiceContributionSink voiceSink
    );

    CompletableFuture<Void> preparePreviewWorld(RuntimeMap runtime);
    void releasePreparation(RuntimeMap runtime);

    void release(RuntimeMap runtime);
}
