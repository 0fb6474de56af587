/*
 * Background work for inspecting editor maps. It submits artifact tasks, compiles an acoustic
 * topology for a runtime, definition and compilation key, and looks up progress by that same key.
 * It also checks whether a definition already has compiled acoustics, invalidates acoustics by
 * context id, and cancels a runtime's preparation.
 */
package net.dornerex.veiled.infrastructure.world.api;

import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.infrastructure.acoustic.compilation.AcousticCompilationKey;
import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology;
import net.dornerex.veiled.infrastructure.world.preparation.MatchPreparationProgress;
import net.dornerex.veiled.infrastructure.world.preparation.PreparationTimeouts;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.runtime.RuntimeMap;

public interface EditorInspectionWorlds {
    <T> CompletableFuture<T> submitArtifact(PerformanceStage stage, Callable<T> work);
    CompletableFuture<AcousticTopology> compileEditorAcoustics(
            RuntimeMap runtime, MapDefinition definition, AcousticCompilationKey key
    );

    Optional<MatchPreparationProgress>
    editorAcousticProgress(AcousticCompilationKey key);

    PreparationTimeouts preparationTimeouts();

    boolean hasCompiledAcoustics(MapDefinition definition);
    void invalidateEditorAcoustics(String contextId);

    void cancelPreparation(RuntimeMap runtime);
}
