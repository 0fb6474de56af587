/*
 * Keeps the house entrances (doors, trapdoors, fence gates) of one level in step with the match
 * phase. The constructor checks each non-decorative published portal that touches a house room,
 * records its state, and registers itself in a per-level static map that the static hooks read.
 * synchronize must be called on every phase change: entering a night phase writes closed,
 * unpowered states, and leaving it drops them. Player use goes through operate, while
 * authorizedChanges names the exact states permitsChange should accept during controlled writes;
 * release unregisters and clears.
 */
package net.dornerex.veiled.infrastructure.acoustic.access;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology;
import net.dornerex.veiled.infrastructure.acoustic.geometry.PortalDescriptor;
import net.dornerex.veiled.infrastructure.acoustic.geometry.PortalKind;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticClassifier;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticMedium;
import net.dornerex.veiled.infrastructure.acoustic.runtime.DoorGeometry;
import net.dornerex.veiled.infrastructure.acoustic.runtime.TrapdoorGeometry;
import net.dornerex.veiled.server.observer.ObserverMaintenancePolicy;
import net.dornerex.veiled.spatial.geometry.AcousticRoomId;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class MatchPortalStateController {
    /**
     * Keyed by level identity, so there is one controller per ServerLevel instance; static hooks
     * treat a level with no entry as unrestricted.
     */
    private static final Map<ServerLevel, MatchPortalStateController> ACTIVE =
            new IdentityHashMap<>();
    private final ServerLevel level;
    /**
     * Keyed by each published portal cell; for a door either half may be the registered cell,
     * which is why doorDescriptor also checks the cell above the lower half.
     */
    private final Map<BlockPos, PortalDescriptor> entrances = new HashMap<>();
    /**
     * Target states written by reconcilePhysicalStates; non-empty only while locked.
     */
    private final Map<BlockPos, BlockState> boundaryStates = new HashMap<>();
    /**
     * States read at construction, used to restore administratively edited entrances when night
     * locks.
     */
    private final Map<BlockPos, BlockState> initialStates = new HashMap<>();
    /**
     * Filled by administrativeChange and emptied only by release.
     */
    private final Set<BlockPos> administrativelyChanged = new HashSet<>();
    /**
     * Lower-half positions of doors opened to everyone during FREE_DAY; cleared when the phase
     * leaves FREE_DAY.
     */
    private final Set<BlockPos> publiclyBreached = new HashSet<>();
    /**
     * Empty except while this controller is writing blocks; each write saves and restores the
     * previous map, so nested writes keep the outer whitelist.
     */
    private Map<BlockPos, BlockState> authorizedChanges = Map.of();
    /**
     * Set only for the duration of openOnceWithBypass, letting mayOperate pass that player at that
     * door.
     */
    private ServerPlayer temporarySpawnOpeningPlayer;
    private BlockPos temporarySpawnOpeningDoor;
    /**
     * Null until the first synchronize, so mayOperate and operate refuse or pass until then.
     */
    private MatchPhase phase;
    private boolean locked;

    public MatchPortalStateController(
            ServerLevel level,
            AcousticTopology topology,
            RoomOwnership ownership) {
        // Treats every owned room as a published house room.
        this(level, topology, ownership, ownership.owners().keySet());
    }

    public MatchPortalStateController(
            ServerLevel level,
            AcousticTopology topology,
            RoomOwnership ownership,
            Set<AcousticRoomId> publishedHouseRooms) {
        this.level = level;
        PortalRoomIndex rooms = new PortalRoomIndex(topology);
        for (PortalDescriptor portal : topology.portals()) {
            // Decorative portals are never protected.
            if (portal.decorative()) continue;

            Set<AcousticRoomId> connected = rooms.rooms(portal.position());
            // Portals that touch no published house room are left alone.
            if (connected.stream().noneMatch(publishedHouseRooms::contains)) {
                continue;
            }

            final AcousticRoomId interior;
            final AcousticRoomId exterior;
            if (portal.kind() == PortalKind.DOOR) {
                // Door sides are always resolved from the lower half, so an upper-half descriptor
                // uses the cell below.
                DoorRoomSides sides = DoorRoomSides.resolve(
                        topology,
                        portal.doorHalf() == DoubleBlockHalf.UPPER
                                ? portal.position().below()
                                : portal.position());
                interior = sides.interior();
                exterior = sides.exterior();
            } else {
                // For trapdoors and fence gates the interior is the room at the portal cell and
                // the exterior is the room across referenceFace.
                interior = topology.nightRooms().roomAt(portal.position());
                exterior = topology.nightRooms().roomAt(
                        portal.position().relative(portal.referenceFace()));
            }
            // An entrance must join exactly two distinct rooms with both sides resolved; doors and
            // gates also need a published house interior, while trapdoors skip that check.
            if (connected.size() != 2
                    || interior == null
                    || exterior == null
                    || interior.equals(exterior)
                    || portal.kind() != PortalKind.TRAPDOOR
                            && !publishedHouseRooms.contains(interior)) {
                Veiled.LOGGER.warn(
                        "Cannot protect entrance: position={}, kind={}, half={}, face={}, "
                                + "connectedRooms={}, owners={}",
                        portal.position().toShortString(),
                        portal.kind(),
                        portal.doorHalf(),
                        portal.referenceFace(),
                        connected,
                        ownership.owners());
                // Throwing here leaves ACTIVE untouched, because registration happens only after
                // the loop.
                throw new IllegalStateException(
                        "Invalid published owned entrance at " + portal.position());
            }

            BlockState state = level.getBlockState(portal.position());
            // The block currently in the world must still be of the published kind.
            if (AcousticClassifier.portalKind(state) != portal.kind()) {
                throw new IllegalStateException(
                        "Published entrance is missing at " + portal.position());
            }
            entrances.put(portal.position(), portal);
            initialStates.put(portal.position(), state);
        }
        // A second controller for the same level fails; the first must be released before a new
        // one registers.
        if (ACTIVE.putIfAbsent(level, this) != null) {
            throw new IllegalStateException("World already owns portal locks");
        }
        Veiled.LOGGER.info(
                "Registered {} protected portal cells in {} from {} published portals",
                entrances.size(),
                level.dimension().identifier(),
                topology.portals().size());
    }

    public void synchronize(MatchPhase phase) {
        // Breaches survive only inside FREE_DAY, e.g. FREE_DAY to RETURN_HOME clears them, while
        // FREE_DAY to FREE_DAY keeps them.
        if (this.phase == MatchPhase.FREE_DAY && phase != MatchPhase.FREE_DAY) {
            publiclyBreached.clear();
        }
        boolean lock = phase == MatchPhase.NIGHT_SELECTION
                || phase == MatchPhase.NIGHT_RESOLUTION;
        // Locking and releasing act only on transitions, so NIGHT_SELECTION to NIGHT_RESOLUTION
        // keeps the snapshot taken on entry rather than rebuilding it.
        boolean lockNow = lock && !locked;
        boolean release = !lock && locked;
        if (lockNow) {
            // Built into a separate map so a throw below leaves boundaryStates and locked
            // unchanged.
            Map<BlockPos, BlockState> next = new HashMap<>();
            for (PortalDescriptor portal : entrances.values()) {
                BlockState state = level.getBlockState(portal.position());
                // Only an administratively edited entrance whose kind, door axis, panel face or
                // half no longer matches the descriptor is reset to its initial state; otherwise
                // the current state, e.g. an open door, is kept and closed below.
                if (administrativelyChanged.contains(portal.position())
                        && (AcousticClassifier.portalKind(state) != portal.kind()
                                || state.getBlock() instanceof DoorBlock
                                        && (!DoorGeometry.closesBoundaryAxis(
                                                        state,
                                                        portal.referenceFace())
                                                || DoorGeometry.closedPanelFace(state)
                                                        != portal.closedPanelFace()
                                                || state.getValue(DoorBlock.HALF)
                                                        != portal.doorHalf()))) {
                    state = initialStates.get(portal.position());
                    Veiled.LOGGER.info(
                            "Restoring administratively edited entrance at {} for night",
                            portal.position());
                }
                // A restored state always has the right kind, so this throws only for an unedited
                // entrance whose block was replaced.
                if (AcousticClassifier.portalKind(state) != portal.kind()) {
                    throw new IllegalStateException(
                            "Published entrance is missing at " + portal.position());
                }
                // Each kind is closed its own way; trapdoors also take WATERLOGGED from the
                // published medium, and every result is forced unpowered.
                state = switch (portal.kind()) {
                    case DOOR -> closedDoorState(state, portal);
                    case TRAPDOOR -> TrapdoorGeometry.boundaryState(
                            state,
                            portal.referenceFace()).setValue(
                            BlockStateProperties.WATERLOGGED,
                            portal.medium() == AcousticMedium.WATER);
                    case FENCE_GATE -> state.setValue(BlockStateProperties.OPEN, false);
                };
                next.put(
                        portal.position(),
                        state.setValue(BlockStateProperties.POWERED, false));
            }
            boundaryStates.clear();
            boundaryStates.putAll(next);
            // locked must be set before reconciling, because reconcilePhysicalStates does nothing
            // while unlocked.
            locked = true;
            reconcilePhysicalStates();
        } else {
            locked = lock;
            if (release) {
                boundaryStates.clear();
            }
        }
        this.phase = phase;
    }

    /**
     * Closes the door and refuses to lock it if the closed state would not lie on the published
     * boundary axis and panel face.
     */
    private static BlockState closedDoorState(
            BlockState state,
            PortalDescriptor portal) {
        BlockState closed = state.setValue(DoorBlock.OPEN, false);
        if (!DoorGeometry.closesBoundaryAxis(closed, portal.referenceFace())) {
            throw new IllegalStateException(
                    "Runtime door collision axis does not match published boundary at "
                            + portal.position());
        }
        if (DoorGeometry.closedPanelFace(closed) != portal.closedPanelFace()) {
            throw new IllegalStateException(
                    "Runtime door panel face does not match published boundary at "
                            + portal.position());
        }
        return closed;
    }

    public boolean isNightLocked(BlockPos pos) {
        return locked && entrances.containsKey(pos);
    }

    public boolean isBreached(BlockPos position) {
        // Checked first because normalizeDoor throws for anything that is not a door.
        if (!(level.getBlockState(position).getBlock() instanceof DoorBlock)) return false;
        BlockPos base = normalizeDoor(position);
        return publiclyBreached.contains(base);
    }

    /**
     * Works only during an unlocked FREE_DAY on a published door; returns false if the door was
     * already breached, and throws IllegalArgumentException if the position is not a door.
     */
    public boolean breach(BlockPos position) {
        if (phase != MatchPhase.FREE_DAY || locked) return false;
        BlockPos base = normalizeDoor(position);
        if (doorDescriptor(base) == null) return false;
        return publiclyBreached.add(base);
    }

    public boolean mayOperate(
            ServerPlayer player,
            BlockPos position,
            MatchPortalAccessService access) {
        // Uses the player's current position as the opening position.
        return mayOperate(player, position, player.position(), access);
    }

    public boolean mayOperate(
            ServerPlayer player,
            BlockPos position,
            Vec3 openingPosition,
            MatchPortalAccessService access) {
        // Night or any phase other than FREE_DAY and RETURN_HOME denies; RETURN_HOME ignores
        // breaches and the bypass and asks access only; FREE_DAY checks breach, then bypass, then
        // access.
        if (locked || phase != MatchPhase.FREE_DAY && phase != MatchPhase.RETURN_HOME) {
            return false;
        }
        if (phase == MatchPhase.RETURN_HOME) {
            return access.mayOperate(player, position, openingPosition);
        }
        if (isBreached(position)) return true;
        if (player == temporarySpawnOpeningPlayer
                && level.getBlockState(position).getBlock() instanceof DoorBlock
                && normalizeDoor(position).equals(temporarySpawnOpeningDoor)) {
            return true;
        }
        return access.mayOperate(player, position, openingPosition);
    }

    /**
     * The position must be a door, since normalizeDoor throws otherwise; works only for a closed
     * published door during an unlocked FREE_DAY.
     */
    public boolean openOnceWithBypass(
            ServerPlayer player,
            BlockPos position,
            MatchPortalAccessService access) {
        if (locked
                || phase != MatchPhase.FREE_DAY
                || doorDescriptor(normalizeDoor(position)) == null
                || level.getBlockState(position).getValue(DoorBlock.OPEN)) {
            return false;
        }
        BlockPos base = normalizeDoor(position);
        // Aims the synthetic hit at the centre of whichever half is registered, because operate
        // passes on unregistered cells.
        BlockPos portalPosition = entrances.containsKey(base) ? base : base.above();
        // The previous bypass values are saved so the finally block restores them even if operate
        // throws.
        ServerPlayer previousPlayer = temporarySpawnOpeningPlayer;
        BlockPos previousDoor = temporarySpawnOpeningDoor;
        temporarySpawnOpeningPlayer = player;
        temporarySpawnOpeningDoor = base;
        try {
            operate(
                    player,
                    new BlockHitResult(
                            new Vec3(
                                    portalPosition.getX() + 0.5,
                                    portalPosition.getY() + 0.5,
                                    portalPosition.getZ() + 0.5),
                            Direction.UP,
                            portalPosition,
                            false),
                    access);
            // Reports whether the door actually ended up open, not the InteractionResult.
            return level.getBlockState(base).getValue(DoorBlock.OPEN);
        } finally {
            temporarySpawnOpeningPlayer = previousPlayer;
            temporarySpawnOpeningDoor = previousDoor;
        }
    }

    /**
     * Tries the given lower-half cell, then the cell above; returns null for a missing entry or a
     * non-door kind.
     */
    private PortalDescriptor doorDescriptor(BlockPos base) {
        PortalDescriptor portal = entrances.get(base);
        if (portal == null) {
            portal = entrances.get(base.above());
        }
        return portal == null || portal.kind() != PortalKind.DOOR ? null : portal;
    }

    /**
     * Maps either half of a door to its lower half, throwing for non-doors.
     */
    private BlockPos normalizeDoor(BlockPos position) {
        BlockState state = level.getBlockState(position);
        if (!(state.getBlock() instanceof DoorBlock)) {
            throw new IllegalArgumentException("Not a door");
        }
        return state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER
                ? position.below()
                : position;
    }

    public static boolean isNightLocked(ServerLevel level, BlockPos pos) {
        MatchPortalStateController controller = ACTIVE.get(level);
        // False for any level without a registered controller.
        return controller != null && controller.isNightLocked(pos);
    }

    public static void administrativeChange(ServerLevel level, BlockPos pos) {
        MatchPortalStateController controller = ACTIVE.get(level);
        if (controller != null && controller.entrances.containsKey(pos)) {
            // Only registered entrance cells are recorded; immutable() keeps a stored key from
            // changing if the caller passes a mutable position.
            controller.administrativelyChanged.add(pos.immutable());
        }
    }

    public InteractionResult operate(
            ServerPlayer player,
            BlockHitResult hit,
            MatchPortalAccessService access) {
        BlockPos pos = hit.getBlockPos();
        // PASS leaves unregistered cells and other phases, including night, to other handlers.
        if (!entrances.containsKey(pos)
                || phase != MatchPhase.FREE_DAY && phase != MatchPhase.RETURN_HOME) {
            return InteractionResult.PASS;
        }
        // FAIL blocks use from another level, by spectators, from out of reach, or when mayOperate
        // denies.
        if (player.level() != level
                || player.isSpectator()
                || !player.isWithinBlockInteractionRange(pos, 0.0)
                || !mayOperate(player, pos, access)) {
            return InteractionResult.FAIL;
        }
        BlockState state = level.getBlockState(pos);
        // A door that has been turned off its published axis or panel face cannot be operated.
        if (state.getBlock() instanceof DoorBlock) {
            PortalDescriptor descriptor = entrances.get(pos);
            if (descriptor == null
                    || !DoorGeometry.closesBoundaryAxis(
                            state,
                            descriptor.referenceFace())
                    || DoorGeometry.closedPanelFace(state)
                            != descriptor.closedPanelFace()) {
                return InteractionResult.FAIL;
            }
        }
        // The expected state must equal what the block's use handler writes, since permitsChange
        // compares exactly; a gate opened while facing opposite to the player is expected to face
        // the player's direction.
        BlockState target = state.cycle(BlockStateProperties.OPEN);
        if (state.getBlock() instanceof FenceGateBlock
                && target.getValue(BlockStateProperties.OPEN)
                && state.getValue(FenceGateBlock.FACING) == player.getDirection().getOpposite()) {
            target = target.setValue(FenceGateBlock.FACING, player.getDirection());
        }
        Map<BlockPos, BlockState> expected = new HashMap<>();
        expected.put(pos, target);
        // Both halves of a door are whitelisted, the other half being the same target with HALF
        // flipped.
        if (state.getBlock() instanceof DoorBlock) {
            BlockPos other = state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER
                    ? pos.above()
                    : pos.below();
            expected.put(
                    other,
                    target.setValue(
                            DoorBlock.HALF,
                            state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER
                                    ? DoubleBlockHalf.UPPER
                                    : DoubleBlockHalf.LOWER));
        }

        Map<BlockPos, BlockState> previous = authorizedChanges;
        // The whitelist is live only during useWithoutItem and is restored afterwards even if it
        // throws.
        authorizedChanges = Map.copyOf(expected);
        InteractionResult result;
        try {
            result = state.useWithoutItem(level, player, hit);
        } finally {
            authorizedChanges = previous;
        }
        // The sound goes only to the acting player and only when OPEN really changed; a SUCCESS
        // that left the door unchanged sends nothing.
        if (result == InteractionResult.SUCCESS
                && state.getBlock() instanceof DoorBlock doorBlock) {
            BlockState updated = level.getBlockState(pos);
            if (updated.getBlock() == doorBlock
                    && updated.getValue(DoorBlock.OPEN) != state.getValue(DoorBlock.OPEN)) {
                sendConfirmedDoorSound(
                        player,
                        pos,
                        doorBlock,
                        updated.getValue(DoorBlock.OPEN));
            }
        }
        return result;
    }

    private void sendConfirmedDoorSound(
            ServerPlayer player,
            BlockPos pos,
            DoorBlock door,
            boolean open) {
        SoundEvent event = open
                ? door.type().doorOpen()
                : door.type().doorClose();
        Holder<SoundEvent> sound = BuiltInRegistries.SOUND_EVENT.wrapAsHolder(event);
        // Pitch lies in [0.9, 1.0).
        float pitch = 0.9F + level.getRandom().nextFloat() * 0.1F;
        player.connection.send(
                new ClientboundSoundPacket(
                        sound,
                        SoundSource.BLOCKS,
                        pos.getX() + 0.5,
                        pos.getY() + 0.5,
                        pos.getZ() + 0.5,
                        1.0F,
                        pitch,
                        level.getRandom().nextLong()));
    }

    /**
     * Checks in order: an authorized observer actor passes; an unregistered level or non-entrance
     * passes; an unchanged or whitelisted state passes; locked or FREE_DAY refuses; other phases,
     * including a null phase, allow changes that keep the door's geometry.
     */
    public static boolean permitsChange(
            ServerLevel level,
            BlockPos pos,
            BlockState state) {
        if (ObserverMaintenancePolicy.authorizedActor(level) != null) {
            return true;
        }
        MatchPortalStateController controller = ACTIVE.get(level);
        if (controller == null || !controller.entrances.containsKey(pos)) {
            return true;
        }
        BlockState current = level.getBlockState(pos);
        if (state.equals(current) || state.equals(controller.authorizedChanges.get(pos))) {
            return true;
        }
        if (controller.locked || controller.phase == MatchPhase.FREE_DAY) {
            return false;
        }
        return preservesDoorGeometry(current, state);
    }

    private static boolean preservesDoorGeometry(BlockState current, BlockState replacement) {
        if (!(current.getBlock() instanceof DoorBlock)) {
            return true;
        }
        // The block is compared first, so the door properties are read only when the replacement
        // is the same door block.
        return replacement.getBlock() == current.getBlock()
                && replacement.getValue(DoorBlock.FACING) == current.getValue(DoorBlock.FACING)
                && replacement.getValue(DoorBlock.HINGE) == current.getValue(DoorBlock.HINGE)
                && replacement.getValue(DoorBlock.HALF) == current.getValue(DoorBlock.HALF);
    }

    public void reconcilePhysicalStates() {
        // Does nothing unless locked; otherwise rewrites every boundary cell that differs from its
        // target.
        if (!locked) {
            return;
        }

        for (Map.Entry<BlockPos, BlockState> entry : boundaryStates.entrySet()) {
            writeState(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Skips cells already in the target state, and whitelists exactly this cell and state so
     * permitsChange accepts the write.
     */
    private void writeState(BlockPos pos, BlockState target) {
        if (level.getBlockState(pos).equals(target)) {
            return;
        }

        Map<BlockPos, BlockState> previous = authorizedChanges;
        authorizedChanges = Map.of(pos, target);
        try {
            level.setBlock(
                    pos,
                    target,
                    18);
        } finally {
            authorizedChanges = previous;
        }
    }

    public void release() {
        locked = false;
        phase = null;
        // Unregisters only if this instance is the one mapped, and clears all state so later calls
        // on it pass or deny without touching blocks.
        ACTIVE.remove(level, this);
        entrances.clear();
        boundaryStates.clear();
        initialStates.clear();
        administrativelyChanged.clear();
        publiclyBreached.clear();
        authorizedChanges = Map.of();
        temporarySpawnOpeningPlayer = null;
        temporarySpawnOpeningDoor = null;
    }
}
