/*
 * Result of a finished match: the winning team, the id of the deciding rule and a translation key
 * for the reason.
 */
package net.dornerex.veiled.game;

import net.dornerex.veiled.game.role.Team;

public record GameOutcome(Team winningTeam, String ruleId, String reasonTranslationKey) {
}
