/*
 * Builds human-readable report lines for acoustic and voice diagnostics: one report for a block
 * position in the map editor, one for a speaker and listener in the running match, and one for the
 * voice routing counters. Each method returns an immutable list of strings. The first two pick the
 * nearest portal by squared block distance and describe its published data. The match report also
 * adds live portal state, room ownership and whether the speaker may operate that portal.
 */
package net.dornerex.veiled.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.dornerex.veiled.acoustic.AcousticCellType;
import net.dornerex.veiled.acoustic.AcousticMapValidator;
import net.dornerex.veiled.acoustic.AcousticRoomId;
import net.dornerex.veiled.acoustic.AcousticRuntime;
import net.dornerex.veiled.acoustic.AcousticTopology;
import net.dornerex.veiled.acoustic.PortalDescriptor;
import net.dornerex.veiled.acoustic.PortalKind;
import net.dornerex.veiled.acoustic.access.MatchPortalAccessService;
import net.dornerex.veiled.acoustic.access.PlayerRoomResolver;
import net.dornerex.veiled.acoustic.access.PortalRoomIndex;
import net.dornerex.veiled.map.MapDefinition;
import net.dornerex.veiled.voice.MatchVoiceRoutingSnapshot;
import net.dornerex.veiled.voice.VeiledVoiceRouting;
import net.dornerex.veiled.voice.VoiceRoutingMetrics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;

final class AcousticDiagnostics {
    private AcousticDiagnostics() {}

    /**
     * Reports the night room and cell type at pos, then the nearest portal and its published data,
     * followed by the arguments of every validation issue for the map and topology.
     */
    static List<String> inspectEditor(
            MapDefinition map,
            AcousticTopology topology,
            BlockPos pos
    ) {
        // A null room means pos lies in no night room, and it is shown as none.
        AcousticRoomId room = topology.nightRooms().roomAt(pos);
        // Squared distance orders portals the same way true distance does; with no portals the
        // Optional is empty and the line reads none.
        Optional<PortalDescriptor> nearest = topology.portals()
                .stream()
                .min(Comparator.comparingDouble(portal -> portal.position().distSqr(pos)));
        // Kept as a mutable ArrayList because the portal details and validation arguments are
        // appended afterwards.
        List<String> lines = new ArrayList<>(List.of(
                "Night room: " + (room == null ? "none" : room.value()),
                "Cell: " + topology.typeAt(pos),
                "Nearest portal: " + nearest
                        .map(portal -> portal.kind() + " at "
                                + portal.position().toShortString())
                        .orElse("none")
        ));
        nearest.ifPresent(portal -> {
            lines.add("Portal classification: " + portal.classification());
            lines.add("Published reference face: " + portal.referenceFace());
            // Only trapdoors get this line: a decorative one shows none, and any other shows its
            // reference face as the blocked face.
            if (portal.kind() == PortalKind.TRAPDOOR) {
                lines.add("Published blocked face: "
                        + (portal.decorative() ? "none" : portal.referenceFace()));
            }
            lines.add("Published medium: " + portal.medium());
            lines.add("Connected night rooms: "
                    + new PortalRoomIndex(topology).rooms(portal.position()));
        });
        // Only each issue's arguments are appended, not any issue code.
        new AcousticMapValidator()
                .validate(map, topology)
                .issues()
                .forEach(issue -> lines.addAll(issue.arguments()));
        // Immutable copy, so callers cannot alter the report.
        return List.copyOf(lines);
    }

    /**
     * Reports the speaker-to-listener acoustic cost, audibility and path makeup in the active
     * match. It adds the nearest portal to the speaker only when the speaker is in the match
     * level, and throws a translated operation exception when no match is active.
     */
    static List<String> distance(
            GameManager manager,
            ServerPlayer speaker,
            ServerPlayer listener
    ) {
        MatchStartupCoordinator.ActiveMatch active = manager.startup.activeMatch;
        if (active == null) {
            throw VeiledOperationException.translated(
                    "error.veiled.map.no_active_acoustic_runtime"
            );
        }
        AcousticRuntime runtime = active.runtime().acoustics();
        // Integer.MAX_VALUE is printed as blocked; any other cost is printed next to the fixed 30
        // shown in the line.
        int cost = runtime.cost(speaker.getUUID(), listener.getUUID());
        var trace = runtime.trace(speaker.getUUID(), listener.getUUID());
        // Counts path cells of each type; for example, a path crossing two room-border cells and
        // one portal cell yields 2 and 1.
        long borders = trace.path()
                .stream()
                .filter(pos -> runtime.topology().typeAt(pos) == AcousticCellType.ROOM_BORDER)
                .count();
        long portals = trace.path()
                .stream()
                .filter(pos -> runtime.topology().typeAt(pos) == AcousticCellType.PORTAL)
                .count();
        var speakerRoom = runtime.locateNightRoom(speaker);
        var listenerRoom = runtime.locateNightRoom(listener);
        var lines = new ArrayList<>(List.of(
                speaker.getName().getString() + " -> " + listener.getName().getString(),
                "Acoustic mode: " + runtime.mode(),
                "Speaker room: " + (speakerRoom == null ? "none" : speakerRoom.value()),
                "Listener room: " + (listenerRoom == null ? "none" : listenerRoom.value()),
                "cost: " + (cost == Integer.MAX_VALUE ? "blocked" : cost + " / 30"),
                "audible: " + (runtime.voiceSnapshot().canHear(speaker.getUUID(), listener.getUUID()) ? "yes" : "no"),
                "portal revision: " + runtime.portalRevision(),
                "path cells: " + trace.path().size(),
                "room borders on path: " + borders,
                "portals on path: " + portals
        ));
        // The levels are compared by reference, and the portal section is only built when the
        // speaker stands in the match's runtime level.
        if (speaker.level() == active.runtimeMap().level()) {
            runtime.topology().portals()
                    .stream()
                    .min(Comparator.comparingDouble(
                            portal -> portal.position().distSqr(speaker.blockPosition())
                    ))
                    .ifPresent(portal -> {
                        lines.add("Nearest portal: " + portal.kind() + " at "
                                + portal.position().toShortString());
                        lines.add("Portal classification: " + portal.classification());
                        lines.add("Published reference face: " + portal.referenceFace());
                        lines.add("Published medium: " + portal.medium());
                        var currentState = runtime.portalState(portal.position());
                        // Lists every Direction whose face the live state reports as blocked,
                        // followed by the state's validity and medium.
                        lines.add("Current blocked faces: " + Arrays.stream(Direction.values())
                                .filter(currentState.blockedFaces()::blocks)
                                .toList()
                                + ", valid=" + currentState.valid()
                                + ", medium=" + currentState.medium());
                        MatchPortalAccessService access = active.portalAccess();
                        // This return leaves only the lambda, so the report keeps the lines
                        // already added but gets no room, owner, occupancy or permission lines.
                        if (access == null) {
                            return;
                        }
                        var rooms = access.rooms().rooms(portal.position());
                        lines.add("Connected night rooms: " + rooms);
                        // Only rooms that have an owner entry are listed, each with the owner's
                        // known name.
                        lines.add("Owners: " + rooms.stream()
                                .filter(access.ownership().owners()::containsKey)
                                .map(room -> room + " -> "
                                        + manager.knownPlayerName(
                                        access.ownership().owners().get(room)
                                ))
                                .toList());
                        lines.add("Player current room: "
                                + new PlayerRoomResolver().occupiedRoom(
                                speaker,
                                runtime.topology()
                        ));
                        // Allowed when the block at the portal needs no authorization at all, or
                        // when the manager permits this speaker to use that portal.
                        boolean allowed = !PlayerRestrictionHooks.requiresPortalAuthorization(
                                speaker.level().getBlockState(portal.position())
                        ) || manager.mayUseMatchPortal(
                                speaker,
                                speaker.level(),
                                portal.position()
                        );
                        lines.add("Manual interaction: "
                                + (allowed ? "ALLOWED" : "DENIED"));
                    });
        }
        return List.copyOf(lines);
    }

    /**
     * Reads the global routing snapshot and counters at call time; it needs no active match.
     */
    static List<String> voiceRouting() {
        MatchVoiceRoutingSnapshot snapshot = VeiledVoiceRouting.snapshot();
        VoiceRoutingMetrics metrics = VeiledVoiceRouting.metrics();
        // Sums the sizes of all audible sets, so {A: {B, C}, B: {A}} gives 3 directed pairs.
        long audiblePairs = snapshot.audible().values().stream().mapToLong(Set::size).sum();
        return List.of(
                "voice plugin registered: " + metrics.pluginRegistered(),
                "participants: " + snapshot.participants().size(),
                "audible directed pairs: " + audiblePairs,
                "entity proximity events: " + metrics.entityProximityEvents(),
                "locational proximity events: " + metrics.locationalProximityEvents(),
                "static proximity events: " + metrics.staticProximityEvents(),
                "proximity allowed: " + metrics.proximityAllowed(),
                "proximity cancelled: " + metrics.proximityCancelled(),
                "bypass cancelled: " + metrics.bypassCancelled(),
                "unknown match source cancelled: " + metrics.unknownMatchSourceCancelled(),
                "last unknown match source: " + metrics.lastUnknownMatchSource()
        );
    }
}
