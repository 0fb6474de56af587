/*
 * Sorts lethal attempts into scopes, with each constant supplying its own matches test. ANY
 * accepts everything, and the others require a night kill. The narrower two also need a bad-team
 * source role or a demon night-kill attack kind.
 */
package net.dornerex.veiled.game.death;

import net.dornerex.veiled.game.DeathCause;
import net.dornerex.veiled.game.action.LethalAttempt;
import net.dornerex.veiled.game.role.Team;

public enum LethalAttackScope {
    ANY {
        @Override
        public boolean matches(DeathCause cause, LethalAttempt attempt) {
            return true;
        }
    },
    NIGHT_KILL {
        @Override
        public boolean matches(DeathCause cause, LethalAttempt attempt) {
            return cause == DeathCause.NIGHT_KILL;
        }
    },
    EVIL_NIGHT_KILL {
        @Override
        public boolean matches(DeathCause cause, LethalAttempt attempt) {
            // A null source role makes the test fail instead of throwing.
            return cause == DeathCause.NIGHT_KILL
                    && attempt.sourceRole() != null
                    && attempt.sourceRole().team() == Team.BAD;
        }
    },
    INSTIGATOR_NIGHT_KILL {
        @Override
        public boolean matches(DeathCause cause, LethalAttempt attempt) {
            return cause == DeathCause.NIGHT_KILL
                    && attempt.attackKind() == AttackKind.DEMON_NIGHT_KILL;
        }
    };

    public abstract boolean matches(DeathCause cause, LethalAttempt attempt);
}
