/*
 * Request data for borrowing another role's ability, tagged with the round it was selected.
 */
package net.dornerex.veiled.game.mechanics.action.effect.role;

import java.util.UUID;

public record BorrowAbilityEffect(UUID owner, String copiedRoleId, String abilityId,
                                  int selectedRound) {}
