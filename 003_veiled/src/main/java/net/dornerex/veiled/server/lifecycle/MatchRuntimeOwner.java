/*
 * Holds the one match the server owns and checks every start, activation and retirement transition
 * on the server thread. A start runs beginStart, then beginActivation with the same pending token,
 * then activationSucceeded; abortStart undoes it at any point. Retirement needs a receipt issued
 * for the current active match while no start is pending. Access combines this state with
 * caller-supplied predicates to answer health, input and waiting queries.
 */
package net.dornerex.veiled.server.lifecycle;

import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.dornerex.veiled.game.mechanics.resolution.ResolutionStatus;
import net.dornerex.veiled.game.session.error.GameRuleException;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.server.MatchStartupCoordinator;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public final class MatchRuntimeOwner {
    private final MinecraftServer server;
    /**
     * Set from beginStart until activationSucceeded or abortStart; callers pass it back as the
     * token, compared by identity.
     */
    private MatchStartupCoordinator.PendingMatchStart attempt;
    private ActiveMatch active;
    /**
     * Only set while an attempt exists; each transition of that attempt resets it.
     */
    private boolean cancellationRequested;
    /**
     * Fault markers persist until retire clears them with the match.
     */
    private UUID faultedMatchId;
    private String faultedReason;
    public MatchRuntimeOwner(MinecraftServer server) { this.server = Objects.requireNonNull(server); }
    public ActiveMatch active() { return active; }
    public MatchStartupCoordinator.PendingMatchStart pending() { return attempt; }
    public boolean cancellationRequested() { return cancellationRequested; }
    public UUID faultedMatchId() { return faultedMatchId; }
    public String faultedReason() { return faultedReason; }

    public void markFaulted(UUID matchId, String reason) {
        requireServerThread();
        // Rejects a fault for any match other than the active one, such as a late report about a
        // retired match.
        if (active == null || !active.session().matchId().value().equals(matchId)) throw new IllegalStateException("Stale match fault");
        faultedMatchId = matchId;
        faultedReason = reason;
    }
    public void requestCancellation() { requireServerThread(); if (attempt != null) cancellationRequested = true; }
    public void beginStart(MatchStartupCoordinator.PendingMatchStart next) {
        requireServerThread();
        if (attempt != null || active != null) throw new IllegalStateException("A match is already owned");
        attempt = Objects.requireNonNull(next); cancellationRequested = false;
    }
    public void beginActivation(MatchStartupCoordinator.PendingMatchStart token, ActiveMatch prepared) {
        requireServerThread(); requireAttempt(token);
        // The active slot fills before activationSucceeded, so during activation both attempt and
        // active are set.
        if (active != null) throw new IllegalStateException("A match is already active");
        active = Objects.requireNonNull(prepared);
    }
    public void activationSucceeded(MatchStartupCoordinator.PendingMatchStart token) {
        requireServerThread(); requireAttempt(token);
        if (active == null) throw new IllegalStateException("No match is activating");
        attempt = null; cancellationRequested = false;
    }
    public ActiveMatch abortStart(MatchStartupCoordinator.PendingMatchStart token) {
        requireServerThread(); requireAttempt(token);
        // Returns whatever was activated, possibly null, leaving its release to the caller.
        ActiveMatch owned = active; active = null; attempt = null; cancellationRequested = false;
        return owned;
    }
    /**
     * The private constructor means receipts only come from retirementReceipt.
     */
    public static final class RetirementReceipt { private final ActiveMatch bundle; private RetirementReceipt(ActiveMatch bundle) { this.bundle = bundle; } }
    public RetirementReceipt retirementReceipt(ActiveMatch released) {
        requireServerThread();
        if (attempt != null || active != released || released == null) throw new IllegalStateException("Stale match retirement");
        return new RetirementReceipt(released);
    }
    public void retire(RetirementReceipt receipt) {
        // Checks again at retire time: the receipt is rejected if the active match changed or a
        // new start began after it was issued.
        requireServerThread(); if (receipt == null || active != receipt.bundle || attempt != null) throw new IllegalStateException("Stale match retirement"); active = null; faultedMatchId = null; faultedReason = null;
    }
    private void requireServerThread() { if (!server.isSameThread()) throw new IllegalStateException("Match transition outside server thread"); }
    /**
     * A null token is rejected even when no attempt is pending.
     */
    private void requireAttempt(MatchStartupCoordinator.PendingMatchStart token) { if (attempt != token || token == null) throw new IllegalStateException("Stale match start"); }
    public void replacePendingForFixture(MatchStartupCoordinator.PendingMatchStart replacement) {
        // Swaps the pending start directly, without the ownership checks of beginStart.
        requireServerThread(); attempt = replacement; cancellationRequested = false;
    }
    public void replaceForFixture(ActiveMatch replacement) {
        requireServerThread();
        if (attempt != null) throw new IllegalStateException("Match start is in progress");
        // Replaces or clears the active match without retiring it, so fault markers stay as they
        // were.
        active = replacement;
    }

    public static final class Access {
        private final MatchRuntimeOwner runtime;
        private final Predicate<GameSession> terminating;
        private final BooleanSupplier failedStartCleanup;

        public Access(MatchRuntimeOwner runtime, Predicate<GameSession> terminating, BooleanSupplier failedStartCleanup) {
            this.runtime = Objects.requireNonNull(runtime);
            this.terminating = Objects.requireNonNull(terminating);
            this.failedStartCleanup = Objects.requireNonNull(failedStartCleanup);
        }

        public GameSession session() { return runtime.active() == null ? null : runtime.active().session(); }
        public boolean healthy(GameSession active) {
            // The session must be the same instance as the current one, and must not be finished,
            // terminating, marked faulted, or have a FAILED resolution. A session object held from
            // before a replacement fails the identity check.
            return active != null && active == session() && !active.finished() && !terminating.test(active)
                    && !active.matchId().value().equals(runtime.faultedMatchId())
                    && active.resolution().status() != ResolutionStatus.FAILED;
        }
        public boolean inputsAllowed(GameSession active) { return healthy(active) && !active.paused(); }
        public boolean terminating() { GameSession active = session(); return active != null && terminating.test(active); }
        public boolean activeLevel(Level level) { return runtime.active() != null && runtime.active().runtimeMap().level() == level; }
        /**
         * True only when no match is active, none is starting and no failed-start cleanup is
         * pending.
         */
        public boolean waiting() { return session() == null && runtime.pending() == null && !failedStartCleanup.getAsBoolean(); }
        public GameSession requireSession() {
            // Instead of returning null, throws rule errors NO_ACTIVE_GAME or MATCH_TERMINATING.
            GameSession active = session(); if (active == null) throw new GameRuleException("NO_ACTIVE_GAME");
            if (active.finished() || terminating.test(active)) throw new GameRuleException("MATCH_TERMINATING");
            return active;
        }
    }
}
