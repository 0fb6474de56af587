/*
 * Runs the night phase in four stages: start, the wait for closing, resolution and wrap-up. start
 * records the seats still alive, announces the night, resets per-night ability uses and action
 * state, sets a minimum end tick, and queues a grimoire opportunity capture. When that capture
 * finishes, each opportunity is logged, and on round 0 an automatic information step is queued for
 * one ability id. readyToClose gates closing on that minimum tick and on every player being ready.
 * close builds the preparation, resolve is then polled until resolution is done, and
 * finishResolution journals the night's facts.
 */
package net.dornerex.veiled.game.session.lifecycle;

import java.util.List;

import net.dornerex.veiled.game.history.action.ActionResolutionStatus;
import net.dornerex.veiled.game.history.information.GrimoireOpportunityRecord;
import net.dornerex.veiled.game.history.output.CommittedHistoryBatch;
import net.dornerex.veiled.game.history.role.NightOpeningSeatsRecord;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionStep;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.action.night.NightPreparation;
import net.dornerex.veiled.game.mechanics.action.resolution.NightResolver;
import net.dornerex.veiled.game.mechanics.event.GameEvent;
import net.dornerex.veiled.game.mechanics.resolution.ExactWork;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.contract.MatchNotice;
import net.dornerex.veiled.game.session.random.TickMath;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;

/// Drives the night phase; action preparation and resolution are delegated to
/// NightPreparation and NightResolver.
final class NightLifecycle {

    private final GameSession session;
    private final NightResolver nightResolver;
    /**
     * Null from start until close; resolve throws if it is still null, and
     * recordTerminalCancellations does nothing.
     */
    private NightPreparation preparation;
    /**
     * Set by TickMath.deadline, so a huge minimum saturates at Long.MAX_VALUE instead of wrapping.
     */
    private long nightMinimumEndTick;

    NightLifecycle(GameSession session, NightResolver nightResolver) {
        this.session = session;
        this.nightResolver = nightResolver;
    }

    NightPreparation preparation() {
        return preparation;
    }

    long minimumTicksRemaining(long tick) {
        return Math.max(0, nightMinimumEndTick - tick);
    }

    void start(long tick) {
        session.photography().onNightStarted(tick);
        session.ledger().causalFact(
                session.factContext(),
                new NightOpeningSeatsRecord(
                        session.round(),
                        session.playersBySeat().stream().filter(GamePlayer::alive).map(GamePlayer::id).toList()));
        session.presentation().noticeAll(new MatchNotice(MatchNotice.Kind.PHASE,
                "splash.veiled.night.title", "splash.veiled.night.subtitle", "", "phase"));
        session.journal().committed(CommittedHistoryBatch.single(
                new CommittedHistoryBatch.PhaseStarted(CommittedHistoryBatch.Phase.NIGHT)));
        session.resetAbilityUses(UseResetPolicy.EACH_NIGHT);
        session.actions().beginNight();
        nightResolver.reset();
        preparation = null;
        session.collectiveNightActions().beginNight();
        session.host().freezeAtMidnight();
        nightMinimumEndTick = TickMath.deadline(tick, session.config().nightMinimumTicks());

        // Kept in a local so the later callback sees the round from when the night started, not
        // the round when it runs.
        int openingRound = session.round();
        ExactWork<List<GrimoireOpportunityRecord>> opportunities = session.grimoire().beginCaptureNightOpportunities();
        session.resolution().enqueueChoiceEvaluation(
                opportunities.map(ignored -> java.util.List.of()),
                () -> {
                    for (GrimoireOpportunityRecord opportunity : opportunities.completedValue()) {
                        session.ledger().grimoireOpportunity(session.factContext(), opportunity);
                    }
                    if (openingRound == 0) {
                        session.resolution().enqueueAutomaticEvaluation(
                                java.util.List.of(new GameEvent.NightStep(
                                        openingRound, ResolutionStep.INFORMATION)),
                                ability -> ability.definition().id().equals("spy_grimoire"));
                    }
                });
        // Pumps at once so that work which can finish now does so before the views are published.
        session.resolution().pump();
        session.views().publishAll();
    }

    boolean readyToClose(long tick) {
        // Auto-pass still ticks before the minimum ends. With the end at tick 120, a call at tick
        // 100 returns false whatever the players' state.
        session.actions().tickAutoPass();
        if (tick < nightMinimumEndTick) return false;
        return session.actions().allNightPlayersReady();
    }

    void close() {
        preparation = session.actions().prepareNight(nightResolver);
        // The first advance happens here, and resolve advances again on every call until the
        // resolver has started.
        preparation.advance();
        session.views().publishAll();
    }

    /// Returns true once the resolver is complete and rule resolution is stable.
    boolean resolve(long tick) {
        if (preparation == null) throw new IllegalStateException("Missing night preparation");
        preparation.advance();
        // While the game has ended or the resolver has not started, this returns false without
        // ticking the resolver.
        if (session.phase() == MatchPhase.GAME_END || !preparation.resolverStarted()) return false;
        nightResolver.tick(tick);
        return nightResolver.complete() && session.resolution().stable();
    }

    void finishResolution() {
        session.journal().committed(CommittedHistoryBatch.single(new CommittedHistoryBatch.NightFacts(
                session.ledger().statusApplicationsTonight(session.round()),
                session.ledger().protectionsTonight(session.round()),
                session.ledger().lethalAttemptsTonight(session.round()))));
        nightResolver.reset();
    }

    void recordTerminalCancellations() {
        // Acts only when the resolver never started. Admitted actions below the commitment cursor
        // are recorded as cancelled: with a cursor of 3, indices 0, 1 and 2.
        if (preparation == null || preparation.resolverStarted()) return;
        for (int index = 0; index < preparation.commitmentCursor(); index++) {
            nightResolver.recordUnexecuted(
                    preparation.admitted().get(index),
                    ActionResolutionStatus.CANCELLED_AT_MATCH_END);
        }
    }
}
