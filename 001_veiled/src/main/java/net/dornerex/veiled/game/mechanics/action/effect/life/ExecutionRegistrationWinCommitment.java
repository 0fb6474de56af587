package net.dornerex.veiled.game.mechanics.action.effect.life;

import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.mechanics.effect.CommittedEffectExpiry;
import net.dornerex.veiled.game.mechanics.win.model.WinPriority;

/**
 * Delayed win rule that is evaluated with the execution victim.
 *
 * @param registeredRoleId              original role that registered the effect
 * @param winningTeam                   team that wins if the victim belongs to that team
 * @param priority                      Win priority layer
 * @param ruleId                        rule identifier
 * @param descriptionTranslationKey     translation key for the player-facing statement
 * @param expiry predetermined expiry rule
 */
public record ExecutionRegistrationWinCommitment(String registeredRoleId,
                                                 Team winningTeam,
                                                 WinPriority priority,
                                                 String ruleId,
                                                 String descriptionTranslationKey,
                                                 CommittedEffectExpiry expiry) {
}
