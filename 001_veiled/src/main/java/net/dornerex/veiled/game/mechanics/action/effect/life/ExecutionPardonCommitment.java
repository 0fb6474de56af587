package net.dornerex.veiled.game.mechanics.action.effect.life;

import java.util.UUID;

/**
 * A committed pardon for an execution.
 *
 * @param target                final nominee of the execution
 * @param expiresAfterRound     Execute cycle the pardon belongs to
 */
public record ExecutionPardonCommitment(UUID target, int expiresAfterRound) {
}
