/*
 * Builds the full voice mix for an audience. For each listening profile it adds a DAY-mode target
 * branch, plus a source branch in sourceMode while sourceMode is set and progress is below 1.0.
 * Each branch locates players and queues one distance-field request per eligible speaker. The
 * cache resolves all requests in a single plan call, then every ordered pair of distinct players
 * gets a mix from its source and target costs. Pairs with positive gain become audible.
 */
package net.dornerex.veiled.infrastructure.acoustic.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology;
import net.dornerex.veiled.infrastructure.acoustic.search.AcousticFieldKey;
import net.dornerex.veiled.infrastructure.acoustic.search.AcousticFieldRequest;
import net.dornerex.veiled.infrastructure.acoustic.search.AcousticTraversal;
import net.dornerex.veiled.infrastructure.acoustic.search.IndexedAcousticDistanceField;
import net.dornerex.veiled.infrastructure.acoustic.search.IndexedAcousticTraversal;
import net.dornerex.veiled.server.spatial.VoiceAudience;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

final class TerminalAcousticPlan {
    /**
     * May be null, in which case no source branch is built and every source cost is -1.
     */
    private final AcousticMode sourceMode;
    private final int clearCost;
    private final int outerCost;
    private final double farAlpha;

    /**
     * Located players and field keys for one mode and profile; its speaker and listener sets limit
     * which pairs it can price.
     */
    private record Branch(
            AcousticMode mode,
            AcousticListeningProfile profile,
            int budget,
            AcousticTopology topology,
            Map<UUID, AcousticLocation> locations,
            Set<UUID> speakers,
            Set<UUID> listeners,
            Map<UUID, AcousticFieldKey> keys
    ) {}

    TerminalAcousticPlan(
            AcousticMode sourceMode,
            int clearCost,
            int outerCost,
            double farAlpha
    ) {
        // Builds a throwaway mix so invalid parameters fail early.
        new AcousticVoiceMix(-1, 0, -1, clearCost, outerCost, farAlpha, 0.0);
        this.sourceMode = sourceMode;
        this.clearCost = clearCost;
        this.outerCost = outerCost;
        this.farAlpha = farAlpha;
    }

    AcousticVoiceSnapshot update(VoiceAudience audience, AcousticTopology authored,
                                                 AcousticTopology current, PortalStateTracker portals, Set<Long> chunks,
                                                 AcousticFieldCache cache, double progress) {
        var all = new ArrayList<ServerPlayer>(audience.participants());
        all.addAll(audience.observers());
        all.addAll(audience.administrators());
        Set<UUID> participants = ids(audience.participants());
        Set<UUID> observers = ids(audience.observers());
        // Administrators join the observer listeners and the ordinary speakers, so unless they are
        // also participants they listen with the observer profile.
        observers.addAll(ids(audience.administrators()));
        Set<UUID> administrators = ids(audience.administrators());
        Set<UUID> ordinarySpeakers = new HashSet<>(participants);
        ordinarySpeakers.addAll(administrators);
        Set<UUID> allIds = ids(all);
        var requests = new ArrayList<AcousticFieldRequest>();
        var source = new ArrayList<Branch>();
        var target = new ArrayList<Branch>();
        for (var profile : AcousticListeningProfile.values()) {
            var listeners = profile == AcousticListeningProfile.PARTICIPANT ? participants : observers;
            if (sourceMode != null && progress < 1.0) {
                // In the participant profile the source branch lets only participants and
                // administrators speak; the observer profile lets everyone speak. The source
                // budget is the profile's maxCost, while target branches use outerCost.
                source.add(branch(all, sourceMode, profile, profile.maxCost(), authored, current,
                        portals, chunks, profile == AcousticListeningProfile.PARTICIPANT
                                ? ordinarySpeakers
                                : allIds, listeners, cache, requests));
            }
            target.add(branch(all, AcousticMode.DAY, profile, outerCost, authored, current,
                    portals, chunks, allIds, listeners, cache, requests));
        }
        // Requests from all branches are resolved together against the current portal revision.
        var fields = cache.plan(requests, portals.revision());
        var audible = new HashMap<UUID, Set<UUID>>();
        var mixes = new HashMap<UUID, Map<UUID, AcousticVoiceMix>>();
        for (UUID speaker : allIds) for (UUID listener : allIds) {
            if (speaker.equals(listener)) continue;
            var profile = participants.contains(listener)
                    ? AcousticListeningProfile.PARTICIPANT
                    : AcousticListeningProfile.OBSERVER;
            // With no source branch, or no branch covering the pair, the cost is -1.
            int sourceCost = cost(source, fields, speaker, listener);
            int targetCost = cost(target, fields, speaker, listener);
            var mix = new AcousticVoiceMix(
                    sourceCost,
                    profile.maxCost(),
                    targetCost,
                    clearCost,
                    outerCost,
                    farAlpha,
                    progress);
            mixes.computeIfAbsent(speaker, ignored -> new HashMap<>()).put(listener, mix);
            // Every pair gets a mix, but only pairs with positive gain are listed as audible.
            if (mix.gain() > 0) audible.computeIfAbsent(speaker, ignored -> new HashSet<>()).add(listener);
        }
        // No pending profiles are reported; with fewer than two distinct players mixes stays empty
        // and the snapshot is not terminal.
        return new AcousticVoiceSnapshot(participants, audible, Set.of(), mixes);
    }

    private static HashSet<UUID> ids(List<ServerPlayer> players) {
        return players.stream().map(Entity::getUUID)
                .collect(Collectors.toCollection(HashSet::new));
    }

    private static Branch branch(List<ServerPlayer> all, AcousticMode mode,
                                 AcousticListeningProfile profile, int budget, AcousticTopology authored,
                                 AcousticTopology current, PortalStateTracker portals, Set<Long> chunks,
                                 Set<UUID> speakers, Set<UUID> listeners, AcousticFieldCache cache,
                                 List<AcousticFieldRequest> requests) {
        // Only the participant profile in NIGHT mode uses the authored topology; all other
        // combinations use the current one.
        var topology = profile == AcousticListeningProfile.PARTICIPANT && mode == AcousticMode.NIGHT ? authored : current;
        var traversal = new AcousticTraversal(topology, portals, chunks);
        var locator = new AcousticPlayerLocator(topology, traversal, profile);
        var indexed = new IndexedAcousticTraversal(topology, portals, chunks);
        var locations = new HashMap<UUID, AcousticLocation>();
        var keys = new HashMap<UUID, AcousticFieldKey>();
        for (var player : all) {
            var location = locator.locate(player, mode);
            if (location == null) continue;
            // In NIGHT mode with a same-room profile, a player is dropped when their block and
            // their located position lie in different night rooms or outside any room.
            if (profile.requiresSameNightRoom() && mode == AcousticMode.NIGHT) {
                var physical = topology.nightRooms().roomAt(player.blockPosition());
                if (physical == null || !physical.equals(topology.nightRooms().roomAt(location.pos()))) continue;
            }
            locations.put(player.getUUID(), location);
            // Non-speakers are still located so they can be priced as listeners, but they queue no
            // field request.
            if (!speakers.contains(player.getUUID())) continue;
            var ordinary = cache.key(topology.grid().index(location.pos()), location, mode, profile, portals.revision());
            // Takes the source index, generation and portal revision from the cache's ordinary key
            // but puts this branch's budget in place.
            var key = new AcousticFieldKey(ordinary.sourceIndex(), location.medium(), mode,
                    profile, ordinary.geometryGeneration(), ordinary.portalRevision(), budget);
            keys.put(player.getUUID(), key);
            requests.add(new AcousticFieldRequest(key, topology.grid(), indexed));
        }
        return new Branch(mode, profile, budget, topology, locations, speakers, listeners, keys);
    }

    private static int cost(List<Branch> branches,
                            Map<AcousticFieldKey, IndexedAcousticDistanceField> fields, UUID speaker, UUID listener) {
        // The first branch that covers both speaker and listener decides, even when it returns -1;
        // later branches are not tried.
        for (var branch : branches) {
            if (!branch.speakers().contains(speaker) || !branch.listeners().contains(listener)) continue;
            var from = branch.locations().get(speaker);
            var to = branch.locations().get(listener);
            var key = branch.keys().get(speaker);
            var field = key == null ? null : fields.get(key);
            // A missing location, a missing field, or different media, such as water against air,
            // makes the pair unreachable.
            if (from == null || to == null || field == null || from.medium() != to.medium()) return -1;
            if (branch.profile().requiresSameNightRoom() && branch.mode() == AcousticMode.NIGHT) {
                var room = branch.topology().nightRooms().roomAt(from.pos());
                if (room == null || !room.equals(branch.topology().nightRooms().roomAt(to.pos()))) return -1;
            }
            int cost = field.costAt(to.pos());
            // The cost must be strictly below the budget: with budget 10, cost 9 is kept but cost
            // 10 gives -1.
            return cost < branch.budget() ? cost : -1;
        }
        return -1;
    }
}
