/*
 * Supplies the death interceptor that lets a potential man push an attack aimed at them onto
 * another living player, chosen at random by archetype. It also supplies the follow-up that makes
 * a successor into an imp after deaths. redirect() writes a RedirectedAttack fact to the session
 * ledger only when the new target is an instigator. redirectFact() later finds that fact again
 * from the dead player's request, and finalized() reads it to credit the original potential man in
 * the succession record. The ledger fact written during interception is therefore the only link
 * between the two phases.
 */
package net.dornerex.veiled.game.content.core.roles.policies;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.game.content.core.InstigatorSuccessionRules;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.history.role.HistoricalIdentity;
import net.dornerex.veiled.game.history.role.SuccessionRecord;
import net.dornerex.veiled.game.mechanics.action.effect.role.RoleTransformEffect;
import net.dornerex.veiled.game.mechanics.death.model.DeathRecord;
import net.dornerex.veiled.game.mechanics.death.model.DeathRequest;
import net.dornerex.veiled.game.mechanics.death.model.SuccessionCause;
import net.dornerex.veiled.game.mechanics.death.rules.DeathInterception;
import net.dornerex.veiled.game.mechanics.death.rules.DeathInterceptor;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

public final class CorePotentialManRules {
    private CorePotentialManRules() {}

    /**
     * History fact for an instigator redirection: originalVictim is the potential man, instigator
     * is the player who received the attack, and request is the retargeted request that
     * redirectFact compares against.
     */
    public record RedirectedAttack(UUID originalVictim, UUID instigator, int round, SuccessionCause cause,
            HistoricalIdentity originalIdentity, DeathRequest request) implements HistoryFact {}

    public static DeathInterceptor redirect() {
        return (context, request) -> {
            // Only a replaceable request against the owner that has at least one source is
            // eligible; any other request passes through unchanged.
            if (request.replaceable() && request.victim().equals(context.owner().id()) && !request.sources().isEmpty()) {
                int roll = context.session().random().betweenInclusive(0, 11); // 4/12 unchanged, 3/12 burdener, 3/12 accomplice, 2/12 instigator
                if (roll < 4) return new DeathInterception.Unchanged(request);
                // Example: roll 5 fails roll < 4 and passes roll < 7, giving BURDENER; roll 8
                // gives ACCOMPLICE; rolls 10 and 11 give INSTIGATOR.
                RoleArchetype archetype = roll < 7 ? RoleArchetype.BURDENER : roll < 10 ? RoleArchetype.ACCOMPLICE : RoleArchetype.INSTIGATOR;
                // Candidates are the other living players, in seat order, who hold the rolled
                // archetype; instigators must also pass potentialManCanRedirectTo. With no
                // candidate the attack stays on the owner, so redirection happens less often than
                // the roll alone suggests.
                List<GamePlayer> candidates = context.session().playersBySeat().stream()
                        .filter(player -> player.alive() && !player.id().equals(context.owner().id()) && player.role().definition().archetype() == archetype)
                        .filter(player -> archetype != RoleArchetype.INSTIGATOR
                                || InstigatorSuccessionRules.potentialManCanRedirectTo(context.session(), player.id()))
                        .toList();
                if (candidates.isEmpty()) return new DeathInterception.Unchanged(request);
                GamePlayer target = context.session().random().choose(candidates);
                // Only an instigator retarget carries POTENTIAL_MAN_REDIRECTION as its succession
                // cause; other archetypes get null.
                DeathRequest redirected = request.retarget(target.id(),
                        archetype == RoleArchetype.INSTIGATOR ? SuccessionCause.POTENTIAL_MAN_REDIRECTION : null);
                if (archetype == RoleArchetype.INSTIGATOR) {
                    context.session().ledger().causalFact(context.session().factContext(),
                            new RedirectedAttack(context.owner().id(), target.id(), context.session().round(),
                                    SuccessionCause.POTENTIAL_MAN_REDIRECTION,
                                    HistoricalIdentity.from(context.owner()), redirected));
                }
                return new DeathInterception.Redirected(redirected);
            }
            return new DeathInterception.Unchanged(request);
        };
    }

    /**
     * Returns the single RedirectedAttack whose receiving instigator is this request's victim and
     * whose stored request equals this one or shares an execution id with it. Zero matches and two
     * or more matches both give empty, so an ambiguous history credits no potential man.
     */
    public static Optional<RecordedFact<RedirectedAttack>> redirectFact(GameSession session, DeathRequest request) {
        List<RecordedFact<RedirectedAttack>> matches = session.ledger().facts(RedirectedAttack.class).stream()
                .filter(fact -> {
                    RedirectedAttack attack = fact.value();
                    return attack.instigator().equals(request.victim())
                            && (attack.request().equals(request) || !request.executionIds().isEmpty()
                            && attack.request().executionIds().stream().anyMatch(request.executionIds()::contains));
                })
                .toList();
        return matches.size() == 1 ? Optional.of(matches.getFirst()) : Optional.empty();
    }

    /**
     * For each death, a random imp fallback candidate, if any exists, is transformed into an imp.
     * A found redirect fact supplies the original potential man and its ledger id; without it both
     * are null and the id is 0. Each transform is enqueued as its own batch, in death order.
     */
    public static void finalized(GameSession session, List<DeathRecord> deaths, Map<UUID, DeathRequest> requests) {
        for (DeathRecord death : deaths) {
            List<GamePlayer> candidates = InstigatorSuccessionRules.potentialManImpFallbackCandidates(
                    session, death, requests.get(death.victim()));
            if (candidates.isEmpty()) continue;
            GamePlayer successor = session.random().choose(candidates);
            HistoricalIdentity predecessor = HistoricalIdentity.from(session.player(death.victim()));
            DeathRequest request = requests.get(death.victim());
            RecordedFact<RedirectedAttack> redirect = redirectFact(session, request).orElse(null);
            HistoricalIdentity original = redirect == null ? null : redirect.value().originalIdentity();
            var event = session.roles().transformWithHistory(
                    new RoleTransformEffect(original == null ? null : original.player(),
                            successor.id(), "imp", predecessor, death, null),
                    new SuccessionRecord.PotentialManRedirection(original, redirect == null ? 0L : redirect.id()), null);
            session.resolution().enqueueBatch(List.of(event));
        }
    }
}
