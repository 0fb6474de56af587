/*
 * A team's claim to win by a rule. Owner fields are null for global rules.
 */
package net.dornerex.veiled.game.win;

import java.util.UUID;

import net.dornerex.veiled.game.role.Team;

public record WinClaim(
	Team winningTeam,
	WinPriority priority,
	String ruleId,
	String descriptionTranslationKey,
	UUID owner,
	String ownerRoleId
) {}
