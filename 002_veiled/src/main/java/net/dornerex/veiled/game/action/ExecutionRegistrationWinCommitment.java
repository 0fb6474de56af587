/*
 * Bundles a registered role id with the team that wins, the win's priority, its rule id, the
 * translation key of its description and the commitment's expiry, as plain fields without checks.
 */
package net.dornerex.veiled.game.action;

import net.dornerex.veiled.game.effect.CommittedEffectExpiry;
import net.dornerex.veiled.game.role.Team;
import net.dornerex.veiled.game.win.WinPriority;

public record ExecutionRegistrationWinCommitment(String registeredRoleId,
                                                 Team winningTeam,
                                                 WinPriority priority,
                                                 String ruleId,
                                                 String descriptionTranslationKey,
                                                 CommittedEffectExpiry expiry) {
}
