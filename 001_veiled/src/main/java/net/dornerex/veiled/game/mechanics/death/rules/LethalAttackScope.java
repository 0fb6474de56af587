/*
 * Predicates that classify a lethal attempt by its death cause. Each constant overrides matches,
 * from accepting any attempt down to night kills narrowed by source team or attack kind.
 */
package net.dornerex.veiled.game.mechanics.death.rules;

import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.mechanics.action.effect.life.LethalAttempt;
import net.dornerex.veiled.game.mechanics.death.model.AttackKind;
import net.dornerex.veiled.game.mechanics.death.model.DeathCause;

public enum LethalAttackScope {
    ANY { public boolean matches(DeathCause cause, LethalAttempt attempt) { return true; } },
    NIGHT_KILL {
        public boolean matches(DeathCause cause, LethalAttempt attempt) {
            return cause == DeathCause.NIGHT_KILL;
        }
    },
    /**
     * A null source role yields false instead of an exception, so night kills with no known source
     * role never match.
     */
    EVIL_NIGHT_KILL {
        public boolean matches(DeathCause cause, LethalAttempt attempt) {
            return cause == DeathCause.NIGHT_KILL
                && attempt.sourceRole() != null
                && attempt.sourceRole().team() == Team.BAD;
        }
    },
    /**
     * Looks only at attack kind; the source role is not consulted.
     */
    INSTIGATOR_NIGHT_KILL {
        public boolean matches(DeathCause cause, LethalAttempt attempt) {
            return cause == DeathCause.NIGHT_KILL
                && attempt.attackKind() == AttackKind.DEMON_NIGHT_KILL;
        }
    };

    public abstract boolean matches(DeathCause cause, LethalAttempt attempt);
}
