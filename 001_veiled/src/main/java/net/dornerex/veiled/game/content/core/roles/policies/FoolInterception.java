/*
 * Gives the fool a one-time escape from death. The first replaceable request against the owner is
 * answered by dropping its first attempt, and a FoolSaved fact in the session ledger marks the
 * save as used.
 */
package net.dornerex.veiled.game.content.core.roles.policies;

import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.history.action.ActionExecutionId;
import net.dornerex.veiled.game.history.role.HistoricalIdentity;
import net.dornerex.veiled.game.mechanics.death.model.DeathRequest;
import net.dornerex.veiled.game.mechanics.death.rules.DeathInterception;
import net.dornerex.veiled.game.mechanics.death.rules.DeathInterceptionContext;
import net.dornerex.veiled.game.mechanics.death.rules.DeathInterceptor;

public final class FoolInterception {
    private FoolInterception() {}

    public record FoolSaved(
            UUID player,
            HistoricalIdentity identity,
            Set<ActionExecutionId> preventedExecutions
    ) implements HistoryFact {
        /**
         * Set.copyOf makes the prevented executions immutable and rejects null elements.
         */
        public FoolSaved {
            preventedExecutions = Set.copyOf(preventedExecutions);
        }
    }

    public static DeathInterceptor foolInterception() {
        return new DeathInterceptor() {
            @Override
            public int order() {
                // Position among death interceptors; 10 below the forgetful interceptor's 110.
                return 100;
            }

            @Override
            public DeathInterception intercept(DeathInterceptionContext context, DeathRequest request) {
                // Use is detected by scanning the whole ledger timeline for a FoolSaved fact with
                // the owner's id, so the save is tied to the player, not the role instance.
                boolean used = context.session().ledger().timeline().stream().map(fact -> fact.value())
                        .anyMatch(fact -> fact instanceof FoolSaved saved && saved.player().equals(context.owner().id()));
                if (request.replaceable() && request.victim().equals(context.owner().id()) && !used) {
                    context.session().ledger().causalFact(context.session().factContext(),
                            new FoolSaved(context.owner().id(), HistoricalIdentity.from(context.owner()),
                                    request.onlyFirstAttempt().executionIds()));
                    // With no attempts left the owner is simply protected; otherwise the remaining
                    // attempts still go ahead against them.
                    return request.remainingAttempts() == null
                            ? new DeathInterception.Protected()
                            : new DeathInterception.PreventedFirst(request.remainingAttempts());
                }
                return new DeathInterception.Unchanged(request);
            }
        };
    }
}
