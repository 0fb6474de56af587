/*
 * A win that becomes an execution win when the executed player registers as the given role; expiry
 * chooses the round or owner-life limit.
 */
package net.dornerex.veiled.game.effect;

public record ExecutionRegistrationWinEffect(
        CommittedEffectSource source,
        String registeredRoleId,
        net.dornerex.veiled.game.role.Team winningTeam,
        net.dornerex.veiled.game.win.WinPriority priority,
        String ruleId,
        String descriptionTranslationKey,
        CommittedEffectExpiry expiry,
        int expiresAfterRound,
        long ownerLifeSinceTick
) {
}
