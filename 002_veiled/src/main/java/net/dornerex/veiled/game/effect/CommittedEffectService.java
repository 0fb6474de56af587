/*
 * Keeps the per-session lists of effects that abilities have committed: scheduled lethal attacks,
 * execution wins, registration-based wins and execution pardons. takeDueLethals drains scheduled
 * lethals by round and step, and interceptExecution may cancel an execution through a pardon. For
 * an execution, prepareExecutionRegistrationMatches first finds the registration effects that the
 * victim matches. commitExecutionRegistrationMatches then turns them into execution wins if the
 * record shows a death. activeWinClaims reports wins backed by ledger executions, and
 * expireEndOfDay drops entries bound to past rounds.
 */
package net.dornerex.veiled.game.effect;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.ability.ResolutionStep;
import net.dornerex.veiled.game.death.DeathRequest;
import net.dornerex.veiled.game.win.WinClaim;

public final class CommittedEffectService {
    private final GameSession session;
    /**
     * The lists are mutable, and the getters below return immutable copies so that callers cannot
     * change this state.
     */
    private final List<ScheduledLethalEffect> scheduledLethals = new ArrayList<>();
    private final List<ExecutionWinEffect> executionWins = new ArrayList<>();
    private final List<ExecutionRegistrationWinEffect> executionRegistrationWins = new ArrayList<>();
    private final List<ExecutionPardonEffect> pardons = new ArrayList<>();

    public CommittedEffectService(GameSession session) {
        this.session = session;
    }

    public void schedule(ScheduledLethalEffect effect) {
        scheduledLethals.add(effect);
    }

    public void addWinEffect(ExecutionWinEffect effect) {
        executionWins.add(effect);
    }

    public void addExecutionRegistrationWin(ExecutionRegistrationWinEffect effect) {
        executionRegistrationWins.add(effect);
    }

    public void addPardon(ExecutionPardonEffect effect) {
        pardons.add(effect);
    }

    public List<ScheduledLethalEffect> scheduledLethals() { return List.copyOf(scheduledLethals); }

    public List<ExecutionWinEffect> executionWins() { return List.copyOf(executionWins); }

    public List<ExecutionRegistrationWinEffect> executionRegistrationWins() { return List.copyOf(executionRegistrationWins); }

    public List<ExecutionPardonEffect> pardons() { return List.copyOf(pardons); }

    /**
     * Takes only the effects whose round and step both equal the arguments and removes them, so
     * each effect is handed out once.
     */
    public List<ScheduledLethalEffect> takeDueLethals(int round, ResolutionStep step) {
        List<ScheduledLethalEffect> due = scheduledLethals.stream()
                .filter(effect -> effect.resolveRound() == round && effect.resolveStep() == step)
                .toList();
        scheduledLethals.removeAll(due);
        return due;
    }

    /**
     * Returns a non-execution request unchanged. It returns null when a live pardon covers the
     * victim and the pardon owner's registration query resolves the victim as good.
     */
    public DeathRequest interceptExecution(DeathRequest request) {
        if (request.cause() != net.dornerex.veiled.game.DeathCause.EXECUTION) {
            return request;
        }
        for (ExecutionPardonEffect pardon : List.copyOf(pardons)) {
            // A pardon still holds during its last round: with expiresAfterRound 4, it applies in
            // rounds 1 to 4.
            if (pardon.target().equals(request.victim()) && session.round() <= pardon.expiresAfterRound()) {
                net.dornerex.veiled.game.information.registration.RegistrationQueryScope query =
                        session.registration().beginQuery(pardon.source().actor());
                var identity = query.resolve(request.victim());
                // Each registration check is logged as a causal fact, whether or not the pardon
                // ends up applying.
                for (var trace : query.trace()) {
                    session.ledger().causalFact(session.factContext(), new net.dornerex.veiled.game.history.RegistrationCheckRecord(
                            pardon.source().actor(), pardon.source().abilityInstanceId(),
                            pardon.source().abilityId(), trace.subject(), trace));
                }
                // Only a good-team identity ends the search. Otherwise the loop tries the next
                // pardon, and the request comes back if none applies.
                if (identity.team() == net.dornerex.veiled.game.role.Team.GOOD) {
                    return null;
                }
            }
        }
        return request;
    }

    /**
     * Each live effect runs a registration query on the victim from its owner's view and logs the
     * traces. It matches when the victim registers as the effect's role id.
     */
    public List<ExecutionRegistrationWinEffect> prepareExecutionRegistrationMatches(java.util.UUID victim) {
        List<ExecutionRegistrationWinEffect> matches = new ArrayList<>();
        for (ExecutionRegistrationWinEffect effect : executionRegistrationWins) {
            // Because && binds tighter than ||, this skips round-bound effects past their round,
            // or owner-bound ones whose owner is dead or died since the tick; PERMANENT effects
            // are never skipped.
            if (effect.expiry() == CommittedEffectExpiry.END_OF_ROUND && session.round() > effect.expiresAfterRound()
                    || effect.expiry() == CommittedEffectExpiry.OWNER_DEATH
                        && (!session.player(effect.source().actor()).alive()
                            || session.ledger().diedAfter(effect.source().actor(), effect.ownerLifeSinceTick()))) {
                continue;
            }
            var query = session.registration().beginQuery(effect.source().actor());
            var registered = query.resolve(victim);
            for (var trace : query.trace()) {
                session.ledger().causalFact(session.factContext(), new net.dornerex.veiled.game.history.RegistrationCheckRecord(
                        effect.source().actor(), effect.source().abilityInstanceId(),
                        effect.source().abilityId(), trace.subject(), trace));
            }
            if (registered.roleId().equals(effect.registeredRoleId())) matches.add(effect);
        }
        return List.copyOf(matches);
    }

    public void commitExecutionRegistrationMatches(
            net.dornerex.veiled.game.history.ExecutionRecord execution,
            List<ExecutionRegistrationWinEffect> matches) {
        // Nothing is committed unless the execution actually killed its target.
        if (!execution.died()) return;
        for (ExecutionRegistrationWinEffect effect : matches) {
            // An owner who is the executed player gains no win from their own effect.
            if (effect.source().actor().equals(execution.player())) continue;
            // Owner-death effects carry their tick forward so the new win lapses the same way;
            // other expiries pass null.
            Long ownerDeathTick = effect.expiry() == CommittedEffectExpiry.OWNER_DEATH ? effect.ownerLifeSinceTick() : null;
            addWinEffect(new ExecutionWinEffect(effect.source(), execution.player(), execution.nominationId(),
                    effect.expiresAfterRound(), effect.winningTeam(), effect.priority(), effect.ruleId(),
                    effect.descriptionTranslationKey(), ownerDeathTick));
        }
    }

    /**
     * Claims a win for each live effect when any ledger execution killed its target. If the effect
     * names a nomination, that execution must also carry the same nomination id.
     */
    public List<WinClaim> activeWinClaims() {
        List<WinClaim> claims = new ArrayList<>();
        for (ExecutionWinEffect effect : executionWins) {
            // Expired effects are skipped here but stay in the list until expireEndOfDay.
            if (session.round() > effect.expiresAfterRound()
                    || effect.ownerDeathExpiryAfterTick() != null
                        && session.ledger().diedAfter(effect.source().actor(), effect.ownerDeathExpiryAfterTick())) continue;
            boolean satisfied = session.ledger().executions().stream()
                    .anyMatch(execution -> execution.died()
                            && execution.player().equals(effect.executionTarget())
                            && (effect.nominationId() == null
                                || java.util.Objects.equals(execution.nominationId(), effect.nominationId())));
            if (satisfied) {
                claims.add(new WinClaim(effect.winningTeam(), effect.priority(), effect.ruleId(),
                        effect.descriptionTranslationKey(), effect.source().actor(), effect.source().roleId()));
            }
        }
        return List.copyOf(claims);
    }

    /**
     * Drops entries whose last round is before the given one: with round 5, an effect valid
     * through 4 goes and one through 5 stays. Registration wins with other expiries stay
     * regardless.
     */
    public void expireEndOfDay(int round) {
        executionWins.removeIf(effect -> effect.expiresAfterRound() < round);
        executionRegistrationWins.removeIf(effect ->
                effect.expiry() == CommittedEffectExpiry.END_OF_ROUND && effect.expiresAfterRound() < round);
        pardons.removeIf(effect -> effect.expiresAfterRound() < round);
    }
}
