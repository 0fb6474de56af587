/*
 * Locks the protected entrances of one level during night phases and filters block changes to
 * them. The constructor gathers non-decorative portals that touch a published house room,
 * validates them, captures their current states and registers the controller in ACTIVE, one per
 * level. synchronize computes and writes closed boundary states when night begins.
 * reconcilePhysicalStates rewrites any entrance that drifts while locked. The static permitsChange
 * hook decides whether a block change at an entrance may proceed. operate authorizes exactly the
 * states that a daytime use produces. release unregisters and clears everything.
 */
package net.dornerex.veiled.acoustic.access;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.acoustic.AcousticClassifier;
import net.dornerex.veiled.acoustic.AcousticMedium;
import net.dornerex.veiled.acoustic.AcousticRoomId;
import net.dornerex.veiled.acoustic.AcousticTopology;
import net.dornerex.veiled.acoustic.DoorGeometry;
import net.dornerex.veiled.acoustic.PortalDescriptor;
import net.dornerex.veiled.acoustic.PortalKind;
import net.dornerex.veiled.acoustic.TrapdoorGeometry;
import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.server.ObserverMaintenancePolicy;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;

public final class MatchPortalStateController {
    /**
     * Keyed by level instance identity, with at most one controller per level. The static hooks
     * reach their controller through this map.
     */
    private static final Map<ServerLevel, MatchPortalStateController> ACTIVE = new IdentityHashMap<>();

    private final ServerLevel level;
    private final Map<BlockPos, PortalDescriptor> entrances = new HashMap<>();
    /**
     * Target state for each entrance during the current night. It is empty whenever the controller
     * is not locked.
     */
    private final Map<BlockPos, BlockState> boundaryStates = new HashMap<>();
    /**
     * States captured at construction, used to restore an entrance that an administrative edit
     * changed.
     */
    private final Map<BlockPos, BlockState> initialStates = new HashMap<>();
    /**
     * Positions reported by administrativeChange. They are cleared only by release.
     */
    private final Set<BlockPos> maintained = new HashSet<>();
    /**
     * Exact states that permitsChange accepts right now. They are set around this controller's own
     * writes and restored in finally, so a nested call gets the outer set back.
     */
    private Map<BlockPos, BlockState> authorizedChanges = Map.of();
    /**
     * Last phase passed to synchronize. It is null before the first call and after release.
     */
    private MatchPhase phase;
    private boolean locked;

    public MatchPortalStateController(ServerLevel level, AcousticTopology topology, RoomOwnership ownership) {
        // The published house rooms default to the rooms that have owners.
        this(level, topology, ownership, ownership.owners().keySet());
    }

    public MatchPortalStateController(ServerLevel level, AcousticTopology topology, RoomOwnership ownership,
            Set<AcousticRoomId> publishedHouseRooms) {
        this.level = level;
        PortalRoomIndex rooms = new PortalRoomIndex(topology);
        for (PortalDescriptor portal : topology.portals()) {
            if (portal.decorative()) {
                continue;
            }
            Set<AcousticRoomId> connected = rooms.rooms(portal.position());
            if (connected.stream().noneMatch(publishedHouseRooms::contains)) {
                continue;
            }
            // inside is the room at the portal cell itself, and outside is the room one step along
            // the reference face.
            AcousticRoomId inside = topology.nightRooms().roomAt(portal.position());
            AcousticRoomId outside = topology.nightRooms().roomAt(
                portal.position().relative(portal.referenceFace()));
            // Construction fails unless the portal joins exactly two rooms and both side rooms
            // resolve and differ. Doors and fence gates must also have their inside cell in a
            // house room; trapdoors skip that check.
            if (connected.size() != 2 || inside == null || outside == null || inside.equals(outside)
                    || (portal.kind() != PortalKind.TRAPDOOR && !publishedHouseRooms.contains(inside))) {
                Veiled.LOGGER.warn(
                    "Cannot protect entrance: position={}, kind={}, half={}, face={}, connectedRooms={}, owners={}",
                    portal.position().toShortString(), portal.kind(), portal.doorHalf(),
                    portal.referenceFace(), connected, ownership.owners());
                throw new IllegalStateException("Invalid published owned entrance at " + portal.position());
            }
            BlockState state = level.getBlockState(portal.position());
            // The world block must already be of the published kind, or construction fails.
            if (AcousticClassifier.portalKind(state) != portal.kind()) {
                throw new IllegalStateException("Published entrance is missing at " + portal.position());
            }
            entrances.put(portal.position(), portal);
            initialStates.put(portal.position(), state);
        }
        // Registration comes after validation, so a constructor that throws earlier leaves ACTIVE
        // unchanged. A second controller for the same level throws here.
        if (ACTIVE.putIfAbsent(level, this) != null) {
            throw new IllegalStateException("World already owns portal locks");
        }
        Veiled.LOGGER.info("Registered {} protected portal cells in {} from {} published portals",
            entrances.size(), level.dimension().identifier(), topology.portals().size());
    }

    public void synchronize(MatchPhase phase) {
        // Only the transition into NIGHT_SELECTION or NIGHT_RESOLUTION while unlocked recomputes
        // targets. Moving between the two night phases keeps the existing targets.
        boolean night = phase == MatchPhase.NIGHT_SELECTION || phase == MatchPhase.NIGHT_RESOLUTION;
        boolean entering = night && !locked;
        boolean leaving = !night && locked;
        if (entering) {
            Map<BlockPos, BlockState> targets = new HashMap<>();
            for (PortalDescriptor portal : entrances.values()) {
                BlockState state = level.getBlockState(portal.position());
                // An administratively edited entrance falls back to its captured initial state in
                // three cases: it is now the wrong kind, or it is a door whose axis does not close
                // the face, or it is a door on the wrong half.
                if (maintained.contains(portal.position())
                        && (AcousticClassifier.portalKind(state) != portal.kind()
                            || state.getBlock() instanceof DoorBlock
                                && (!DoorGeometry.closesBoundaryAxis(state, portal.referenceFace())
                                    || state.getValue(DoorBlock.HALF) != portal.doorHalf()))) {
                    state = initialStates.get(portal.position());
                    Veiled.LOGGER.info("Restoring administratively edited entrance at {} for night",
                        portal.position());
                }
                if (AcousticClassifier.portalKind(state) != portal.kind()) {
                    throw new IllegalStateException("Published entrance is missing at " + portal.position());
                }
                // Doors are closed and must still close the published face. Trapdoors get the
                // boundary state for their face, with waterlogging set from the published medium.
                // Fence gates are closed. Every target then has POWERED cleared.
                state = switch (portal.kind()) {
                    case DOOR -> closedDoorState(state, portal);
                    case TRAPDOOR -> TrapdoorGeometry.boundaryState(state, portal.referenceFace())
                        .setValue(BlockStateProperties.WATERLOGGED, portal.medium() == AcousticMedium.WATER);
                    case FENCE_GATE -> state.setValue(BlockStateProperties.OPEN, false);
                };
                targets.put(portal.position(), state.setValue(BlockStateProperties.POWERED, false));
            }
            // Targets replace the old map only after every entrance succeeded, so a throw above
            // leaves locked and boundaryStates as they were.
            boundaryStates.clear();
            boundaryStates.putAll(targets);
            locked = true;
            reconcilePhysicalStates();
        } else {
            // Covers every call that does not enter night: locked follows the phase, and leaving
            // night drops the targets.
            locked = night;
            if (leaving) {
                boundaryStates.clear();
            }
        }
        this.phase = phase;
    }

    private static BlockState closedDoorState(BlockState state, PortalDescriptor portal) {
        BlockState closed = state.setValue(DoorBlock.OPEN, false);
        if (!DoorGeometry.closesBoundaryAxis(closed, portal.referenceFace())) {
            throw new IllegalStateException("Runtime door collision axis does not match published boundary at "
                + portal.position());
        }
        return closed;
    }

    public boolean isNightLocked(BlockPos pos) {
        return locked && entrances.containsKey(pos);
    }

    /**
     * Returns false when the level has no registered controller.
     */
    public static boolean isNightLocked(ServerLevel level, BlockPos pos) {
        MatchPortalStateController controller = ACTIVE.get(level);
        return controller != null && controller.isNightLocked(pos);
    }

    public static void administrativeChange(ServerLevel level, BlockPos pos) {
        MatchPortalStateController controller = ACTIVE.get(level);
        if (controller != null && controller.entrances.containsKey(pos)) {
            // An immutable copy is stored because the given position may be a mutable BlockPos.
            controller.maintained.add(pos.immutable());
        }
    }

    public InteractionResult operate(ServerPlayer player, BlockHitResult hit,
            MatchPortalAccessService access) {
        BlockPos pos = hit.getBlockPos();
        // PASS leaves non-entrances, and every phase other than FREE_DAY, to other handling. FAIL
        // below refuses the use outright.
        if (!entrances.containsKey(pos) || phase != MatchPhase.FREE_DAY) {
            return InteractionResult.PASS;
        }
        if (player.level() != level || player.isSpectator()
                || !player.isWithinBlockInteractionRange(pos, 0.0)
                || !access.mayOperate(player, pos)) {
            return InteractionResult.FAIL;
        }
        BlockState state = level.getBlockState(pos);
        BlockState target = state.cycle(BlockStateProperties.OPEN);
        // When a fence gate opens while facing the player, its target facing is turned to the
        // player's direction. This keeps the authorized state matching the gate the use produces.
        if (state.getBlock() instanceof FenceGateBlock && target.getValue(BlockStateProperties.OPEN)
                && state.getValue(FenceGateBlock.FACING) == player.getDirection().getOpposite()) {
            target = target.setValue(FenceGateBlock.FACING, player.getDirection());
        }
        Map<BlockPos, BlockState> changes = new HashMap<>();
        changes.put(pos, target);
        // Both door halves are authorized, with the other half's state differing only in HALF, so
        // the paired update of the second half is accepted.
        if (state.getBlock() instanceof DoorBlock) {
            BlockPos other = state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER
                ? pos.above() : pos.below();
            changes.put(other, target.setValue(DoorBlock.HALF,
                state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER
                    ? DoubleBlockHalf.UPPER : DoubleBlockHalf.LOWER));
        }
        Map<BlockPos, BlockState> previous = authorizedChanges;
        authorizedChanges = Map.copyOf(changes);
        try {
            return state.useWithoutItem(level, player, hit);
        } finally {
            authorizedChanges = previous;
        }
    }

    /**
     * Checks run in a fixed order. A change is allowed when an authorized observer actor is
     * active, when the level has no controller or the position is not an entrance, or when the
     * change is a no-op or exactly authorized. Otherwise it is allowed only while unlocked,
     * outside FREE_DAY, and with door geometry kept. So after construction and before the first
     * synchronize, phase is null and geometry-preserving edits pass.
     */
    public static boolean permitsChange(ServerLevel level, BlockPos pos, BlockState state) {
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
        return !controller.locked && controller.phase != MatchPhase.FREE_DAY
            && preservesDoorGeometry(current, state);
    }

    /**
     * Non-doors always pass. Doors must keep block, facing, hinge and half, while open and powered
     * may change.
     */
    private static boolean preservesDoorGeometry(BlockState current, BlockState replacement) {
        if (!(current.getBlock() instanceof DoorBlock)) {
            return true;
        }
        return replacement.getBlock() == current.getBlock()
            && replacement.getValue(DoorBlock.FACING) == current.getValue(DoorBlock.FACING)
            && replacement.getValue(DoorBlock.HINGE) == current.getValue(DoorBlock.HINGE)
            && replacement.getValue(DoorBlock.HALF) == current.getValue(DoorBlock.HALF);
    }

    /**
     * Does nothing unless locked. It rewrites every entrance that no longer equals its boundary
     * state.
     */
    public void reconcilePhysicalStates() {
        if (!locked) {
            return;
        }
        for (Map.Entry<BlockPos, BlockState> entry : boundaryStates.entrySet()) {
            writeState(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Authorizes only this position and state for the write, so permitsChange lets it through.
     * UPDATE_KNOWN_SHAPE skips neighbour shape updates, so each door half that is an entrance is
     * written on its own.
     */
    private void writeState(BlockPos pos, BlockState target) {
        if (level.getBlockState(pos).equals(target)) {
            return;
        }
        Map<BlockPos, BlockState> previous = authorizedChanges;
        authorizedChanges = Map.of(pos, target);
        try {
            level.setBlock(pos, target, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        } finally {
            authorizedChanges = previous;
        }
    }

    /**
     * The two-argument remove unregisters only if this controller is the one mapped to the level.
     */
    public void release() {
        locked = false;
        phase = null;
        ACTIVE.remove(level, this);
        entrances.clear();
        boundaryStates.clear();
        initialStates.clear();
        maintained.clear();
        authorizedChanges = Map.of();
    }
}
