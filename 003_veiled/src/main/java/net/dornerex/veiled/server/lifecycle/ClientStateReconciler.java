/*
 * Each server tick, works out which lifecycle state clients should show and publishes it with a
 * match id. It then either republishes the active match's reference when that is due, or passes
 * the tick to the waiting publisher. The session comes from the match owner's access view, and
 * termination and failed-start cleanup are supplied as callbacks.
 */
package net.dornerex.veiled.server.lifecycle;

import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;
import java.util.function.LongPredicate;
import java.util.function.Predicate;

import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.network.payload.match.MatchClientLifecycle;
import net.dornerex.veiled.server.diagnostic.ServerDiagnostics;
import net.dornerex.veiled.server.presentation.MatchClientLifecyclePublisher;

public final class ClientStateReconciler {
    private final MatchRuntimeOwner.Access match;
    private final Predicate<GameSession> terminating;
    private final BooleanSupplier failedStartCleanup; private final MatchClientLifecyclePublisher lifecycle;
    private final ServerDiagnostics diagnostics; private final LongPredicate referenceDue; private final Runnable publishReference; private final LongConsumer publishWaiting;

    public ClientStateReconciler(MatchRuntimeOwner.Access match, Predicate<GameSession> terminating,
            BooleanSupplier failedStartCleanup, MatchClientLifecyclePublisher lifecycle, ServerDiagnostics diagnostics,
            LongPredicate referenceDue, Runnable publishReference, LongConsumer publishWaiting) {
        this.match = match; this.terminating = terminating; this.failedStartCleanup = failedStartCleanup; this.lifecycle = lifecycle;
        this.diagnostics = diagnostics; this.referenceDue = referenceDue; this.publishReference = publishReference; this.publishWaiting = publishWaiting;
    }

    public void tick(long tick) {
        var active = match.session();
        // Precedence works like this. With no session, a pending failed-start cleanup gives
        // RETURNING_TO_LOBBY, otherwise WAITING. With a session, finished or terminating wins over
        // the GAME_END phase, which wins over ACTIVE. For example, a finished session still in
        // GAME_END publishes RETURNING_TO_LOBBY.
        MatchClientLifecycle state = active == null
                ? failedStartCleanup.getAsBoolean() ? MatchClientLifecycle.RETURNING_TO_LOBBY : MatchClientLifecycle.WAITING
                : active.finished() || terminating.test(active) ? MatchClientLifecycle.RETURNING_TO_LOBBY
                : active.phase() == MatchPhase.GAME_END ? MatchClientLifecycle.GAME_END : MatchClientLifecycle.ACTIVE;
        // With no session, it falls back to the match id the publisher already holds.
        lifecycle.publish(state, active == null ? lifecycle.matchId() : active.matchId().value());
        // Reference publication goes through recover, so a failure is logged and reported to
        // diagnostics rather than thrown out of tick.
        if (active != null) { if (referenceDue.test(tick)) ServerOperationalSupervisor.recover(diagnostics, "active-book-reference", publishReference); }
        else publishWaiting.accept(tick);
    }
}
