/*
 * Winning team, deciding rule id and reason key of a finished match.
 */
package net.dornerex.veiled.game.session.state;

import net.dornerex.veiled.game.content.role.definition.Team;

public record GameOutcome(Team winningTeam, String ruleId, String reasonTranslationKey) {
}
