/*
 * Win condition awaiting the execution of a player registering as registeredRoleId;
 * ownerLifeSinceTick is the owner-death cutoff used by OWNER_DEATH expiry.
 */
package net.dornerex.veiled.game.mechanics.effect;

import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.mechanics.win.model.WinPriority;

public record ExecutionRegistrationWinEffect(CommittedEffectSource source, String registeredRoleId, Team winningTeam, WinPriority priority, String ruleId, String descriptionTranslationKey, CommittedEffectExpiry expiry, int expiresAfterRound, long ownerLifeSinceTick) { }
