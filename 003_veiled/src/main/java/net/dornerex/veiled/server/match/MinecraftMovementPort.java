/*
 * Moves, checks and restores match players through the host, keeping for each player a checkpoint
 * of the last accepted position and the last reason a night-room check failed. inside() evaluates
 * each constraint kind, and for room constraints it records a rejection that observe() later
 * attaches to corrections made for hard-assignment or grace-expiry reasons.
 * rememberValidPosition() saves a checkpoint only when the boundary service accepts the pose, and
 * restoreLastValidPosition() returns to it while it still matches the player object, level and
 * plan revision, otherwise teleporting to the fallback region. Each teleport or restore reports a
 * Correction to the observer.
 */
package net.dornerex.veiled.server.match;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.infrastructure.acoustic.geometry.PublishedRoomCollision;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticRuntime;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.position.ContainmentMode;
import net.dornerex.veiled.position.CorrectionReason;
import net.dornerex.veiled.position.PlayerMovementPort;
import net.dornerex.veiled.position.PositionAssignment;
import net.dornerex.veiled.position.PositionConstraint;
import net.dornerex.veiled.position.PositionState;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.spatial.ServerBoundaryCollision;
import net.dornerex.veiled.server.spatial.SpatialBoundaryService;
import net.dornerex.veiled.spatial.geometry.AcousticRoomId;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class MinecraftMovementPort implements PlayerMovementPort {
    public enum Operation { TELEPORT, RESTORE }

    /**
     * NONE covers both a passed room check and the absence of any room check.
     */
    public enum NightRejection { NONE, WRONG_DIMENSION, OUTSIDE_ROOM, SEGMENT_CROSSING }

    /**
     * Displacement is the straight-line distance in blocks between the positions before and after
     * the move.
     */
    public record Correction(
            Operation operation,
            CorrectionReason reason,
            NightRejection nightRejection,
            double displacement
    ) {
    }

    private final MinecraftMatchHost host;

    /**
     * A checkpoint applies only while the same player object is in the same level under the same
     * boundary plan revision; checkpoint() enforces this.
     */
    private record Checkpoint(ServerPlayer player, ServerLevel level, long planRevision, Vec3 position) {
    }

    private final Map<UUID, Checkpoint> checkpoints = new HashMap<>();
    /**
     * Set only by failed room checks and cleared by passing room checks, non-room checks and
     * clearValidPosition.
     */
    private final Map<UUID, NightRejection> nightRejections = new HashMap<>();
    private final Consumer<Correction> observer;

    public MinecraftMovementPort(MinecraftMatchHost host) {
        // The default observer discards every correction.
        this(host, ignored -> {});
    }

    public MinecraftMovementPort(MinecraftMatchHost host, Consumer<Correction> observer) {
        this.host = host;
        this.observer = Objects.requireNonNull(observer);
    }

    /**
     * Boundaries are refreshed after moving so the player's boundary plan matches the new spot;
     * displacement is measured after host.teleport has placed the player.
     */
    @Override public void teleport(UUID id, PositionRegion region, CorrectionReason reason) {
        ServerPlayer player = host.player(id);
        if (player == null) return;
        Vec3 before = player.position();
        host.teleport(player, region);
        SpatialBoundaryService boundaries = boundaries();
        if (boundaries != null) boundaries.refresh(player);
        observe(id, Operation.TELEPORT, reason, before.distanceTo(player.position()));
    }

    @Override public boolean online(UUID id) {
        return host.player(id) != null;
    }

    @Override public boolean readyForContainment(UUID id) {
        ServerPlayer player = host.player(id);
        return player != null && player.level() == host.runtimeLevel();
    }

    @Override public boolean inside(UUID id, PositionConstraint constraint) {
        ServerPlayer player = host.player(id);
        if (player == null) return false;
        return switch (constraint) {
            // Clearing the stored rejection here stops a stale room failure being reported for a
            // later correction under a non-room constraint.
            case PositionConstraint.Region region -> {
                nightRejections.remove(id);
                yield player.level() == host.levelFor(region.region())
                        && MatchBoundaryPolicy.insideRegion(region.region(), player.getBoundingBox());
            }
            case PositionConstraint.Horizontal horizontal -> {
                nightRejections.remove(id);
                yield player.level() == host.runtimeLevel()
                        && MatchBoundaryPolicy.insideHorizontal(
                        horizontal.region(),
                        player.getBoundingBox());
            }
            case PositionConstraint.Room room -> {
                NightRejection result = validateNightRoom(id, player, room.room());
                if (result == NightRejection.NONE) nightRejections.remove(id);
                else nightRejections.put(id, result);
                yield result == NightRejection.NONE;
            }
        };
    }

    /**
     * Checks run in order of cost: dimension, room occupancy, then the segment from the
     * checkpoint. With no usable checkpoint, occupancy alone passes. The segment is tested at the
     * feet and again raised by the body offset, so both must stay inside. For example, with
     * previous (0, 64, 0), current (2, 64, 0) and offset u, it also tests (0, 64+u, 0) to (2,
     * 64+u, 0).
     */
    private NightRejection validateNightRoom(
            UUID id,
            ServerPlayer player,
            AcousticRoomId required
    ) {
        if (player.level() != host.runtimeLevel()) return NightRejection.WRONG_DIMENSION;
        if (!host.acoustics().occupiesNightRoom(player, required)) return NightRejection.OUTSIDE_ROOM;
        Vec3 previous = checkpoint(id, player);
        if (previous == null) return NightRejection.NONE;
        double upper = AcousticRuntime.nightBodyOffset(player);
        boolean inside = host.acoustics().movementStayedInNightRoom(previous, player.position(), required)
                && host.acoustics().movementStayedInNightRoom(
                previous.add(0.0, upper, 0.0),
                player.position().add(0.0, upper, 0.0),
                required
        );
        return inside ? NightRejection.NONE : NightRejection.SEGMENT_CROSSING;
    }

    /**
     * The state argument is not read; only the player's boundary plan is refreshed.
     */
    @Override public void installPositionState(UUID id, PositionState state) {
        ServerPlayer player = host.player(id);
        SpatialBoundaryService boundaries = boundaries();
        if (player != null && boundaries != null) boundaries.refresh(player);
    }

    /**
     * Without a boundary service, any position on the runtime level is stored. With one, the pose
     * must pass the collision plan and the bounding box must lie inside the published room
     * collision when one exists.
     */
    @Override public void rememberValidPosition(UUID id) {
        ServerPlayer player = host.player(id);
        if (player == null || player.level() != host.runtimeLevel()) return;
        SpatialBoundaryService boundaries = boundaries();
        if (boundaries != null) {
            if (!ServerBoundaryCollision.acceptsPose(boundaries.collisionPlan(player), player)) {
                return;
            }
            PublishedRoomCollision room = boundaries.roomCollision(player);
            if (room != null && !room.contains(player.getBoundingBox())) return;
        }
        checkpoints.put(id, new Checkpoint(
                player,
                player.level(),
                planRevision(player),
                player.position()
        ));
    }

    @Override public void clearValidPosition(UUID id) {
        checkpoints.remove(id);
        nightRejections.remove(id);
    }

    @Override public void restoreLastValidPosition(
            UUID id,
            PositionRegion fallback,
            CorrectionReason reason
    ) {
        ServerPlayer player = host.player(id);
        if (player == null) return;
        Vec3 before = player.position();
        Vec3 previous = checkpoint(id, player);
        if (previous == null) {
            host.teleport(player, fallback);
        } else {
            // An empty relative-flag set makes the coordinates absolute, and the current yaw and
            // pitch are passed back so the view does not turn.
            player.teleportTo(
                    host.runtimeLevel(),
                    previous.x,
                    previous.y,
                    previous.z,
                    Set.of(),
                    player.getYRot(),
                    player.getXRot(),
                    false
            );
        }
        // Zeroing velocity stops leftover momentum from carrying the player out again right after
        // the restore.
        player.setDeltaMovement(Vec3.ZERO);
        observe(id, Operation.RESTORE, reason, before.distanceTo(player.position()));
    }

    /**
     * Each failure throws IllegalStateException, in order: wrong player or level, unmet
     * constraint, body outside the prospective boundary plan. Overlapping world collision only
     * logs a warning.
     */
    @Override public void validatePlacement(UUID id, PositionAssignment assignment) {
        ServerPlayer player = host.player(id);
        if (player == null || player.level() != host.levelFor(assignment.target())) {
            throw new IllegalStateException("Placement left " + id + " outside the match runtime");
        }
        if (!inside(id, assignment.constraint())) {
            throw new IllegalStateException("Placement of " + id + " does not satisfy "
                    + assignment.kind());
        }
        SpatialBoundaryService boundaries = boundaries();
        // Containment is enabled exactly when the assignment's containment mode is not NONE; this
        // state is used only to ask for the prospective plan.
        PositionState active = new PositionState(
                0L,
                assignment,
                null,
                assignment.containmentMode() != ContainmentMode.NONE);
        // Passes when no boundary service exists or no prospective plan is returned; throws only
        // when a plan exists and does not contain the player's body.
        if (boundaries != null && boundaries.prospective(player, active)
                .filter(plan -> !plan.contains(ServerBoundaryCollision.body(player.getBoundingBox())))
                .isPresent()) {
            throw new IllegalStateException("Placement of " + id
                    + " violates its prospective boundary plan");
        }
        if (!player.level().noCollision(player)) {
            Veiled.LOGGER.warn("Placement of {} at {} overlaps world collision", id, assignment.kind());
        }
    }

    private Vec3 checkpoint(UUID id, ServerPlayer player) {
        Checkpoint checkpoint = checkpoints.get(id);
        return checkpoint != null
                && checkpoint.player() == player
                && checkpoint.level() == player.level()
                && checkpoint.planRevision() == planRevision(player)
                ? checkpoint.position()
                : null;
    }

    /**
     * Without a boundary service every revision is 0, so stored and current revisions still
     * compare equal.
     */
    private long planRevision(ServerPlayer player) {
        SpatialBoundaryService boundaries = boundaries();
        return boundaries == null ? 0L : boundaries.planRevision(player);
    }

    /**
     * Looked up on each call, so the result is null whenever no game manager is registered for the
     * runtime level's server.
     */
    private SpatialBoundaryService boundaries() {
        GameManager manager = ServerRuntime
                .find(host.runtimeLevel().getServer());
        return manager == null ? null : manager.boundaries();
    }

    private void observe(UUID id, Operation operation, CorrectionReason reason, double displacement) {
        try {
            // Only hard-assignment and grace-expiry corrections carry the stored night rejection;
            // all other reasons report NONE.
            NightRejection rejection = reason == CorrectionReason.HARD_ASSIGNMENT
                    || reason == CorrectionReason.ASSIGNMENT_GRACE_EXPIRED
                    ? nightRejections.getOrDefault(id, NightRejection.NONE)
                    : NightRejection.NONE;
            observer.accept(new Correction(operation, reason, rejection, displacement));
        } catch (RuntimeException ignored) {
            // Observer failures are ignored.
        }
    }
}
