/*
 * Pardon for one target's execution, valid through expiresAfterRound inclusive.
 */
package net.dornerex.veiled.game.mechanics.effect;

import java.util.UUID;

public record ExecutionPardonEffect(CommittedEffectSource source, UUID target, int expiresAfterRound) { }
