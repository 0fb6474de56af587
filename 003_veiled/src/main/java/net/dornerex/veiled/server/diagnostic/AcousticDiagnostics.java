/*
 * Turns acoustic and voice-routing state into lists of human-readable lines for diagnostic output.
 * inspectEditor works on a map definition and its compiled topology at one block position: it
 * reports the night room, the cell type and the nearest portal, then appends the validator's issue
 * arguments. distance reads the live acoustic runtime of an active match to report the cost and
 * path between two players, and adds the nearest portal's live state, owners and the speaker's
 * right to use it. voiceRouting summarises the voice routing servers and their metric counters.
 * Each method returns an immutable list and keeps no state between calls.
 */
package net.dornerex.veiled.server.diagnostic;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.dornerex.veiled.infrastructure.acoustic.access.MatchPortalAccessService;
import net.dornerex.veiled.infrastructure.acoustic.access.PlayerRoomResolver;
import net.dornerex.veiled.infrastructure.acoustic.access.PortalRoomIndex;
import net.dornerex.veiled.infrastructure.acoustic.compilation.AcousticMapValidator;
import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticCellType;
import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology;
import net.dornerex.veiled.infrastructure.acoustic.geometry.PortalDescriptor;
import net.dornerex.veiled.infrastructure.acoustic.geometry.PortalKind;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticRuntime;
import net.dornerex.veiled.infrastructure.acoustic.runtime.PortalRuntimeState;
import net.dornerex.veiled.infrastructure.acoustic.search.AcousticPathTrace;
import net.dornerex.veiled.infrastructure.voice.SpatialVoiceSnapshot;
import net.dornerex.veiled.infrastructure.voice.VeiledVoiceRouting;
import net.dornerex.veiled.infrastructure.voice.VoiceRoutingDiagnostics;
import net.dornerex.veiled.infrastructure.voice.VoiceRoutingMetrics;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.server.connection.PlayerRestrictionHooks;
import net.dornerex.veiled.server.lifecycle.ActiveMatch;
import net.dornerex.veiled.server.runtime.VeiledOperationException;
import net.dornerex.veiled.spatial.geometry.AcousticRoomId;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

public final class AcousticDiagnostics {
    /**
     * The class only holds static helpers, so the private constructor blocks instances.
     */
    private AcousticDiagnostics() {
    }

    public static List<String> inspectEditor(MapDefinition definition, AcousticTopology topology, BlockPos position) {
        AcousticRoomId room = topology.nightRooms().roomAt(position);
        // Portals are ranked by squared distance, which keeps the same order as real distance
        // without a square root. For example, portals 3 and 4 blocks away compare as 9 against 16.
        // An empty portal list yields an empty Optional, which prints "none" and skips the portal
        // details.
        Optional<PortalDescriptor> portal = topology.portals().stream()
            .min(java.util.Comparator.comparingDouble(candidate -> candidate.position().distSqr(position)));
        // The list is a mutable ArrayList because portal details and validator issues are appended
        // after these first three lines.
        List<String> lines = new java.util.ArrayList<>(List.of(
            "Night room: " + (room == null ? "none" : room.value()),
            "Cell: " + topology.typeAt(position),
            "Nearest portal: " + portal.map(value -> value.kind() + " at " + value.position().toShortString())
                .orElse("none")
        ));
        portal.ifPresent(value -> {
            lines.add("Portal classification: " + value.classification());
            lines.add("Published reference face: " + value.referenceFace());
            // Only trapdoors report a blocked face: decorative trapdoors show "none", and all
            // others show their reference face.
            if (value.kind() == PortalKind.TRAPDOOR) {
                lines.add("Published blocked face: " + (value.decorative() ? "none" : value.referenceFace()));
            }
            lines.add("Published medium: " + value.medium());
            // A fresh PortalRoomIndex is built from the topology on each call to find the rooms
            // this portal joins.
            lines.add("Connected night rooms: " + new PortalRoomIndex(topology).rooms(value.position()));
        });
        // The full validator runs over the definition and topology. Only each issue's arguments
        // are appended, not its translation key.
        new AcousticMapValidator().validate(definition, topology).issues()
            .forEach(issue -> lines.addAll(issue.arguments()));
        // The accumulated lines are frozen into an unmodifiable copy.
        return List.copyOf(lines);
    }

    public static List<String> distance(
        ActiveMatch match,
        Function<UUID, String> playerName,
        java.util.function.BiPredicate<ServerPlayer, BlockPos> portalAuthorization,
        ServerPlayer speaker,
        ServerPlayer listener
    ) {
        // Without an active match there is no runtime to query, so the call fails with a
        // translated error rather than returning lines.
        if (match == null) {
            throw VeiledOperationException.translated("error.veiled.map.no_active_acoustic_runtime");
        }
        AcousticRuntime runtime = match.runtime().acoustics();
        // The cost is either a number or Integer.MAX_VALUE, which is printed as "blocked". Any
        // other value prints against a fixed denominator, so a cost of 12 shows as "12 / 30".
        int cost = runtime.cost(speaker.getUUID(), listener.getUUID());
        AcousticPathTrace trace = runtime.trace(speaker.getUUID(), listener.getUUID());
        // Each cell on the traced path is classified by the runtime topology, and border and
        // portal cells are counted per occurrence along the path.
        long roomBorders = trace.path().stream()
            .filter(position -> runtime.topology().typeAt(position) == AcousticCellType.ROOM_BORDER)
            .count();
        long portals = trace.path().stream()
            .filter(position -> runtime.topology().typeAt(position) == AcousticCellType.PORTAL)
            .count();
        // Either player may be outside every night room, so a null result prints as "none".
        AcousticRoomId speakerRoom = runtime.locateNightRoom(speaker);
        AcousticRoomId listenerRoom = runtime.locateNightRoom(listener);
        java.util.ArrayList<String> lines = new java.util.ArrayList<>(List.of(
            speaker.getName().getString() + " -> " + listener.getName().getString(),
            "Acoustic mode: " + runtime.mode(),
            "Speaker room: " + (speakerRoom == null ? "none" : speakerRoom.value()),
            "Listener room: " + (listenerRoom == null ? "none" : listenerRoom.value()),
            "cost: " + (cost == Integer.MAX_VALUE ? "blocked" : cost + " / 30"),
            "audible: " + (runtime.voiceSnapshot().canHear(speaker.getUUID(), listener.getUUID()) ? "yes" : "no"),
            "portal revision: " + runtime.portalRevision(),
            "path cells: " + trace.path().size(),
            "room borders on path: " + roomBorders,
            "portals on path: " + portals
        ));
        // Portal details are added only when the speaker stands in the same level object as the
        // match's runtime map. Otherwise the list ends with the path summary.
        if (speaker.level() == match.runtimeMap().level()) {
            runtime.topology().portals().stream()
                .min(java.util.Comparator.comparingDouble(portal -> portal.position().distSqr(speaker.blockPosition())))
                .ifPresent(portal -> {
                    lines.add("Nearest portal: " + portal.kind() + " at " + portal.position().toShortString());
                    lines.add("Portal classification: " + portal.classification());
                    lines.add("Published reference face: " + portal.referenceFace());
                    lines.add("Published medium: " + portal.medium());
                    PortalRuntimeState state = runtime.portalState(portal.position());
                    // The live state lists every Direction whose face it reports as blocked, so
                    // the result can be compared with the published reference face above.
                    lines.add("Current blocked faces: " + java.util.Arrays.stream(net.minecraft.core.Direction.values())
                        .filter(state.blockedFaces()::blocks).toList() + ", valid="
                        + state.valid() + ", medium=" + state.medium());
                    MatchPortalAccessService access = match.portalAccess();
                    // Returning here only leaves the lambda. With no portal access service, the
                    // room, owner and authorization lines are omitted, while the portal lines
                    // already added remain.
                    if (access == null) {
                        return;
                    }
                    Set<AcousticRoomId> rooms = access.rooms().rooms(portal.position());
                    lines.add("Connected night rooms: " + rooms);
                    // Only connected rooms that appear in the ownership map are listed, and each
                    // owner's UUID is resolved to a display name through playerName.
                    lines.add("Owners: " + rooms.stream()
                        .filter(access.ownership().owners()::containsKey)
                        .map(room -> room + " -> " + playerName.apply(access.ownership().owners().get(room)))
                        .toList());
                    lines.add("Player current room: " + new PlayerRoomResolver().occupiedRoom(speaker, runtime.topology()));
                    // Use is allowed outright when the block at the portal needs no authorization.
                    // Otherwise the predicate decides, and thanks to short-circuiting it is only
                    // called in that case.
                    boolean mayUse = !PlayerRestrictionHooks.requiresPortalAuthorization(speaker.level().getBlockState(portal.position()))
                        || portalAuthorization.test(speaker, portal.position());
                    lines.add("Manual interaction: " + (mayUse ? "ALLOWED" : "DENIED"));
                });
        }
        return List.copyOf(lines);
    }

    public static List<String> voiceRouting() {
        VoiceRoutingDiagnostics diagnostics = VoiceRoutingDiagnostics.capture(VeiledVoiceRouting.servers());
        VoiceRoutingMetrics metrics = VeiledVoiceRouting.metrics();
        // Only endpoints whose member role is PARTICIPANT are counted, while the pair count
        // includes every directed pair the diagnostics captured.
        long participants = diagnostics.endpoints().stream()
            .filter(endpoint -> endpoint.member().role() == SpatialVoiceSnapshot.Role.PARTICIPANT)
            .count();
        long listeningPairs = diagnostics.pairs().size();
        return List.of(
            "voice plugin registered: " + metrics.pluginRegistered(),
            "participants: " + participants,
            "audible directed pairs: " + listeningPairs,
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
