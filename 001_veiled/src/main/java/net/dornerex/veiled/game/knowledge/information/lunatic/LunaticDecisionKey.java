/*
 * Identifies one apparent action slot of one lunatic episode in one round.
 */
package net.dornerex.veiled.game.knowledge.information.lunatic;

public record LunaticDecisionKey(LunaticEpisode source, int round, String apparentActionSlot) {}
