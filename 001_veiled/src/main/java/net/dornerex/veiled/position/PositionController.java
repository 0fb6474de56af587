/*
 * Keeps one PositionState per player and moves it from assignment through travel to containment,
 * with PlayerMovementPort doing every check and move. Each commit takes the next value of a shared
 * revision counter, installs the state on the port and notifies assignmentChanged. assign handles
 * NONE and IMMEDIATE assignments; assignAndTransition handles NONE and AFTER_ARRIVAL with an
 * arrival deadline. tick then settles players who are inside, pulls active ones back and teleports
 * those past the deadline. The compliance map lets tick report only changes in whether a player is
 * at their assignment.
 */
package net.dornerex.veiled.position;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.random.TickMath;
import net.dornerex.veiled.map.model.position.PositionRegion;

public final class PositionController {
    private final PlayerMovementPort movement;
    private final Consumer<UUID> assignmentChanged;
    private final Map<UUID, PositionState> states = new HashMap<>();
    /**
     * Last atAssignment result per player; tick notifies listeners only when this value flips.
     */
    private final Map<UUID, Boolean> compliance = new HashMap<>();
    /**
     * Shared by all players; commit takes the next value and clear also increments it, so
     * revisions never repeat within one controller.
     */
    private long revision;

    public PositionController(PlayerMovementPort movement, Consumer<UUID> assignmentChanged) {
        this.movement = movement;
        this.assignmentChanged = assignmentChanged;
    }

    /**
     * Replaces the assignment without a deadline; AFTER_ARRIVAL is rejected because only
     * assignAndTransition handles it.
     */
    public void assign(UUID id, PositionAssignment assignment) {
        if (assignment.containmentMode() == ContainmentMode.AFTER_ARRIVAL) {
            throw new IllegalArgumentException("Use an explicit arrival transition");
        }
        // Drops the old remembered position so a later restore cannot return the player to the
        // previous assignment's area.
        movement.clearValidPosition(id);
        // IMMEDIATE commits active at once and NONE commits inactive, as PositionState demands;
        // listeners are notified before compliance is recorded.
        PositionState state = commit(
                id,
                assignment,
                null,
                assignment.containmentMode() == ContainmentMode.IMMEDIATE
        );
        compliance.put(id, atAssignment(id));
        // If the player is not ready, the state stays committed and tick settles or recovers them
        // later.
        if (!movement.readyForContainment(id)) {
            return;
        }
        // Inside settles and records a valid position; outside under IMMEDIATE restores with the
        // target as fallback; outside under NONE does nothing.
        if (movement.inside(id, assignment.constraint())) {
            settle(id, state);
        } else if (state.containmentActive()) {
            recoverCurrentContainment(id, state);
        }
    }

    public void assignAndTransition(
            UUID id,
            PositionAssignment assignment,
            long tick,
            PositionTiming timing
    ) {
        // IMMEDIATE must be active at once, which contradicts a travel deadline.
        if (assignment.containmentMode() == ContainmentMode.IMMEDIATE) {
            throw new IllegalArgumentException("Immediate containment cannot require travel");
        }
        movement.clearValidPosition(id);
        // A player already inside skips the deadline entirely.
        boolean arrived = movement.readyForContainment(id) && movement.inside(id, assignment.constraint());
        PositionTransition transition = arrived
                ? null
                : new PositionTransition(TickMath.deadline(tick, timing.arrivalTicks()));
        PositionState state = commit(
                id,
                assignment,
                transition,
                arrived && assignment.containmentMode() == ContainmentMode.AFTER_ARRIVAL
        );
        compliance.put(id, arrived);
        if (arrived) {
            // The state already has the form settle wants, so settle only records the valid
            // position.
            settle(id, state);
        }
    }

    public PositionAssignment assignment(UUID id) {
        PositionState state = states.get(id);
        return state == null ? null : state.assignment();
    }

    public PositionState state(UUID id) {
        return states.get(id);
    }

    public PositionTransition transition(UUID id) {
        PositionState state = states.get(id);
        return state == null ? null : state.transition();
    }

    public boolean containmentActive(UUID id) {
        PositionState state = states.get(id);
        return state != null && state.containmentActive();
    }

    /**
     * Returns false for unknown or offline players.
     */
    public boolean atAssignment(UUID id) {
        PositionState state = states.get(id);
        return state != null
                && movement.online(id)
                && movement.inside(id, state.assignment().constraint());
    }

    /**
     * Tests any constraint without needing stored state.
     */
    public boolean inside(UUID id, PositionConstraint constraint) {
        return movement.online(id) && movement.inside(id, constraint);
    }

    /**
     * The caller decides whether the player is in the play area; stored assignments are not
     * touched.
     */
    public void enforceBoundary(UUID id, boolean inside, PositionRegion fallback) {
        if (inside) {
            movement.rememberValidPosition(id);
        } else {
            movement.restoreLastValidPosition(id, fallback, CorrectionReason.PLAY_AREA_RESTORE);
        }
    }

    /**
     * Switches every pending AFTER_ARRIVAL assignment to active. Players the port is not ready for
     * are activated without a check and lose their deadline. Ready players outside throw, and
     * players handled earlier in the loop keep their changes.
     */
    public void activateArrivedContainment() {
        // Iterates a snapshot of ids because commit runs assignmentChanged during the loop.
        for (UUID id : List.copyOf(states.keySet())) {
            PositionState state = states.get(id);
            if (state.containmentActive()
                    || state.assignment().containmentMode() != ContainmentMode.AFTER_ARRIVAL) {
                continue;
            }
            if (!movement.readyForContainment(id)) {
                commit(id, state.assignment(), null, true);
                continue;
            }
            if (!movement.inside(id, state.assignment().constraint())) {
                throw new IllegalStateException("Connected player " + id
                        + " has not arrived at " + state.assignment().kind());
            }
            settle(id, state);
        }
    }

    /**
     * Unlike forceIntoPosition, an unknown id throws instead of being skipped.
     */
    public void teleportToAssignment(UUID id) {
        if (!states.containsKey(id)) {
            throw new IllegalStateException("No position assignment for " + id);
        }
        placeAtAssignment(id, CorrectionReason.FORCED_ASSIGNMENT);
    }

    /**
     * Movement hook that activates a pending AFTER_ARRIVAL player as soon as they step inside,
     * without waiting for tick.
     */
    public void acceptedMovement(UUID id) {
        PositionState state = states.get(id);
        if (state == null || state.containmentActive()
                || state.assignment().containmentMode() != ContainmentMode.AFTER_ARRIVAL
        ) {
            return;
        }
        if (!movement.readyForContainment(id)) {
            return;
        }
        if (movement.inside(id, state.assignment().constraint())) {
            settle(id, state);
        }
    }

    public void tick(long currentTick) {
        for (UUID id : List.copyOf(states.keySet())) {
            PositionState before = states.get(id);
            tickAssignment(id, before, currentTick);
            // Compliance is measured after tickAssignment, so a teleport or restore in the same
            // pass counts.
            boolean inside = atAssignment(id);
            Boolean previous = compliance.put(id, inside);
            // A new commit has already notified listeners for this player.
            if (!Objects.equals(previous, inside) && states.get(id) == before) {
                assignmentChanged.accept(id);
            }
        }
    }

    /**
     * Precedence: being inside wins, then active containment pulls the player back, and only
     * inactive players with an expired deadline are teleported. Players who are not ready are
     * skipped, so their deadline waits.
     */
    private void tickAssignment(UUID id, PositionState state, long tick) {
        if (!movement.readyForContainment(id)) {
            return;
        }
        if (movement.inside(id, state.assignment().constraint())) {
            settle(id, state);
            return;
        }
        if (state.containmentActive()) {
            recoverCurrentContainment(id, state);
            return;
        }
        PositionTransition transition = state.transition();
        // The deadline tick itself counts as expired: with deadline 300, tick 300 teleports and
        // tick 299 waits.
        if (transition != null && tick >= transition.deadlineTick()) {
            placeAtAssignment(id, CorrectionReason.ASSIGNMENT_GRACE_EXPIRED);
        }
    }

    /**
     * Players marked disconnected are ignored, and an empty or fully disconnected collection
     * yields false.
     */
    public boolean allConnectedPlayersInside(Collection<GamePlayer> players) {
        boolean foundConnected = false;
        for (GamePlayer player : players) {
            if (!player.connected()) {
                continue;
            }
            foundConnected = true;
            // atAssignment also needs the port to report the player online, so a connected but
            // port-offline player fails here.
            if (!atAssignment(player.id())) {
                return false;
            }
        }
        return foundConnected;
    }

    /**
     * Checks caller-supplied regions instead of stored assignments; port-offline players are
     * skipped here, and a null region fails.
     */
    public boolean allConnectedPlayersInsideTargets(
            Collection<GamePlayer> players,
            Function<GamePlayer, PositionRegion> target
    ) {
        boolean foundConnected = false;
        for (GamePlayer gamePlayer : players) {
            if (!gamePlayer.connected() || !movement.online(gamePlayer.id())) {
                continue;
            }
            foundConnected = true;
            PositionRegion region = target.apply(gamePlayer);
            if (region == null
                    || !movement.inside(gamePlayer.id(), new PositionConstraint.Region(region))) {
                return false;
            }
        }
        return foundConnected;
    }

    /**
     * Ids without an assignment are skipped.
     */
    public void forceIntoPosition(Collection<UUID> ids) {
        for (UUID id : ids) {
            if (states.containsKey(id)) {
                placeAtAssignment(id, CorrectionReason.FORCED_ASSIGNMENT);
            }
        }
    }

    public void forceAllIntoPosition() {
        forceIntoPosition(List.copyOf(states.keySet()));
    }

    /**
     * Keeps each kind, target and constraint but downgrades to NONE without a deadline, so tick no
     * longer pulls back or teleports anyone. Each player is recommitted and notified; compliance
     * is left unchanged.
     */
    public void clearLocks() {
        for (UUID id : List.copyOf(states.keySet())) {
            PositionAssignment assignment = states.get(id).assignment();
            movement.clearValidPosition(id);
            commit(
                    id,
                    new PositionAssignment(
                            assignment.kind(),
                            assignment.target(),
                            assignment.constraint(),
                            ContainmentMode.NONE
                    ),
                    null,
                    false
            );
        }
    }

    /**
     * States are emptied before any listener runs, so callbacks see no assignment; the revision
     * still advances.
     */
    public void clear() {
        List<UUID> ids = List.copyOf(states.keySet());
        states.clear();
        compliance.clear();
        revision++;
        for (UUID id : ids) {
            movement.clearValidPosition(id);
            movement.installPositionState(id, null);
            assignmentChanged.accept(id);
        }
    }

    /**
     * Besides clear, the only writer of states. Pre-increment gives the first state revision 1,
     * and PositionState validation throws before anything is stored.
     */
    private PositionState commit(
            UUID id,
            PositionAssignment assignment,
            PositionTransition transition,
            boolean active
    ) {
        PositionState state = new PositionState(++revision, assignment, transition, active);
        states.put(id, state);
        movement.installPositionState(id, state);
        assignmentChanged.accept(id);
        return state;
    }

    /**
     * Brings a state to its settled form: no deadline, and active unless the mode is NONE. For
     * example, an AFTER_ARRIVAL state with a deadline becomes active with none.
     */
    private void settle(UUID id, PositionState state) {
        boolean active = state.assignment().containmentMode() != ContainmentMode.NONE;
        // Recommits only on change, which avoids a redundant notification; the valid position is
        // always refreshed.
        if (state.transition() != null || state.containmentActive() != active) {
            commit(id, state.assignment(), null, active);
        }
        movement.rememberValidPosition(id);
    }

    /**
     * Restores with the assignment target as fallback, then settles only if the restore actually
     * left the player inside.
     */
    private void recoverCurrentContainment(UUID id, PositionState state) {
        movement.restoreLastValidPosition(
                id,
                state.assignment().target(),
                CorrectionReason.HARD_ASSIGNMENT
        );
        if (movement.inside(id, state.assignment().constraint())) {
            settle(id, state);
        }
    }

    private void placeAtAssignment(UUID id, CorrectionReason reason) {
        PositionState state = states.get(id);
        // Clears the remembered position so the spot from before the teleport is not kept as
        // valid.
        movement.clearValidPosition(id);
        movement.teleport(id, state.assignment().target(), reason);
        // validatePlacement runs only for online players, but settle runs regardless and records
        // the new spot.
        if (movement.online(id)) {
            movement.validatePlacement(id, state.assignment());
        }
        settle(id, state);
    }
}
