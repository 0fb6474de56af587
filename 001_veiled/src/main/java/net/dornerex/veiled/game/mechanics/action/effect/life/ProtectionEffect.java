package net.dornerex.veiled.game.mechanics.action.effect.life;

import java.util.UUID;

import net.dornerex.veiled.game.mechanics.death.model.DeathCause;
import net.dornerex.veiled.game.mechanics.death.rules.LethalAttackScope;

/**
 * A lethal-protection attempt emitted by an ability.
 *
 * <p>The three-argument constructor protects against any lethal attack scope.
 */
public record ProtectionEffect(UUID source, UUID target, String abilityId,
                               LethalAttackScope scope) {
    public ProtectionEffect(UUID source, UUID target, String abilityId) {
        this(source, target, abilityId, LethalAttackScope.ANY);
    }
    /**
     * Only the scope is tested here. The protected target and the policy's ignoresProtection flag
     * are not consulted by this method.
     */
    public boolean blocks(DeathCause cause, LethalAttempt attempt) {
        return scope.matches(cause, attempt);
    }
}
