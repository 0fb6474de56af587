/*
 * Enforces and publishes per-match door rules for one server level: who may operate protected
 * portals, who may knock, and what each client is told. mayOperate combines the topology, room
 * ownership, the player's occupied room and the player's side of the door. knock plays a
 * cooldown-limited knock sound to the knocker and to nearby participants in the rooms the door
 * connects. synchronize keeps per-player records of what it sent, so repeated calls resend only
 * changes. release clears those records and tells previously notified clients that knocking is off
 * and that no door rules apply.
 */
package net.dornerex.veiled.infrastructure.acoustic.access;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.VeiledSounds;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology;
import net.dornerex.veiled.infrastructure.acoustic.geometry.PortalDescriptor;
import net.dornerex.veiled.infrastructure.acoustic.geometry.PortalKind;
import net.dornerex.veiled.network.payload.gameplay.spatial.KnockAvailabilityPayload;
import net.dornerex.veiled.network.payload.gameplay.spatial.PortalInteractionSnapshotPayload;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.observer.ObserverInteractionPolicy;
import net.dornerex.veiled.spatial.geometry.AcousticRoomId;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class MatchPortalAccessService {
    /**
     * Last portal snapshot sent to a player: the ServerPlayer object it went to, the revision-zero
     * signature used for change detection, and the revision number actually sent.
     */
    private record PortalDelivery(ServerPlayer player,
                                  PortalInteractionSnapshotPayload signature,
                                  long revision) {
    }

    /**
     * Hearing radius in blocks, compared squared against a listener's distance from the knock
     * origin.
     */
    private static final double KNOCK_RANGE = 16.0;
    /**
     * Example: a knock at tick 100 sets the next allowed tick to 104, so knocks at ticks 101 to
     * 103 play nothing.
     */
    private static final int KNOCK_COOLDOWN_TICKS = 4;
    private final Map<UUID, Long> nextKnockTick = new HashMap<>();
    private final AcousticTopology topology;
    private final GameSession session;
    private final ServerLevel level;
    /**
     * Keyed by UUID, it holds the exact ServerPlayer object that received the current knock
     * availability. A new object for the same UUID fails the identity check and is sent the
     * payload again.
     */
    private final Map<UUID, ServerPlayer> notified = new HashMap<>();
    private final Map<UUID, PortalDelivery> portalDeliveries = new HashMap<>();
    /**
     * Last broadcast knock availability; when it changes, notified is cleared so every participant
     * gets the new value.
     */
    private boolean targetsEnabled;
    private final RoomOwnership ownership;
    private final PortalRoomIndex rooms;
    private final PlayerRoomResolver resolver = new PlayerRoomResolver();
    private final DoorSpaceResolver doorSpaces;

    public MatchPortalAccessService(GameSession session, AcousticTopology topology, ServerLevel level) {
        this.topology = topology;
        this.session = session;
        this.level = level;
        this.ownership = RoomOwnership.from(session);
        this.rooms = new PortalRoomIndex(topology);
        this.doorSpaces = new DoorSpaceResolver(level, topology);
    }

    public boolean mayOperate(ServerPlayer player, BlockPos pos) {
        return mayOperate(player, pos, player.position());
    }

    /**
     * openingPosition lets the check run as if the player stood elsewhere; the bounding box is
     * shifted by the same offset.
     */
    public boolean mayOperate(ServerPlayer player, BlockPos pos, Vec3 openingPosition) {
        // Portals without a descriptor, decorative ones, and those touching no owned room are open
        // to everyone.
        if (!isProtectedBoundary(pos)) {
            return true;
        }
        // In RETURN_HOME, room and side checks are skipped; players for whom session.home is true
        // are refused.
        if (session.phase() == MatchPhase.RETURN_HOME) {
            return !session.home(player.getUUID());
        }
        AABB box = player.getBoundingBox().move(openingPosition.subtract(player.position()));
        PortalDescriptor portal = topology.portalAt(pos);
        AcousticRoomId occupied = resolver.occupiedRoom(player, openingPosition, box, topology, doorSpaces);
        if (portal != null && portal.kind() == PortalKind.DOOR) {
            DoorSide side = doorSpaces.classify(portal, box);
            // True if the player owns any room this portal connects.
            boolean owner = rooms.rooms(pos).stream().anyMatch(room -> ownership.owners().get(room) != null
                    && ownership.owners().get(room).equals(player.getUUID()));
            // A non-owner straddling the panel, or facing a live door that no longer matches its
            // descriptor (also OVERLAPPING), is refused. Owners go on to the general policy.
            if (side == DoorSide.OVERLAPPING && !owner) {
                return false;
            }
        }
        // The occupied room may be null here; how that is decided is left to PortalAccessPolicy.
        return PortalAccessPolicy.mayOperate(player.getUUID(), occupied,
                rooms.rooms(pos), ownership);
    }

    /**
     * A portal is protected when it is non-decorative and at least one connected room has an owner
     * entry.
     */
    public boolean isProtectedBoundary(BlockPos pos) {
        PortalDescriptor portal = topology.portalAt(pos);
        return portal != null
                && !portal.decorative()
                && rooms.rooms(pos).stream().anyMatch(ownership.owners()::containsKey);
    }

    /**
     * Every condition must hold. The two level comparisons tie the knock to this service's level,
     * and the mayBuild test excludes players who can build.
     */
    public boolean canKnock(ServerPlayer player, ServerLevel level, BlockPos pos) {
        return session.findPlayer(player.getUUID()) != null
                && !session.finished()
                && this.level == level
                && player.level() == level
                && !player.isSpectator()
                && !player.mayBuild()
                && player.isWithinBlockInteractionRange(pos, 0.0)
                && level.getBlockState(pos).getBlock() instanceof DoorBlock
                && knockingPermitted();
    }

    /**
     * Also called directly by synchronize, which has no canKnock check, so the finished test is
     * needed here too.
     */
    private boolean knockingPermitted() {
        if (session.finished()) {
            return false;
        }
        return switch (session.phase()) {
            case FREE_DAY, MEETING, RETURN_HOME, NIGHT_SELECTION,
                 NIGHT_RESOLUTION -> true;
            default -> false;
        };
    }

    public boolean knock(ServerPlayer player, BlockPos pos) {
        if (!canKnock(player, player.level(), pos)) {
            return false;
        }
        long tick = player.level().getGameTime();
        // With a Long.MIN_VALUE default, a player's first knock always passes the cooldown.
        if (tick < nextKnockTick.getOrDefault(player.getUUID(), Long.MIN_VALUE)) {
            // A knock during the cooldown still reports success but sends no sound.
            return true;
        }
        nextKnockTick.put(player.getUUID(), tick + KNOCK_COOLDOWN_TICKS);
        BlockPos base = doorBase(level, pos);
        Set<AcousticRoomId> connectedRooms = rooms.rooms(base);
        // The origin is the bottom centre of the upper half, which is one block above the bottom
        // centre of the lower half.
        Vec3 origin = Vec3.atBottomCenterOf(base).add(0.0, 1.0, 0.0);
        float pitch = 0.9F + player.getRandom().nextFloat() * 0.2F;
        ClientboundSoundPacket packet = new ClientboundSoundPacket(VeiledSounds.DOOR_KNOCK,
                SoundSource.BLOCKS, origin.x, origin.y, origin.z, 1.0F, pitch,
                player.getRandom().nextLong());
        // The knocker always hears their own knock, whatever room they are in.
        player.connection.send(packet);
        // Listeners must be other session participants who are not spectators and are within 16
        // blocks, that is, squared distance at most 256.
        for (ServerPlayer listener : player.level().players()) {
            if (listener.getUUID().equals(player.getUUID())
                    || session.findPlayer(listener.getUUID()) == null
                    || listener.isSpectator()
                    || listener.position().distanceToSqr(origin) > KNOCK_RANGE * KNOCK_RANGE) {
                continue;
            }
            // A door indexed to no room is heard by everyone in range; otherwise only listeners
            // whose occupied room the door connects hear it.
            if (connectedRooms.isEmpty()) {
                listener.connection.send(packet);
                continue;
            }
            // A listener whose room cannot be resolved gets nothing.
            AcousticRoomId room = resolver.occupiedRoom(listener, topology);
            if (room != null && connectedRooms.contains(room)) {
                listener.connection.send(packet);
            }
        }
        return true;
    }

    /**
     * Moves a hit on the upper half to the lower half, so rooms and sound origin are the same
     * whichever half was clicked.
     */
    private static BlockPos doorBase(ServerLevel level, BlockPos hitPos) {
        BlockState state = level.getBlockState(hitPos);
        if (!(state.getBlock() instanceof DoorBlock)) {
            throw new IllegalArgumentException("Knock target is not a door: " + hitPos);
        }
        return state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER ? hitPos.below() : hitPos;
    }

    /**
     * Sends knock availability first, then portal snapshots; with null states every door's
     * breached flag is false.
     */
    public void synchronize(MatchPortalStateController states, MatchPhase phase) {
        boolean enabled = knockingPermitted();
        if (enabled != targetsEnabled) {
            notified.clear();
        }
        targetsEnabled = enabled;
        Set<UUID> present = level.players().stream()
                .map(ServerPlayer::getUUID)
                .collect(Collectors.toSet());
        // Entries for players who left the level are dropped, so the records stay bounded and
        // returning players get fresh payloads.
        notified.keySet().retainAll(present);
        portalDeliveries.keySet().retainAll(present);
        for (ServerPlayer player : level.players()) {
            // Non-participants get no knock payload, but the next loop still sends them portal
            // snapshots.
            if (session.findPlayer(player.getUUID()) == null
                    || notified.get(player.getUUID()) == player) {
                continue;
            }
            ServerPlayNetworking.send(player,
                    new KnockAvailabilityPayload(level.dimension().identifier(), enabled));
            notified.put(player.getUUID(), player);
        }
        for (ServerPlayer player : level.players()) {
            // Built at revision zero so only content changes trigger a new delivery.
            PortalInteractionSnapshotPayload signature = portalSnapshot(player, states, phase, 0L);
            PortalDelivery previous = portalDeliveries.get(player.getUUID());
            // Nothing is resent when the same player object already has a snapshot with identical
            // content.
            if (previous != null
                    && previous.player() == player
                    && previous.signature().equals(signature)) {
                continue;
            }
            // The first delivery is revision 0, and each content change after it adds one (0, 1,
            // 2). The stored signature stays at revision zero while the sent payload carries the
            // real revision.
            long revision = previous == null ? 0L : previous.revision() + 1L;
            PortalInteractionSnapshotPayload snapshot = portalSnapshot(player, states, phase,
                    revision);
            ServerPlayNetworking.send(player, snapshot);
            portalDeliveries.put(player.getUUID(), new PortalDelivery(player, signature,
                    revision));
        }
    }

    public void synchronize() {
        synchronize(null, session.phase());
    }

    /**
     * Builds one rule for each non-decorative lower door half that connects at least one owned
     * room.
     */
    private PortalInteractionSnapshotPayload portalSnapshot(ServerPlayer player,
                                                           MatchPortalStateController states,
                                                           MatchPhase phase,
                                                           long revision) {
        ArrayList<PortalInteractionSnapshotPayload.DoorInteractionRule> doors = new ArrayList<>();
        boolean adminBypass = ObserverInteractionPolicy.administrator(
                player,
                ServerRuntime.get(level.getServer()));
        for (PortalDescriptor portal : topology.portals()) {
            if (portal.kind() != PortalKind.DOOR
                    || portal.decorative()
                    || portal.doorHalf() != DoubleBlockHalf.LOWER) {
                continue;
            }
            Set<AcousticRoomId> connected = rooms.rooms(portal.position());
            if (connected.stream().noneMatch(ownership.owners()::containsKey)) {
                continue;
            }
            // If resolve throws for a malformed door, the exception propagates out of synchronize.
            DoorRoomSides sides = DoorRoomSides.resolve(topology, portal.position());
            doors.add(new PortalInteractionSnapshotPayload.DoorInteractionRule(
                    portal.position(),
                    portal.referenceFace(),
                    portal.closedPanelFace(),
                    player.getUUID().equals(ownership.owners().get(sides.interior()))
                            || player.getUUID().equals(ownership.owners().get(sides.exterior())),
                    ownership.owners().containsKey(sides.interior()),
                    ownership.owners().containsKey(sides.exterior()),
                    states != null && states.isBreached(portal.position())));
        }
        // Doors are reported locked in both night phases, or when session.home is true for the
        // player.
        boolean locked = phase == MatchPhase.NIGHT_SELECTION
                || phase == MatchPhase.NIGHT_RESOLUTION
                || session.home(player.getUUID());
        return new PortalInteractionSnapshotPayload(session.matchId().value(),
                level.dimension().identifier(), revision, phase, locked, adminBypass, doors);
    }

    public void release() {
        // The records are copied before clearing because the sends below need the old entries
        // after the state has been reset.
        List<PortalDelivery> pendingPortalNotifications = List.copyOf(portalDeliveries.values());
        List<ServerPlayer> pendingKnockNotifications = List.copyOf(notified.values());
        portalDeliveries.clear();
        notified.clear();
        nextKnockTick.clear();
        targetsEnabled = false;
        for (PortalDelivery delivery : pendingPortalNotifications) {
            ServerPlayer player = delivery.player();
            // Players whose connection no longer accepts messages are skipped.
            if (!player.connection.isAcceptingMessages()) {
                continue;
            }
            try {
                // The cleanup snapshot continues from the last delivered revision and carries no
                // lock, no administrator bypass and no door rules.
                ServerPlayNetworking.send(player, new PortalInteractionSnapshotPayload(
                        session.matchId().value(), level.dimension().identifier(),
                        delivery.revision() + 1L, session.phase(), false, false, List.of()));
            } catch (RuntimeException failure) {
                // A failure is logged per player, so one failing connection does not stop
                // notifications to the rest.
                logReleaseNotificationFailure(player, "portal-policy", failure);
            }
        }
        for (ServerPlayer player : pendingKnockNotifications) {
            if (!player.connection.isAcceptingMessages()) {
                continue;
            }
            try {
                ServerPlayNetworking.send(player, new KnockAvailabilityPayload(
                        level.dimension().identifier(), false));
            } catch (RuntimeException failure) {
                logReleaseNotificationFailure(player, "knock-availability", failure);
            }
        }
    }

    private void logReleaseNotificationFailure(ServerPlayer player, String operation,
                                               RuntimeException failure) {
        Veiled.LOGGER.warn("Could not send {} cleanup for match {} to {}",
                operation, session.matchId(), player.getUUID(), failure);
    }

    public RoomOwnership ownership() {
        return ownership;
    }

    public PortalRoomIndex rooms() {
        return rooms;
    }
}
