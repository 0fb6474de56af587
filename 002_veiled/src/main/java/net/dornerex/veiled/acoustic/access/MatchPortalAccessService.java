/*
 * Gates opening and knocking on match doors and sends knock sounds. mayOperate lets any position
 * that is not a protected boundary through and passes protected ones to PortalAccessPolicy, using
 * the room the player stands in and the room owners. knock checks canKnock, applies a per-player
 * cooldown, then plays the knock to the knocker and to nearby session players in the rooms the
 * door joins. synchronize and release keep each session player's client told whether knocking is
 * currently available in this dimension.
 */
package net.dornerex.veiled.acoustic.access;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.VeiledSounds;
import net.dornerex.veiled.acoustic.AcousticRoomId;
import net.dornerex.veiled.acoustic.AcousticRuntime;
import net.dornerex.veiled.acoustic.AcousticTopology;
import net.dornerex.veiled.acoustic.PortalDescriptor;
import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.network.payload.KnockAvailabilityPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

public final class MatchPortalAccessService {
    private static final double KNOCK_RANGE = 16.0;
    private static final int KNOCK_COOLDOWN_TICKS = 4;

    private final AcousticTopology topology;
    private final GameSession session;
    private final ServerLevel level;
    /**
     * Each entry holds the exact ServerPlayer object that was last told the availability flag.
     * Entries are compared by identity, so a new player object for the same UUID is told again.
     */
    private final Map<UUID, ServerPlayer> notified = new HashMap<>();
    /**
     * Game tick before which further knocks by that player are accepted but make no sound.
     */
    private final Map<UUID, Long> nextKnockTick = new HashMap<>();
    private boolean targetsEnabled;

    private final RoomOwnership ownership;
    private final PortalRoomIndex rooms;
    private final PlayerRoomResolver resolver = new PlayerRoomResolver();

    public MatchPortalAccessService(GameSession session, AcousticTopology topology, ServerLevel level) {
        this.topology = topology;
        this.session = session;
        this.level = level;
        ownership = RoomOwnership.from(session);
        rooms = new PortalRoomIndex(topology);
    }

    public boolean mayOperate(ServerPlayer player, BlockPos pos) {
        return mayOperate(player, pos, player.position());
    }

    public boolean mayOperate(ServerPlayer player, BlockPos pos, Vec3 openingPosition) {
        if (!isProtectedBoundary(pos)) {
            return true;
        }
        // The occupied room is resolved from two points: the opening position and a point raised
        // by the player's night body offset.
        AcousticRoomId occupied = resolver.occupiedRoom(BlockPos.containing(openingPosition),
            BlockPos.containing(openingPosition.add(0.0, AcousticRuntime.nightBodyOffset(player), 0.0)),
            topology);
        return PortalAccessPolicy.mayOperate(player.getUUID(), occupied, rooms.rooms(pos), ownership);
    }

    public boolean isProtectedBoundary(BlockPos pos) {
        PortalDescriptor portal = topology.portalAt(pos);
        // A portal is protected only if it is published, not decorative, and at least one room it
        // joins has an owner.
        return portal != null && !portal.decorative()
            && rooms.rooms(pos).stream().anyMatch(ownership.owners()::containsKey);
    }

    public boolean canKnock(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // Every condition must hold: the player is in the session, the match is running in this
        // same level instance, the player is not a spectator and may not build, the position is in
        // interaction range, it holds a door, and the phase allows knocking.
        return session.findPlayer(player.getUUID()) != null
            && !session.finished() && this.level == level && player.level() == level && !player.isSpectator()
            && !player.mayBuild() && player.isWithinBlockInteractionRange(pos, 0.0)
            && level.getBlockState(pos).getBlock() instanceof DoorBlock && knockingPermitted();
    }

    private boolean knockingPermitted() {
        return !session.finished()
            && switch (session.phase()) {
                case FREE_DAY, MEETING, RETURN_HOME, NIGHT_SELECTION, NIGHT_RESOLUTION -> true;
                default -> false;
            };
    }

    public boolean knock(ServerPlayer player, BlockPos pos) {
        if (!canKnock(player, player.level(), pos)) {
            return false;
        }
        long tick = player.level().getGameTime();
        // An unseen player defaults to Long.MIN_VALUE, so their first knock always plays. During
        // the cooldown the method still returns true, so the caller treats the knock as handled.
        // For example, a knock at tick 100 sets 104: knocks at 101 to 103 are silent, and one at
        // 104 plays.
        if (tick < nextKnockTick.getOrDefault(player.getUUID(), Long.MIN_VALUE)) {
            return true;
        }
        nextKnockTick.put(player.getUUID(), tick + KNOCK_COOLDOWN_TICKS);
        // Both door halves resolve to the lower block, so the room lookup and the sound origin are
        // the same whichever half was clicked.
        BlockPos base = doorBase(level, pos);
        Set<AcousticRoomId> connectedRooms = rooms.rooms(base);
        // One block above the lower half's bottom centre, which is where the two halves meet.
        Vec3 origin = Vec3.atBottomCenterOf(base).add(0.0, 1.0, 0.0);
        // Pitch falls in the range 0.90 to 1.10.
        float pitch = 0.90f + player.getRandom().nextFloat() * 0.20f;
        ClientboundSoundPacket packet = new ClientboundSoundPacket(VeiledSounds.DOOR_KNOCK, SoundSource.BLOCKS,
            origin.x, origin.y, origin.z, 1.0f, pitch, player.getRandom().nextLong());
        // The knocker always hears their own knock, whatever rooms the door joins.
        player.connection.send((Packet<?>) packet);
        for (ServerPlayer listener : player.level().players()) {
            if (listener.getUUID().equals(player.getUUID())) {
                continue;
            }
            if (session.findPlayer(listener.getUUID()) == null || listener.isSpectator()
                    || listener.position().distanceToSqr(origin) > KNOCK_RANGE * KNOCK_RANGE) {
                continue;
            }
            // A door that joins no indexed rooms is heard by everyone within 16 blocks who passed
            // the checks above.
            if (connectedRooms.isEmpty()) {
                listener.connection.send((Packet<?>) packet);
                continue;
            }
            // Otherwise the listener must stand in one of the joined rooms. A listener whose room
            // cannot be resolved hears nothing.
            AcousticRoomId room = resolver.occupiedRoom(listener, topology);
            if (room != null && connectedRooms.contains(room)) {
                listener.connection.send((Packet<?>) packet);
            }
        }
        return true;
    }

    private static BlockPos doorBase(ServerLevel level, BlockPos hitPos) {
        BlockState state = level.getBlockState(hitPos);
        if (!(state.getBlock() instanceof DoorBlock)) {
            throw new IllegalArgumentException("Knock target is not a door: " + hitPos);
        }
        return state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER ? hitPos.below() : hitPos;
    }

    /**
     * When availability flips, every player is told again. Players who left the level are dropped
     * from notified, so they are told again when they return.
     */
    public void synchronize() {
        boolean enabled = knockingPermitted();
        if (enabled != targetsEnabled) {
            notified.clear();
        }
        targetsEnabled = enabled;
        Set<UUID> present = level.players().stream()
            .map(Entity::getUUID)
            .collect(Collectors.toSet());
        notified.keySet().retainAll(present);
        for (ServerPlayer player : level.players()) {
            if (session.findPlayer(player.getUUID()) == null
                    || notified.get(player.getUUID()) == player) {
                continue;
            }
            ServerPlayNetworking.send(player,
                new KnockAvailabilityPayload(level.dimension().identifier(), enabled));
            notified.put(player.getUUID(), player);
        }
    }

    /**
     * Only players that were actually notified receive the final false. Cooldowns and the flag are
     * then reset.
     */
    public void release() {
        for (ServerPlayer player : notified.values()) {
            ServerPlayNetworking.send(player, new KnockAvailabilityPayload(level.dimension().identifier(), false));
        }
        notified.clear();
        nextKnockTick.clear();
        targetsEnabled = false;
    }

    public RoomOwnership ownership() {
        return ownership;
    }

    public PortalRoomIndex rooms() {
        return rooms;
    }
}
