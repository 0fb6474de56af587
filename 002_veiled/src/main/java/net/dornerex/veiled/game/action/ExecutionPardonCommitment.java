/*
 * Pairs a pardoned execution target with the round after which the pardon expires.
 */
package net.dornerex.veiled.game.action;

import java.util.UUID;

public record ExecutionPardonCommitment(UUID target, int expiresAfterRound) {
}
