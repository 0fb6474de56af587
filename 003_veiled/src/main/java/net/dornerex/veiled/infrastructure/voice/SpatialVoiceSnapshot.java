/*
 * Holds one server's immutable voice routing state: endpoints keyed by connection object identity,
 * per-context acoustic contributions with player epochs, muted players, room routing and
 * per-context candidate distances. The shorter constructors derive distances from the
 * contributions and default to the public lobby room. proximity checks one pair step by step, and
 * candidateDistance gives the range a transmitting endpoint's packets may use. A contribution
 * counts only for endpoints whose epoch matches the one recorded in it.
 */
package net.dornerex.veiled.infrastructure.voice;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticListeningProfile;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticVoiceMix;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticVoiceSnapshot;
import net.dornerex.veiled.spatial.SpatialContextId;

/**
 * Immutable, connection-identity keyed snapshot used for voice routing.
 *
 * <p>Room routing, spatial contributions, mutes and per-context candidate distances
 * travel independently.
 */
public record SpatialVoiceSnapshot(
        UUID serverId,
        Map<Object, SpatialVoiceSnapshot.Endpoint> connections,
        Map<SpatialContextId, SpatialVoiceSnapshot.Contribution> contributions,
        Set<UUID> muted,
        RoomVoiceRoutingSnapshot room,
        Map<SpatialContextId, Integer> candidateDistances
) {
    public SpatialVoiceSnapshot(
            final UUID serverId,
            final Map<Object, Endpoint> connections,
            final Map<SpatialContextId, Contribution> contributions,
            final Set<UUID> muted,
            final RoomVoiceRoutingSnapshot room
    ) {
        // Distances are derived from the caller's maps before the canonical constructor copies
        // them.
        this(serverId, connections, contributions, muted, room, distances(connections, contributions));
    }

    public SpatialVoiceSnapshot(
            final UUID serverId,
            final Map<Object, Endpoint> connections,
            final Map<SpatialContextId, Contribution> contributions,
            final Set<UUID> muted
    ) {
        this(serverId, connections, contributions, muted, RoomVoiceRoutingSnapshot.publicLobby());
    }

    public enum Status { UNMANAGED, PENDING, ACTIVE, TRANSITIONING }

    public enum Role { PARTICIPANT, OBSERVER, ADMINISTRATOR }

    public enum Decision { ALLOW, DENY, PASS_THROUGH }

    public record Endpoint(
            UUID playerId,
            UUID connectionId,
            SpatialContextId contextId,
            long epoch,
            Status status,
            Role role
    ) {
        /**
         * Every status except UNMANAGED is managed, but only ACTIVE may transmit, so PENDING and
         * TRANSITIONING endpoints are managed yet silent.
         */
        public boolean managed() { return this.status != Status.UNMANAGED; }

        public boolean mayTransmit() { return this.status == Status.ACTIVE; }
    }

    public record Contribution(AcousticVoiceSnapshot acoustics, Map<UUID, Long> epochs) {
        public Contribution {
            epochs = Map.copyOf(epochs);
        }

        boolean current(final Endpoint endpoint) {
            // Compares boxed values, so a player absent from epochs gives null and never matches.
            return Long.valueOf(endpoint.epoch()).equals(this.epochs.get(endpoint.playerId()));
        }
    }

    public SpatialVoiceSnapshot {
        // IdentityHashMap keeps lookup by reference, so endpoint() finds a player only with the
        // exact connection object used as the key, not with an equal one.
        connections = Collections.unmodifiableMap(new IdentityHashMap<>(connections));
        contributions = Map.copyOf(contributions);
        muted = Set.copyOf(muted);
        candidateDistances = Map.copyOf(candidateDistances);
    }

    private static Map<SpatialContextId, Integer> distances(final Map<Object, Endpoint> connections, final Map<SpatialContextId, Contribution> contributions) {
        final HashMap<SpatialContextId, Integer> result = new HashMap<>();
        contributions.forEach((id, contribution) -> {
            // An observer here is an active, current endpoint in this context whose role isn't
            // PARTICIPANT, so ADMINISTRATOR counts too.
            final boolean observers = connections.values().stream().anyMatch(endpoint -> endpoint.status() == Status.ACTIVE && id.equals(endpoint.contextId()) && contribution.current(endpoint) && endpoint.role() != Role.PARTICIPANT);
            // Takes the largest outer cost over all mixes in the context; with no mixes it is 0.
            final int terminalDistance = contribution.acoustics().mixes().values().stream().flatMap(mixes -> mixes.values().stream()).mapToInt(AcousticVoiceMix::outerCost).max().orElse(0);
            // A positive acoustic maximum wins; otherwise the context falls back to the observer
            // profile's maximum cost when any observer is present, else to the participant's. For
            // example, mixes with outer costs 12 and 30 give 30 whatever the roles.
            result.put(id, terminalDistance > 0 ? terminalDistance : (observers ? AcousticListeningProfile.OBSERVER.maxCost() : AcousticListeningProfile.PARTICIPANT.maxCost()));
        });
        return result;
    }

    public int candidateDistance(final Endpoint source) {
        // Returns 0 for an endpoint that can't transmit, has no context, or whose contribution is
        // absent or stale; a context missing from candidateDistances also gives 0.
        if (!source.mayTransmit() || source.contextId() == null) {
            return 0;
        }
        final Contribution contribution = this.contributions.get(source.contextId());
        return contribution == null || !contribution.current(source) ? 0 : this.candidateDistances.getOrDefault(source.contextId(), 0);
    }

    public Endpoint endpoint(final Object player) {
        return this.connections.get(player);
    }

    public Decision proximity(final Object speaker, final Object listener) {
        final Endpoint from = this.endpoint(speaker);
        final Endpoint to = this.endpoint(listener);
        if (from == null || to == null) {
            return Decision.DENY;
        }
        if (this.muted.contains(from.playerId())) {
            return Decision.DENY;
        }
        // Two unmanaged endpoints bypass the spatial rules entirely; a single managed end brings
        // in all the checks below.
        if (!from.managed() && !to.managed()) {
            return Decision.PASS_THROUGH;
        }
        if (!from.mayTransmit() || to.status() != Status.ACTIVE || from.contextId() == null || !from.contextId().equals(to.contextId())) {
            return Decision.DENY;
        }
        final Contribution frame = this.contributions.get(from.contextId());
        // A pair with a mix from speaker to listener skips the role-based audience check; any
        // other pair needs VoiceAudiencePolicy to allow the two roles.
        final boolean terminalPair = frame != null && frame.acoustics().mixes().getOrDefault(from.playerId(), Map.of()).containsKey(to.playerId());
        if (!terminalPair && !VoiceAudiencePolicy.maySend(from.role(), to.role())) {
            return Decision.DENY;
        }
        // Both endpoints must be current in the contribution, and acoustics still pending for the
        // speaker under the listener's role profile deny the packet.
        if (frame == null || !frame.current(from) || !frame.current(to)
                || frame.acoustics().pending(from.playerId(), VoiceAudiencePolicy.listeningProfile(to.role()))) {
            return Decision.DENY;
        }
        return frame.acoustics().canHear(from.playerId(), to.playerId()) ? Decision.ALLOW : Decision.DENY;
    }
}
