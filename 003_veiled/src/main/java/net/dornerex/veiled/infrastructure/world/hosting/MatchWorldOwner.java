/*
 * Starts the creation of match runtimes and keeps two tables while each runs. One maps every match
 * to its in-flight runtime id, which cancel and cancelAll use to stop a clone through the backend.
 * The other maps a runtime id to its resolved source, which stays registered until releaseSource
 * closes it. Both public create paths lead into the private create. It validates the request,
 * derives the runtime id, registers the entries and hands off to the Acquire strategy. Its
 * completion callback runs on the server executor, clears the in-flight entry, and releases the
 * source only on failure.
 */
package net.dornerex.veiled.infrastructure.world.hosting;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.dornerex.veiled.game.session.state.MatchId;
import net.dornerex.veiled.infrastructure.lifecycle.ResourceCleanup;
import net.dornerex.veiled.infrastructure.world.ResolvedMatchSource;
import net.dornerex.veiled.infrastructure.world.WorldSource;
import net.dornerex.veiled.infrastructure.world.runtime.DynamicDimensionBackend;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.MapKind;
import net.dornerex.veiled.map.runtime.RuntimeMap;
import net.minecraft.server.MinecraftServer;

/** Creates match runtimes and tracks in-flight creations together with their resolved sources. */
public final class MatchWorldOwner {
    private final MinecraftServer server;
    private final DynamicDimensionBackend backend;
    private final RuntimeLeaseRegistry leases;
    private final Map<String, ResolvedMatchSource> sources;
    /**
     * Holds an entry only between the start of a creation and the moment its future completes,
     * whether it succeeds or fails.
     */
    private final Map<MatchId, String> creations = new HashMap<>();
    private final Acquire acquire;

    public MatchWorldOwner(
            MinecraftServer server,
            DynamicDimensionBackend backend,
            RuntimeLeaseRegistry leases,
            Map<String, ResolvedMatchSource> sources,
            Acquire acquire
    ) {
        this.server = server;
        this.backend = backend;
        this.leases = leases;
        this.sources = sources;
        this.acquire = acquire;
    }

    /**
     * Creates the runtime with no resolved source, so the template check falls back to the backend
     * and the Template carries no template set.
     */
    public CompletableFuture<RuntimeMap> create(MapDefinition definition, MatchId matchId) {
        return create(definition, matchId, null);
    }

    /**
     * Reading the definition can throw, and the source is already owned here at that point.
     * ResourceCleanup.closeAfterFailure receives it along with the failure before the failure is
     * rethrown.
     */
    public CompletableFuture<RuntimeMap> create(ResolvedMatchSource source, MatchId matchId) {
        Objects.requireNonNull(source);
        MapDefinition definition;
        try {
            definition = source.definition();
        } catch (RuntimeException | Error failure) {
            ResourceCleanup.closeAfterFailure(source, failure);
            throw failure;
        }
        return create(definition, matchId, source);
    }

    private CompletableFuture<RuntimeMap> create(
            MapDefinition map,
            MatchId matchId,
            ResolvedMatchSource source
    ) {
        // Both rejections close the source first. A null matchId gives a NullPointerException, and
        // any map whose kind is not MATCH gives an IllegalArgumentException.
        if (matchId == null || map.kind() != MapKind.MATCH) {
            if (source != null) source.close();
            throw matchId == null ? new NullPointerException("matchId") : new IllegalArgumentException("Match map required");
        }
        // The id is derived from the match value with its hyphens removed, plus the map id in
        // lower case with every character outside a-z, 0-9, '_', '.' and '-' turned into '_'. For
        // example, a value "ab-cd" with map "Forest Arena" gives "match_abcd_forest_arena".
        String id = "match_" + matchId.value().toString().replace("-", "") + "_" +
                map.id().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
        // A second creation for the same match, or an id that already holds a lease, is refused,
        // and the incoming source is closed.
        if (creations.containsKey(matchId) || leases.contains(id)) {
            if (source != null) source.close();
            throw new IllegalStateException("Match runtime already exists");
        }
        if (source != null) sources.put(id, source);
        creations.put(matchId, id);
        try {
            // The fourth Template argument is whether a match template exists for this template id
            // and revision. With no source the backend answers; otherwise the source's own match
            // variants answer.
            return acquire.create(id, map, new WorldSource.Template(
                    map.worldTemplateId(),
                    map.artifactRevision(),
                    false,
                    source == null
                            ? backend.hasMatchTemplate(map.worldTemplateId(), map.artifactRevision())
                            : source.templates().matchVariants().exists(map.worldTemplateId(), map.artifactRevision()),
                    source == null ? null : source.templates()
            )).whenCompleteAsync((ignored, failure) -> {
                // On success the source stays in sources, and a later releaseSource(id) closes it.
                creations.remove(matchId);
                if (failure != null) releaseSource(id);
            }, server);
        } catch (RuntimeException | Error failure) {
            // This catch handles a synchronous throw from building the Template or from
            // acquire.create. It undoes both registrations before rethrowing.
            creations.remove(matchId);
            try {
                releaseSource(id);
            } catch (RuntimeException cleanup) {
                // addSuppressed rejects a throwable suppressing itself, so the cleanup exception
                // is attached only when it is a different object.
                if (cleanup != failure) failure.addSuppressed(cleanup);
            }
            throw failure;
        }
    }

    /**
     * Does nothing if the match has no creation in flight.
     */
    public void cancel(MatchId id) {
        String runtime = creations.get(id);
        if (runtime != null) backend.cancelClone(runtime);
    }

    public void cancelAll() {
        // Iterates over a snapshot, so the creations map can change without disturbing the loop.
        for (String runtime : List.copyOf(creations.values())) {
            backend.cancelClone(runtime);
        }
    }

    public void releaseSource(String id) {
        ResolvedMatchSource source = sources.get(id);
        if (source == null) {
            return;
        }
        source.close();
        // The two-argument remove drops the entry only if it still maps to the source that was
        // just closed.
        sources.remove(id, source);
    }

    /**
     * The strategy that actually builds the runtime, given the derived id, the map and the world
     * source to clone from.
     */
    @FunctionalInterface
    public interface Acquire {
        CompletableFuture<RuntimeMap> create(String id, MapDefinition map, WorldSource source);
    }
}
