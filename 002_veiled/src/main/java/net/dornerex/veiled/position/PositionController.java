/*
 * Tracks where each player must stand and enforces it on every tick through the movement port. An
 * assignment gives a target, a constraint to stay inside and a lock mode. tick walks every
 * assignment and remembers the valid position while the player is inside. When the player is
 * outside, it restores them at once (HARD with no deadline), opens a grace deadline (CORRECTIVE),
 * or waits for a deadline set by assignAndTransition or beginTransition, then teleports them to
 * the target once that deadline passes. The assignmentChanged callback fires from
 * assignAndTransition, and from tick whenever a player's compliance or pending deadline changes.
 */
package net.dornerex.veiled.position;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import net.dornerex.veiled.config.GameConfig;
import net.dornerex.veiled.game.TickMath;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.map.PositionRegion;

public final class PositionController {
    private final GameConfig config;
    private final PlayerMovementPort movement;
    private final Consumer<UUID> assignmentChanged;
    /**
     * Current assignment per player; its key set is the set of players that tick,
     * forceAllIntoPosition and clear act on.
     */
    private final Map<UUID, PositionAssignment> assignments = new HashMap<>();
    /**
     * Pending deadline per player; once the tick reaches it while the player is online and
     * outside, tickAssignment teleports them to the target and drops the entry.
     */
    private final Map<UUID, PositionTransition> transitions = new HashMap<>();
    /**
     * Last atAssignment result seen per player, kept only so tick can tell when it flips.
     */
    private final Map<UUID, Boolean> compliance = new HashMap<>();

    public PositionController(
            GameConfig config,
            PlayerMovementPort movement,
            Consumer<UUID> assignmentChanged
    ) {
        this.config = config;
        this.movement = movement;
        this.assignmentChanged = assignmentChanged;
    }

    /**
     * Replaces any assignment and drops a pending deadline. It then resets the remembered valid
     * position so a spot from the old assignment can't be restored, and remembers one again only
     * if the player already satisfies the new constraint. No notification is sent here; compliance
     * is recorded up front, so tick only reports later flips.
     */
    public void assign(UUID player, PositionAssignment assignment) {
        assignments.put(player, assignment);
        // Must follow the put, because atAssignment reads the new assignment from the map.
        compliance.put(player, atAssignment(player));
        transitions.remove(player);
        movement.clearValidPosition(player);
        if (movement.online(player) && movement.inside(player, assignment.constraint())) {
            movement.rememberValidPosition(player);
        }
    }

    /**
     * Like assign, but the player gets until a deadline derived from tick and the arrival ticks
     * before tick teleports them, and listeners are notified at once. No valid position is
     * remembered here; tick remembers one once the player is inside.
     */
    public void assignAndTransition(
            UUID player,
            PositionAssignment assignment,
            long tick,
            PositionTiming timing
    ) {
        assignments.put(player, assignment);
        compliance.put(player, atAssignment(player));
        movement.clearValidPosition(player);
        transitions.put(player, new PositionTransition(TickMath.deadline(tick, timing.arrivalTicks())));
        assignmentChanged.accept(player);
    }

    public PositionAssignment assignment(UUID player) {
        return assignments.get(player);
    }

    public PositionTransition transition(UUID player) {
        return transitions.get(player);
    }

    /**
     * False when the player has no assignment, is offline, or is outside the assignment's
     * constraint.
     */
    public boolean atAssignment(UUID playerId) {
        PositionAssignment assignment = assignments.get(playerId);
        return assignment != null
                && movement.online(playerId)
                && movement.inside(playerId, assignment.constraint());
    }

    /**
     * Swaps only the lock mode and drops every pending deadline, so under HARD the next outside
     * tick restores at once instead of waiting. Because this runs outside tick, tick's
     * before/after comparison never sees the dropped deadlines and sends no notification for them.
     */
    public void lockAllCurrentAssignments(PositionLockMode mode) {
        assignments.replaceAll((id, assignment) -> new PositionAssignment(
                assignment.kind(),
                assignment.target(),
                assignment.constraint(),
                mode
        ));
        transitions.clear();
    }

    /**
     * Throws when the player has no assignment. The remembered position is cleared first and set
     * again only if the teleport left the player inside the constraint; a pending deadline is left
     * as it was.
     */
    public void teleportToAssignment(UUID playerId) {
        PositionAssignment assignment = assignments.get(playerId);
        if (assignment == null) {
            throw new IllegalStateException("No position assignment for " + playerId);
        }
        movement.clearValidPosition(playerId);
        movement.teleport(playerId, assignment.target());
        if (movement.inside(playerId, assignment.constraint())) {
            movement.rememberValidPosition(playerId);
        }
    }

    /**
     * Sets or replaces the deadline without notifying; a later tick reports it only if it changes
     * again.
     */
    public void beginTransition(UUID player, long deadlineTick) {
        transitions.put(player, new PositionTransition(deadlineTick));
    }

    /**
     * For each assigned player, applies the lock rules, then notifies when compliance flipped or
     * when the pending deadline appeared, changed or vanished. Records compare by value, so a
     * deadline replaced with the same tick counts as no change. When no compliance was recorded,
     * previous is null and never equals the result, so a notification fires.
     */
    public void tick(long currentTick) {
        for (Map.Entry<UUID, PositionAssignment> entry : assignments.entrySet()) {
            UUID playerId = entry.getKey();
            PositionAssignment assignment = entry.getValue();
            // Read before tickAssignment so any change it makes to the deadline can be detected.
            PositionTransition before = transitions.get(playerId);
            tickAssignment(playerId, assignment, currentTick);
            boolean inside = atAssignment(playerId);
            Boolean previous = compliance.put(playerId, inside);
            if (!Objects.equals(previous, inside)
                    || !Objects.equals(before, transitions.get(playerId))) {
                assignmentChanged.accept(playerId);
            }
        }
    }

    private void tickAssignment(UUID playerId, PositionAssignment assignment, long currentTick) {
        // Offline players are left alone, including any pending deadline, which is enforced once
        // they are back online and still outside.
        if (!movement.online(playerId)) {
            return;
        }
        // Inside: remember this spot for later HARD restores and cancel any deadline.
        if (movement.inside(playerId, assignment.constraint())) {
            movement.rememberValidPosition(playerId);
            transitions.remove(playerId);
            return;
        }
        // With no pending deadline, HARD tolerates no outside tick: back to the last valid
        // position, or to the target when none is remembered.
        if (assignment.lockMode() == PositionLockMode.HARD && !transitions.containsKey(playerId)) {
            movement.restoreLastValidPosition(playerId, assignment.target());
            return;
        }

        // Example with CORRECTIVE: a player steps out at tick 100 with no deadline, so
        // beginCorrection sets one from tick 100 and the grace ticks; each later outside tick only
        // compares, and once currentTick reaches the deadline the player is sent to the target.
        // NONE never starts a deadline but still honours one set by assignAndTransition or
        // beginTransition; HARD reaches this point only with such a deadline.
        PositionTransition transition = transitions.get(playerId);
        if (transition == null) {
            if (assignment.lockMode() == PositionLockMode.CORRECTIVE) {
                beginCorrection(playerId, currentTick);
            }
        } else if (currentTick >= transition.deadlineTick()) {
            movement.teleport(playerId, assignment.target());
            transitions.remove(playerId);
        }
    }

    private void beginCorrection(UUID playerId, long tick) {
        transitions.put(playerId, new PositionTransition(TickMath.deadline(
                tick,
                config.positionCorrectionGraceTicks()
        )));
    }

    /**
     * True only when at least one connected player exists and every connected player has an
     * assignment, is online and is inside its constraint; an empty or all-disconnected collection
     * gives false.
     */
    public boolean allConnectedPlayersInside(Collection<GamePlayer> players) {
        boolean foundConnected = false;
        for (GamePlayer player : players) {
            if (!player.connected()) {
                continue;
            }
            foundConnected = true;
            PositionAssignment assignment = assignments.get(player.id());
            if (assignment == null || !movement.online(player.id())
                    || !movement.inside(player.id(), assignment.constraint())) {
                return false;
            }
        }
        return foundConnected;
    }

    /**
     * Unlike allConnectedPlayersInside, offline players are skipped rather than failing the check.
     * The region comes from target, not from the stored assignment, and a null region fails. With
     * no connected online player the result is false.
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
            if (region == null || !movement.inside(
                    gamePlayer.id(),
                    new PositionConstraint.Region(region)
            )) {
                return false;
            }
        }
        return foundConnected;
    }

    /**
     * Ids without an assignment are skipped. Each teleport cancels the pending deadline but leaves
     * the remembered valid position as it was.
     */
    public void forceIntoPosition(Collection<UUID> playerIds) {
        for (UUID id : playerIds) {
            PositionAssignment assignment = assignments.get(id);
            if (assignment == null) {
                continue;
            }
            movement.teleport(id, assignment.target());
            transitions.remove(id);
        }
    }

    /**
     * Same as forceIntoPosition, applied to every assigned player.
     */
    public void forceAllIntoPosition() {
        for (Map.Entry<UUID, PositionAssignment> entry : assignments.entrySet()) {
            movement.teleport(entry.getKey(), entry.getValue().target());
            transitions.remove(entry.getKey());
        }
    }

    /**
     * Drops every lock to NONE but keeps pending deadlines, which tick still enforces by teleport.
     */
    public void clearLocks() {
        assignments.replaceAll((id, assignment) -> new PositionAssignment(
                assignment.kind(),
                assignment.target(),
                assignment.constraint(),
                PositionLockMode.NONE
        ));
    }

    public void clear() {
        // Must run before the map is cleared, since its key set names the players whose remembered
        // positions must be dropped.
        assignments.keySet().forEach(movement::clearValidPosition);
        assignments.clear();
        transitions.clear();
        compliance.clear();
    }
}
