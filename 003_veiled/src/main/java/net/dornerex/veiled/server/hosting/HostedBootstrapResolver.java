/*
 * Works out the room snapshot a hosted server starts from and makes it durable before play begins.
 * The public resolve opens a store on room.json under the profile root and passes the launch
 * request, requested release and map defaults to the package-private resolve. That method checks
 * that the commit on disk is the one the launcher expected. On a resume it returns the stored
 * snapshot unchanged; otherwise it builds and validates a new snapshot and hands it to commit.
 * commit writes through the store, and when the outcome is uncertain it reconciles to learn which
 * version is on disk.
 */
package net.dornerex.veiled.server.hosting;

import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.config.model.GameConfig;
import net.dornerex.veiled.config.model.GameConfigOverrides;
import net.dornerex.veiled.config.model.GameConfigResolver;
import net.dornerex.veiled.config.model.WaitingConfig;
import net.dornerex.veiled.config.validation.ConfigValidator;
import net.dornerex.veiled.config.validation.GameConfigValidator;
import net.dornerex.veiled.hosting.HostLaunchRequest;
import net.dornerex.veiled.hosting.catalogue.release.MapRelease;

public final class HostedBootstrapResolver {
    private HostedBootstrapResolver() {}

    /**
     * Thrown on a resume launch when no snapshot is stored, or when the stored selection or
     * release id differs from the requested release; as an IOException it passes through the same
     * throws clauses as storage failures.
     */
    public static final class IntentMismatchException extends IOException {
        public IntentMismatchException() {
            super("Resolved launch source differs from adopted room selection");
        }
    }

    @FunctionalInterface
    public interface LegacyWaiting {
        WaitingConfig load() throws IOException;
    }

    public static HostedRoomStateStore.Snapshot resolve(
            HostedServerContext context,
            LegacyWaiting legacy) throws IOException {
        var store = new HostedRoomStateStore(
                context.storage().profileRoot().resolve("room.json"));
        var source = context.source();
        return resolve(store, context.expectedCommit(), context.launch(), source.release(),
                source.definition().gameDefaults(), legacy);
    }

    static HostedRoomStateStore.Snapshot resolve(HostedRoomStateStore store,
            UUID expectedCommit, HostLaunchRequest launch, MapRelease requested,
            GameConfig mapDefaults, LegacyWaiting legacy) throws IOException {
        var prior = store.loadIfPresent();
        var previous = prior.orElse(null);
        // A null expectedCommit requires that no snapshot file exists; otherwise the stored
        // commitId must match. For example, if the launcher saw commit A but room.json now holds
        // B, bootstrap stops here.
        if (!Objects.equals(expectedCommit, previous == null ? null : previous.commitId())) {
            throw new IOException("Room changed during bootstrap");
        }
        // A resume performs no write and no revalidation; the stored snapshot is returned exactly
        // as found.
        if (launch.mode() == HostLaunchRequest.LaunchMode.RESUME_PROFILE) {
            if (previous != null
                    && requested.selection().equals(previous.selection())
                    && requested.releaseId().equals(previous.releaseId())) {
                return previous;
            }
            throw new IntentMismatchException();
        }
        var retained = previous == null ? legacy.load() : previous.config();
        // CLEAR drops every game override; any other policy carries the retained overrides over to
        // the new map.
        var overrides = launch.overrides() == HostLaunchRequest.OverridePolicy.CLEAR
                ? GameConfigOverrides.none()
                : retained.gameOverrides();
        // Only the map id is replaced; the roster is kept from the retained configuration.
        var config = new WaitingConfig(requested.selection().mapId(), retained.roster(), overrides);
        ConfigValidator.validate(config);
        // The overrides are resolved against the requested map's defaults, so overrides that do
        // not fit the new map fail here before anything is written.
        GameConfigValidator.validate(GameConfigResolver.resolve(mapDefaults, config.gameOverrides()));
        // The revisions follow the transition rule that WriteAttempt enforces. With a prior at
        // config 4 and selection 2, the same selection gives 5 and 2, and a changed selection
        // gives 5 and 3. With no prior the values are 0 and 1. incrementExact throws instead of
        // wrapping at Long.MAX_VALUE.
        var next = new HostedRoomStateStore.Snapshot(1, UUID.randomUUID(), requested.releaseId(),
                requested.selection(), config, previous == null ? 0L
                        : Math.incrementExact(previous.configRevision()),
                previous == null ? 1L
                        : requested.selection().equals(previous.selection())
                        ? previous.selectionRevision()
                        : Math.incrementExact(previous.selectionRevision()), null, null);
        return commit(store, new HostedRoomStateStore.WriteAttempt(prior, next));
    }

    /**
     * Maps a store outcome to the committed candidate or to an IOException. Only an Unresolved
     * first write triggers reconcile. Its original cause is kept so that a PriorRetained result
     * can report why the write did not stick. An Unresolved result after reconcile carries
     * reconcile's own cause instead.
     */
    static HostedRoomStateStore.Snapshot commit(
            HostedRoomStateStore store,
            HostedRoomStateStore.WriteAttempt attempt) throws IOException {
        var result = store.write(attempt);
        Throwable cause = null;
        if (result instanceof HostedRoomStateStore.WriteResult.Unresolved uncertain) {
            cause = uncertain.cause();
            result = store.reconcile(attempt);
        }
        return switch (result) {
            case HostedRoomStateStore.WriteResult.CandidateCommitted ignored -> attempt.candidate();
            case HostedRoomStateStore.WriteResult.PriorRetained ignored ->
                    throw new IOException("Requested bootstrap snapshot was not applied", cause);
            case HostedRoomStateStore.WriteResult.NotCommitted rejected ->
                    throw new IOException("Cannot commit bootstrap snapshot", rejected.cause());
            case HostedRoomStateStore.WriteResult.Unresolved unresolved ->
                    throw new IOException("Cannot establish the durable bootstrap snapshot", unresolved.cause());
        };
    }
}
