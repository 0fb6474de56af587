/*
 * Decides when the match is won and controls the order of death announcements. checkWinConditions
 * commits a single outcome once the resolution is stable and choices allow it, then writes it to
 * the ledger, the journal and the audit. Deaths arrive through onDeathsFinalized and stay pending.
 * During the return-home and night phases they stay hidden and each victim is owed a private
 * notice; in other phases the life state is revealed at once. announceDeaths later turns pending
 * deaths into numbered public announcements, and a revival cancels a pending death.
 */
package net.dornerex.veiled.game.session.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.dornerex.veiled.game.history.outcome.MatchOutcomeRecord;
import net.dornerex.veiled.game.history.output.CommittedHistoryBatch;
import net.dornerex.veiled.game.history.role.PlayerFinalState;
import net.dornerex.veiled.game.history.role.RoleSnapshot;
import net.dornerex.veiled.game.knowledge.presentation.PublicDeathAnnouncement;
import net.dornerex.veiled.game.mechanics.death.model.DeathEventId;
import net.dornerex.veiled.game.mechanics.death.model.DeathRecord;
import net.dornerex.veiled.game.mechanics.win.evidence.ResultContextRecorder;
import net.dornerex.veiled.game.mechanics.win.evidence.VictoryEvidenceRecorder;
import net.dornerex.veiled.game.mechanics.win.evidence.WinTraceRecorder;
import net.dornerex.veiled.game.mechanics.win.model.WinDecision;
import net.dornerex.veiled.game.mechanics.win.rules.WinConditionEvaluator;
import net.dornerex.veiled.game.session.contract.MatchNotice;

/** Owns the match outcome and the announcement of deaths. */
final class SessionOutcome {
    private final GameSession session;
    private final WinConditionEvaluator winConditions;
    /**
     * Set once by checkWinConditions and never cleared, so every later check returns true at once.
     */
    private GameOutcome outcome;
    private WinDecision committedDecision;
    private final WinTraceRecorder winTrace = new WinTraceRecorder();
    private final ResultContextRecorder resultContext = new ResultContextRecorder();
    /**
     * Unannounced death per victim; a later death of the same victim replaces the earlier record.
     */
    private final Map<UUID, DeathRecord> pendingDeaths = new HashMap<>();
    /**
     * Death event whose private notice a victim is still owed; filled only while life changes are
     * concealed.
     */
    private final Map<UUID, DeathEventId> pendingPrivateNotices = new HashMap<>();
    /**
     * Append-only; its size gives the next announcement index.
     */
    private final List<PublicDeathAnnouncement> publicDeathAnnouncements = new ArrayList<>();
    /**
     * Batch being announced; it is set before any notice goes out, so a call that stops midway
     * resumes it without adding a second announcement.
     */
    private PendingPublicReveal pendingReveal;

    private record PendingPublicReveal(PublicDeathAnnouncement announcement, List<DeathRecord> deaths) {
    }

    List<PublicDeathAnnouncement> publicDeathAnnouncements() {
        return List.copyOf(publicDeathAnnouncements);
    }

    SessionOutcome(GameSession session) {
        this.session = session;
        this.winConditions = new WinConditionEvaluator(session);
    }

    boolean checkWinConditions() {
        if (outcome != null) return true;
        // A game that reached GAME_END without an outcome is never decided here.
        if (session.phase() == MatchPhase.GAME_END) return false;
        if (!session.resolution().stable()) return false;
        if (session.choices().holdsOutcome()) return false;
        // Every evaluation is passed to the context and trace recorders, even one that yields no
        // decision.
        var evaluation = winConditions.evaluateDetailed(Set.of());
        resultContext.record(session, evaluation);
        winTrace.recordChangedEvaluation(session, evaluation);
        var decision = evaluation.decision();
        if (decision.isEmpty()) return false;
        committedDecision = decision.get();
        outcome = committedDecision.outcome();
        VictoryEvidenceRecorder.record(session, committedDecision);
        // Taken before the outcome fact is written, so it names the last fact the evaluation saw.
        long evaluatedAfter = session.ledger().latestFactId();
        var players = session
                .playersBySeat()
                .stream()
                .map(player -> {
                    // Each seated player must have a role here, since role() is used without a
                    // null check.
                    var role = player.role().definition();
                    return new PlayerFinalState(player.id(), player.alive(),
                            new RoleSnapshot(role.id(), player.effectiveTeam(), role.archetype()));
                })
                .toList();
        session.ledger().outcome(
                session.factContext(),
                new MatchOutcomeRecord(outcome, evaluatedAfter, players));
        // The GameEnded batch goes to the journal only when one exists; the audit value joins team
        // and rule id with a colon.
        if (session.journal() != null) {
            session.journal().committed(CommittedHistoryBatch.single(
                    new CommittedHistoryBatch.GameEnded(outcome)));
        }
        session.audit(
                "game_outcome",
                outcome.winningTeam() + ":" + outcome.ruleId());
        return true;
    }

    GameOutcome outcome() {
        return outcome;
    }

    WinDecision committedDecision() {
        return committedDecision;
    }

    WinConditionEvaluator winConditions() {
        return winConditions;
    }

    void onDeathsFinalized(List<DeathRecord> records) {
        // Concealed during RETURN_HOME, NIGHT_SELECTION and NIGHT_RESOLUTION; every death still
        // becomes pending for a later announcement.
        boolean publicImmediately = !concealLifeChanges();
        for (DeathRecord death : records) {
            // A death without an event id throws NullPointerException before any state for it
            // changes.
            DeathEventId eventId = Objects.requireNonNull(death.eventId());
            pendingDeaths.put(death.victim(), death);
            if (!publicImmediately) {
                pendingPrivateNotices.put(death.victim(), eventId);
            }
            if (publicImmediately) {
                session.presentation().revealLifeState(death.victim());
            }
        }
        // Views are republished once per batch, not once per death, and not at all for an empty
        // list.
        if (publicImmediately && !records.isEmpty()) {
            session.views().publishAll();
        }
    }

    void announceDeaths() {
        while (true) {
            if (pendingReveal == null) {
                // Batch of dead players in seat order who still have a pending record; a pending
                // entry for a living player is skipped.
                var records = session.playersBySeat().stream()
                        .filter(player -> !player.alive())
                        .map(player -> pendingDeaths.get(player.id()))
                        .filter(Objects::nonNull)
                        .toList();
                if (records.isEmpty()) return;
                var victims = records.stream().map(DeathRecord::victim).toList();
                // The index is the count of earlier announcements. The title key depends on the
                // victim count, and the argument joins names; two victims give the multiple key
                // and both names separated by a comma and space.
                var announcement = new PublicDeathAnnouncement(
                        publicDeathAnnouncements.size(),
                        session.round(),
                        victims,
                        victims.size() == 1
                                ? "splash.veiled.public_death.single"
                                : "splash.veiled.public_death.multiple",
                        victims.stream()
                                .map(session::playerName)
                                .collect(Collectors.joining(", ")));
                pendingReveal = new PendingPublicReveal(announcement, records);
                publicDeathAnnouncements.add(announcement);
            }
            for (var death : pendingReveal.deaths()) {
                // The private notice goes out only if the owed event is this very death, and that
                // debt is then cleared.
                if (death.eventId().equals(pendingPrivateNotices.get(death.victim()))) {
                    session.presentation().notice(
                            death.victim(),
                            new MatchNotice(
                                    MatchNotice.Kind.LIFE_EVENT,
                                    "splash.veiled.death.title",
                                    "splash.veiled.death.subtitle",
                                    "",
                                    "life"));
                    pendingPrivateNotices.remove(death.victim(), death.eventId());
                }
            }
            PublicDeathAnnouncement announcement = pendingReveal.announcement();
            session.presentation().noticeAll(new MatchNotice(
                    MatchNotice.Kind.LIFE_EVENT,
                    announcement.titleTranslationKey(),
                    "",
                    announcement.argument(),
                    "life"));
            for (var death : pendingReveal.deaths()) {
                // Removes only if the map still holds this exact record, so a death recorded in
                // the meantime stays pending.
                pendingDeaths.remove(death.victim(), death);
            }
            pendingReveal = null;
            // Anything left was recorded during this pass; looping picks it up and returns once no
            // dead player has a pending record.
            if (pendingDeaths.isEmpty()) return;
        }
    }

    void announcePublicDeaths() {
        // Runs only outside concealing phases; hidden deaths wait for a direct announceDeaths
        // call.
        if (!concealLifeChanges()) announceDeaths();
    }

    private boolean concealLifeChanges() {
        return switch (session.phase()) {
            case RETURN_HOME, NIGHT_SELECTION, NIGHT_RESOLUTION -> true;
            default -> false;
        };
    }

    void onPlayerRevived(UUID target) {
        // Dropping both entries means the cancelled death is never announced and its private
        // notice is never sent.
        pendingDeaths.remove(target);
        pendingPrivateNotices.remove(target);
        // During concealed phases the revival stays hidden and views are not republished.
        if (concealLifeChanges()) return;
        session.presentation().revealLifeState(target);
        session.views().publishAll();
    }
}
