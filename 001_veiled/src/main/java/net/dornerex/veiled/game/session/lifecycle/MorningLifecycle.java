/*
 * Runs the morning phase as a resumable step machine. advance walks a cursor through the steps in
 * a fixed order, and each step makes its session calls and then moves the cursor on, so a call
 * that returns early picks up at the same step next time. The EVENT step submits the morning event
 * once and returns false until rule resolution is stable, so presentation, deaths, the win check
 * and views run only after that. start must be called first, and clear drops any morning in
 * progress.
 */
package net.dornerex.veiled.game.session.lifecycle;

import net.dornerex.veiled.game.content.core.roles.state.HarbingerCommitments;
import net.dornerex.veiled.game.history.output.CommittedHistoryBatch;
import net.dornerex.veiled.game.items.item.model.MorningItemResult;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.event.GameEvent;
import net.dornerex.veiled.game.mechanics.resolution.ResolutionStatus;
import net.dornerex.veiled.game.mechanics.status.StatusExpiry;
import net.dornerex.veiled.game.session.contract.MatchNotice;
import net.dornerex.veiled.game.session.state.GameSession;

/// Resumable morning lifecycle. The morning event may return to the server loop while it is unstable;
/// deaths and win checks begin after the event reaches a stable state.
final class MorningLifecycle {

    private final GameSession session;
    /**
     * Null means no morning is in progress, so active is false and advance returns false at once.
     */
    private MorningStep morningStep;
    /**
     * Filled at ITEMS and read at DELIVERIES, then dropped when the morning completes, is cleared
     * or ends in a win.
     */
    private MorningItemResult morningItems;
    /**
     * Makes sure MorningStarted is resolved only once, even when advance returns at EVENT and is
     * called again; start resets it to false.
     */
    private boolean morningEventSubmitted;

    private enum MorningStep {
        JOURNAL, WORLD, ABILITIES, ITEMS, SHOP_EVENTS, DELIVERIES, DECLARATIONS,
        LIFE_STATES, OBSERVATIONS, STATUSES, EVENT, PRESENTATION, DEATHS,
        WIN_CHECK, VIEWS, COMPLETE
    }

    MorningLifecycle(GameSession session) {
        this.session = session;
    }

    boolean active() {
        return morningStep != null;
    }

    void start() {
        morningStep = MorningStep.JOURNAL;
        morningEventSubmitted = false;
    }

    /**
     * Leaves morningEventSubmitted as it is; only start resets that flag.
     */
    void clear() {
        morningStep = null;
        morningItems = null;
    }

    /// Returns true only when a terminal win ends the match.
    boolean advance(int round) {
        // Each case sets the next step, so one call can run many steps in a row; the loop ends
        // only when a step returns.
        while (morningStep != null) {
            switch (morningStep) {
                case JOURNAL -> {
                    session.journal().committed(CommittedHistoryBatch.single(
                            new CommittedHistoryBatch.PhaseStarted(CommittedHistoryBatch.Phase.MORNING)));
                    morningStep = MorningStep.WORLD;
                }
                case WORLD -> {
                    session.host().beginMorning();
                    morningStep = MorningStep.ABILITIES;
                }
                case ABILITIES -> {
                    session.selectedRoles().expireGrants();
                    session.resetAbilityUses(UseResetPolicy.EACH_DAY);
                    morningStep = MorningStep.ITEMS;
                }
                case ITEMS -> {
                    morningItems = session.beginMorningItems(round);
                    morningStep = MorningStep.SHOP_EVENTS;
                }
                case SHOP_EVENTS -> {
                    session.host().publishShopEvents(session);
                    morningStep = MorningStep.DELIVERIES;
                }
                case DELIVERIES -> {
                    session.host().deliverMatchItems(session, morningItems.deliveries());
                    morningStep = MorningStep.DECLARATIONS;
                }
                case DECLARATIONS -> {
                    HarbingerCommitments.announceMorning(session);
                    morningStep = MorningStep.LIFE_STATES;
                }
                case LIFE_STATES -> {
                    session.presentation().revealAllLifeStates();
                    morningStep = MorningStep.OBSERVATIONS;
                }
                case OBSERVATIONS -> {
                    session.schedule().deliverMorning(round);
                    morningStep = MorningStep.STATUSES;
                }
                case STATUSES -> {
                    session.statuses().expire(StatusExpiry.START_OF_MORNING);
                    session.statuses().advanceRound();
                    morningStep = MorningStep.EVENT;
                }
                case EVENT -> {
                    // A failed resolution throws instead of waiting, and the cursor stays at
                    // EVENT.
                    if (session.resolution().status() == ResolutionStatus.FAILED) {
                        throw new IllegalStateException("Morning rule resolution failed");
                    }
                    // On a later call that resumes here, the flag is already set, so the event is
                    // not submitted a second time.
                    if (!morningEventSubmitted) {
                        morningEventSubmitted = true;
                        session.resolveEvent(new GameEvent.MorningStarted(round));
                    }
                    if (!session.resolution().stable()) {
                        return false; // Resumed on a later call once resolution is stable.
                    }
                    morningStep = MorningStep.PRESENTATION;
                }
                case PRESENTATION -> {
                    session.presentation().noticeAll(new MatchNotice(MatchNotice.Kind.PHASE,
                            "time.veiled.day", "splash.veiled.day.subtitle", Integer.toString(round), "phase"));
                    morningStep = MorningStep.DEATHS;
                }
                case DEATHS -> {
                    // The deaths come from the night before this morning: on round 3 this reads
                    // deathsTonight(2). They are journaled before they are announced.
                    session.journal().committed(CommittedHistoryBatch.single(new CommittedHistoryBatch.MorningDeaths(
                            round, session.ledger().deathsTonight(round - 1))));
                    session.announceDeaths();
                    morningStep = MorningStep.WIN_CHECK;
                }
                case WIN_CHECK -> {
                    // On a win the state is cleared here and true is returned, so the VIEWS step
                    // is skipped.
                    if (session.checkWinConditions()) {
                        morningStep = null;
                        morningItems = null;
                        return true;
                    }
                    morningStep = MorningStep.VIEWS;
                }
                case VIEWS -> {
                    session.views().publishAll();
                    morningStep = MorningStep.COMPLETE;
                }
                // Clears the state so active becomes false, and returns false because the match
                // goes on.
                case COMPLETE -> {
                    morningItems = null;
                    morningStep = null;
                    return false;
                }
            }
        }
        // Reached only when no morning was active on entry.
        return false;
    }
}
