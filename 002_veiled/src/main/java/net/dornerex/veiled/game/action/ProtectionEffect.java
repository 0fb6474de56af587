/*
 * Records a protection a source grants a target through an ability, limited to a scope of lethal
 * attacks; blocks asks that scope whether a cause and attempt match.
 */
package net.dornerex.veiled.game.action;

import java.util.UUID;

import net.dornerex.veiled.game.DeathCause;
import net.dornerex.veiled.game.death.LethalAttackScope;

public record ProtectionEffect(UUID source, UUID target, String abilityId, LethalAttackScope scope) {
    /**
     * Defaults the scope to ANY.
     */
    public ProtectionEffect(UUID source, UUID target, String abilityId) {
        this(source, target, abilityId, LethalAttackScope.ANY);
    }

    /** @return whether this protection's scope matches the attack */
    public boolean blocks(DeathCause cause, LethalAttempt attempt) {
        return scope.matches(cause, attempt);
    }
}
