/*
 * Match world contract. A match world is created asynchronously from a definition or a
 * ResolvedMatchSource, keyed by a MatchId that cancelMatchWorldCreation also takes. The resulting
 * RuntimeMap is prepared with progress sent to a consumer, which yields a PreparedMatchRuntime.
 * The runtime can then be activated and released. Preparation timeouts and limits are exposed for
 * callers.
 */
package net.dornerex.veiled.infrastructure.world.api;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.dornerex.veiled.game.session.state.MatchId;
import net.dornerex.veiled.infrastructure.world.ResolvedMatchSource;
import net.dornerex.veiled.infrastructure.world.preparation.MatchPreparationProgress;
import net.dornerex.veiled.infrastructure.world.preparation.PreparationLimits;
import net.dornerex.veiled.infrastructure.world.preparation.PreparationTimeouts;
import net.dornerex.veiled.infrastructure.world.preparation.PreparedMatchRuntime;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.runtime.RuntimeMap;

public interface MatchWorlds {
    CompletableFuture<RuntimeMap>
    createMatchWorldAsync(MapDefinition definition, MatchId matchId);

    CompletableFuture<RuntimeMap>
    createMatchWorldAsync(
            ResolvedMatchSource source,
            MatchId matchId
    );

    void cancelMatchWorldCreation(MatchId matchId);

    /**
     * Reports progress through the given consumer while the returned future stands for the
     * prepared result.
     */
    CompletableFuture<PreparedMatchRuntime>
    prepareMatchWorld(
            RuntimeMap runtime,
            Consumer<MatchPreparationProgress> progress
    );

    void cancelPreparation(RuntimeMap runtime);

    /**
     * Takes the RuntimeMap itself, not the PreparedMatchRuntime that preparation returned.
     */
    void activatePreparedRuntime(RuntimeMap runtime);

    void release(RuntimeMap runtime);

    PreparationTimeouts preparationTimeouts();
    PreparationLimits preparationLimits();
}
