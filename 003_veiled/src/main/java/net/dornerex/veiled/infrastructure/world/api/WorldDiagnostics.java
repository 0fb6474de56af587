/*
 * Exposes a WorldHostDiagnostics snapshot; its submitArtifact merges with the identical
 * declarations in sibling interfaces.
 */
package net.dornerex.veiled.infrastructure.world.api;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.infrastructure.world.WorldHostDiagnostics;

public interface WorldDiagnostics {
    <T> CompletableFuture<T> submitArtifact(PerformanceStage stage, Callable<T> work);
    WorldHostDiagnostics diagnostics();
}
