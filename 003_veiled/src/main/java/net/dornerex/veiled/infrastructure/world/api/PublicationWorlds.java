/*
 * Publication contract. It reports whether a definition has a runtime template and publishes an
 * editor world with progress reporting. It also publishes a match template together with an
 * acoustic topology, and records compiled acoustics through a synchronous call.
 */
package net.dornerex.veiled.infrastructure.world.api;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.publication.PublicationProgress;
import net.dornerex.veiled.map.runtime.RuntimeMap;

public interface PublicationWorlds {
    <T> CompletableFuture<T> submitArtifact(PerformanceStage stage, Callable<T> work);
    boolean hasRuntimeTemplate(MapDefinition definition);

    CompletableFuture<Void> publishEditorWorldAsync(
            RuntimeMap runtime,
            MapDefinition definition,
            PublicationProgress progress
    );
    CompletableFuture<Void> publishMatchTemplateAsync(MapDefinition definition,
                                                      AcousticTopology topology);

    /**
     * Synchronous, unlike the other publish methods here, which return futures.
     */
    void publishCompiledAcoustics(MapDefinition definition, AcousticTopology topology);
}
