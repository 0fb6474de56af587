/*
 * Holds per-session effects that abilities have committed for later: scheduled night lethals,
 * execution win conditions, registration-based win conditions and execution pardons. Effects enter
 * through schedule and the add methods; takeDueLethals removes and returns lethals whose night
 * step has come. Around an execution, interceptExecution may cancel it by pardon, and
 * prepareExecutionRegistrationMatches must run before the death so
 * commitExecutionRegistrationMatches can turn its matches into concrete win effects.
 * activeWinClaims reads the win effects against the ledger, and expireEndOfDay prunes stale
 * entries; all four lists are mutable state shared by these calls.
 */
package net.dornerex.veiled.game.mechanics.effect;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.history.information.RegistrationCheckRecord;
import net.dornerex.veiled.game.history.life.ExecutionRecord;
import net.dornerex.veiled.game.history.role.HistoricalIdentity;
import net.dornerex.veiled.game.knowledge.information.registration.RegistrationIdentity;
import net.dornerex.veiled.game.knowledge.information.registration.RegistrationPurpose;
import net.dornerex.veiled.game.knowledge.information.registration.RegistrationQueryScope;
import net.dornerex.veiled.game.knowledge.information.registration.RegistrationResolution;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionStep;
import net.dornerex.veiled.game.mechanics.death.model.DeathCause;
import net.dornerex.veiled.game.mechanics.death.model.DeathRequest;
import net.dornerex.veiled.game.mechanics.death.model.ExecutionProtectionPrevented;
import net.dornerex.veiled.game.mechanics.schedule.PhaseOccurrence;
import net.dornerex.veiled.game.mechanics.win.model.WinClaim;
import net.dornerex.veiled.game.session.state.GameSession;

public final class CommittedEffectService {
    private final GameSession session;
    /**
     * Entries leave only through takeDueLethals; expireEndOfDay does not touch them.
     */
    private final List<ScheduledLethalEffect> scheduledLethals = new ArrayList<>();
    private final List<ExecutionWinEffect> executionWins = new ArrayList<>();
    /**
     * Not yet bound to a victim; each becomes an ExecutionWinEffect once a matching execution
     * kills.
     */
    private final List<ExecutionRegistrationWinEffect> executionRegistrationWins = new ArrayList<>();
    private final List<ExecutionPardonEffect> pardons = new ArrayList<>();

    public CommittedEffectService(GameSession session) { this.session = session; }
    public void schedule(ScheduledLethalEffect effect) { scheduledLethals.add(effect); }
    public void addWinEffect(ExecutionWinEffect effect) { executionWins.add(effect); }
    public void addExecutionRegistrationWin(ExecutionRegistrationWinEffect effect) { executionRegistrationWins.add(effect); }
    public void addPardon(ExecutionPardonEffect effect) { pardons.add(effect); }
    /**
     * Getters return immutable snapshots, so callers cannot change the service's lists through
     * them.
     */
    public List<ScheduledLethalEffect> scheduledLethals() { return List.copyOf(scheduledLethals); }
    public List<ExecutionWinEffect> executionWins() { return List.copyOf(executionWins); }
    public List<ExecutionRegistrationWinEffect> executionRegistrationWins() { return List.copyOf(executionRegistrationWins); }
    public List<ExecutionPardonEffect> pardons() { return List.copyOf(pardons); }

    /**
     * Due-ness is decided by session.schedule().isDue, comparing the effect's night-step
     * occurrence (resolveRound, resolveStep) with the one for the given round and step.
     */
    public List<ScheduledLethalEffect> takeDueLethals(int round, ResolutionStep step) {
        List<ScheduledLethalEffect> due = scheduledLethals.stream()
            .filter(effect -> session.schedule().isDue(
                PhaseOccurrence.nightStep(effect.resolveRound(), effect.resolveStep()),
                PhaseOccurrence.nightStep(round, step))).toList();
        // Removing what was returned hands each scheduled lethal out at most once; a second call
        // for the same step finds nothing new.
        scheduledLethals.removeAll(due);
        return due;
    }

    /// Returns null when a pardon prevents the execution.
    public DeathRequest interceptExecution(DeathRequest request) {
        // Only execution deaths can be pardoned; any other cause passes through untouched.
        if (request.cause() != DeathCause.EXECUTION) return request;
        // Looping over a copy keeps iteration valid even if the pardon list changes during the
        // calls below.
        for (ExecutionPardonEffect pardon : List.copyOf(pardons)) {
            if (!pardon.target().equals(request.victim())) continue;
            // A pardon holds through expiresAfterRound inclusive: with 3, it applies in round 3
            // but not in round 4. Expired pardons are skipped here, not removed.
            if (session.round() <= pardon.expiresAfterRound()) {
                // Resolves how the victim registers from the pardon source's point of view and
                // logs every resolution step as a causal fact before deciding.
                RegistrationQueryScope query = session.registration().beginQuery(pardon.source().actor(), RegistrationPurpose.ABILITY_RULE);
                RegistrationIdentity identity = query.resolve(request.victim());
                for (RegistrationResolution trace : query.trace()) session.ledger().causalFact(session.factContext(), new RegistrationCheckRecord(pardon.source().actor(), pardon.source().abilityInstanceId(), pardon.source().abilityId(), trace.subject(), trace));
                // Only a GOOD registration saves the victim, returning null at the first such
                // pardon; any other team moves on to the next pardon.
                if (identity.team() == Team.GOOD) {
                    // The source's historical identity repeats its role id in all three role
                    // slots, along with its generation and team.
                    session.ledger().causalFact(session.factContext(), new ExecutionProtectionPrevented(request.victim(), pardon.source().actor(), pardon.source().abilityId(), new HistoricalIdentity(pardon.source().actor(), pardon.source().roleGeneration(), pardon.source().roleId(), pardon.source().roleId(), pardon.source().roleId(), pardon.source().team()), HistoricalIdentity.from(session.player(request.victim()))));
                    return null;
                }
            }
        }
        return request;
    }

    public List<ExecutionRegistrationWinEffect> prepareExecutionRegistrationMatches(UUID victim) {
        List<ExecutionRegistrationWinEffect> matches = new ArrayList<>();
        for (ExecutionRegistrationWinEffect effect : executionRegistrationWins) {
            // Skips END_OF_ROUND effects past their round and OWNER_DEATH effects whose owner is
            // dead or has a ledger death after ownerLifeSinceTick; PERMANENT effects are always
            // checked.
            if ((effect.expiry() == CommittedEffectExpiry.END_OF_ROUND && session.round() > effect.expiresAfterRound())
                || (effect.expiry() == CommittedEffectExpiry.OWNER_DEATH && (!session.player(effect.source().actor()).alive()
                || session.ledger().diedAfter(effect.source().actor(), effect.ownerLifeSinceTick())))) continue;
            // Asks how the victim registers for win evaluation from each effect owner's view, logs
            // the trace, and matches when the registered role id equals registeredRoleId.
            RegistrationQueryScope query = session.registration().beginQuery(effect.source().actor(), RegistrationPurpose.WIN_EVALUATION);
            RegistrationIdentity registered = query.resolve(victim);
            for (RegistrationResolution trace : query.trace()) session.ledger().causalFact(session.factContext(), new RegistrationCheckRecord(effect.source().actor(), effect.source().abilityInstanceId(), effect.source().abilityId(), trace.subject(), trace));
            if (registered.roleId().equals(effect.registeredRoleId())) matches.add(effect);
        }
        return List.copyOf(matches);
    }

    /**
     * Expects the matches prepared for the same victim; nothing is added unless the execution
     * actually killed.
     */
    public void commitExecutionRegistrationMatches(ExecutionRecord execution, List<ExecutionRegistrationWinEffect> matches) {
        if (!execution.died()) return;
        for (ExecutionRegistrationWinEffect effect : matches) {
            // An owner executed by its own matching effect gains no win effect from it.
            if (effect.source().actor().equals(execution.player())) continue;
            // OWNER_DEATH effects pass their life-start tick on as the new effect's owner-death
            // cutoff; other expiries pass null, so owner death is then ignored.
            Long ownerDeathTick = effect.expiry() == CommittedEffectExpiry.OWNER_DEATH ? Long.valueOf(effect.ownerLifeSinceTick()) : null;
            addWinEffect(new ExecutionWinEffect(effect.source(), execution.player(), execution.nominationId(), effect.expiresAfterRound(), effect.winningTeam(), effect.priority(), effect.ruleId(), effect.descriptionTranslationKey(), ownerDeathTick));
        }
    }

    /**
     * A claim is built for each win effect still in force whose target died in a recorded
     * execution.
     */
    public List<WinClaim> activeWinClaims() {
        List<WinClaim> claims = new ArrayList<>();
        for (ExecutionWinEffect effect : executionWins) {
            // Drops effects past their round and, when an owner-death cutoff is set, those whose
            // owner died after that tick.
            if (session.round() > effect.expiresAfterRound()) continue;
            if (effect.ownerDeathExpiryAfterTick() != null
                && session.ledger().diedAfter(effect.source().actor(), effect.ownerDeathExpiryAfterTick())) continue;
            // A null nominationId accepts an execution of the target from any nomination;
            // otherwise the nomination ids must be equal.
            boolean satisfied = session.ledger().executions().stream().anyMatch(execution ->
                execution.died() && execution.player().equals(effect.executionTarget())
                    && (effect.nominationId() == null || Objects.equals(execution.nominationId(), effect.nominationId())));
            if (satisfied) claims.add(new WinClaim(effect.winningTeam(), effect.priority(), effect.ruleId(), effect.descriptionTranslationKey(), effect.source().actor(), effect.source().roleId(), new HistoricalIdentity(effect.source().actor(), effect.source().roleGeneration(), effect.source().roleId(), effect.source().roleId(), effect.source().roleId(), effect.source().team())));
        }
        return List.copyOf(claims);
    }

    /**
     * Removes entries whose last round is before the given one: with round 4, an effect expiring
     * after round 3 goes and one after round 4 stays. Registration wins are pruned only when
     * END_OF_ROUND; scheduled lethals are left alone.
     */
    public void expireEndOfDay(int round) {
        executionWins.removeIf(effect -> effect.expiresAfterRound() < round);
        executionRegistrationWins.removeIf(effect -> effect.expiry() == CommittedEffectExpiry.END_OF_ROUND && effect.expiresAfterRound() < round);
        pardons.removeIf(effect -> effect.expiresAfterRound() < round);
    }
}
