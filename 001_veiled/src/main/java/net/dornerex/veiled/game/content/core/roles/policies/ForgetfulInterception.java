/*
 * Gives the forgetful role one postponement of death. The first attempt of a replaceable request
 * against the owner is handed to the session schedule, and any remaining attempts continue as
 * usual.
 */
package net.dornerex.veiled.game.content.core.roles.policies;

import net.dornerex.veiled.game.mechanics.death.model.DeathRequest;
import net.dornerex.veiled.game.mechanics.death.rules.DeathInterception;
import net.dornerex.veiled.game.mechanics.death.rules.DeathInterceptionContext;
import net.dornerex.veiled.game.mechanics.death.rules.DeathInterceptor;
import net.dornerex.veiled.game.mechanics.schedule.ScheduledDeath;

public final class ForgetfulInterception {
    private ForgetfulInterception() {}

    public static DeathInterceptor forgetfulInterception() {
        return new DeathInterceptor() {
            @Override
            public int order() {
                return 110;
            }

            @Override
            public DeathInterception intercept(DeathInterceptionContext context, DeathRequest request) {
                // Use is detected by any ScheduledDeath fact in the ledger whose request victim is
                // the owner. Once such a fact exists, later requests go through unchanged.
                boolean used = context.session().ledger().timeline().stream().map(fact -> fact.value())
                        .anyMatch(fact -> fact instanceof ScheduledDeath death
                                && death.request().victim().equals(context.owner().id()));
                if (request.replaceable() && request.victim().equals(context.owner().id()) && !used) {
                    return new DeathInterception.Deferred(
                            context.session().schedule().postpone(request.onlyFirstAttempt()),
                            request.remainingAttempts());
                }
                return new DeathInterception.Unchanged(request);
            }
        };
    }
}
