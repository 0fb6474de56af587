/*
 * Moves lethal attempts aimed at a protected player onto a redirect target, limited to one attack
 * scope.
 */
package net.dornerex.veiled.game.mechanics.action.effect.life;

import java.util.UUID;

import net.dornerex.veiled.game.mechanics.death.model.DeathCause;
import net.dornerex.veiled.game.mechanics.death.rules.LethalAttackScope;

public record LethalRedirectEffect(UUID source, UUID protectedTarget, UUID redirectTarget,
        String abilityId, LethalAttackScope scope) {

    public boolean matches(DeathCause cause, LethalAttempt attempt, UUID currentTarget) {
        // Compares against the caller's current target, not attempt.target(), and never matches a
        // non-replaceable attempt such as UNSTOPPABLE.
        return protectedTarget.equals(currentTarget) && attempt.policy().replaceable()
                && scope.matches(cause, attempt);
    }
}
