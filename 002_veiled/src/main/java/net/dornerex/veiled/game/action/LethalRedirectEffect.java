/*
 * Redirects lethal attacks aimed at a protected target toward another player, limited to attacks
 * within its scope.
 */
package net.dornerex.veiled.game.action;

import java.util.UUID;

import net.dornerex.veiled.game.DeathCause;
import net.dornerex.veiled.game.death.LethalAttackScope;

public record LethalRedirectEffect(UUID source,
                                   UUID protectedTarget,
                                   UUID redirectTarget,
                                   String abilityId,
                                   LethalAttackScope scope) {
    /**
     * Matches only when the attack currently lands on the protected target, its policy is
     * replaceable (so UNSTOPPABLE attempts are never redirected), and the scope accepts the cause
     * and attempt.
     */
    public boolean matches(DeathCause cause, LethalAttempt attempt, UUID currentTarget) {
        return protectedTarget.equals(currentTarget)
                && attempt.policy().replaceable()
                && scope.matches(cause, attempt);
    }
}
