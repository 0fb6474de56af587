/*
 * Deduplicates client map-selection commands for one room and scope, keyed by the operation ID in
 * each command's stamp. admit either returns a Ticket for a new operation or a Reply that replays
 * a stored terminal result or reports a stale scope or epoch, a reused ID, work in progress, a
 * full ledger or a need to retry. Each ticket must later be completed or marked notAdmitted, which
 * decrements the pending count. refresh advances the epoch and forgets all entries only when the
 * room is quiescent and no ticket is pending. Scopes keeps one ledger per identity, bound to a
 * specific actor instance.
 */
package net.dornerex.veiled.server.hosting.map;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.dornerex.veiled.network.payload.setup.map.SelectHostedMapPayload;
import net.dornerex.veiled.network.payload.setup.map.SelectionLedgerPayload;
import net.dornerex.veiled.network.payload.setup.map.SelectionStamp;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupApplyResultPayload;

/**
 * Records selection operations for one room scope and epoch, replaying terminal results and
 * bounding the number of recorded operations until the epoch is refreshed.
 */
final class SelectionReplayLedger {
    /**
     * Entries leave only through notAdmitted or refresh, so after 256 recorded operations in one
     * epoch every new operation gets REFRESH_REQUIRED.
     */
    static final int CAPACITY = 256;

    private final UUID room;
    /**
     * Random for each ledger created by discover, so commands stamped for an earlier ledger no
     * longer match.
     */
    private final UUID scope;

    /** Maps each identity to its current actor and that actor's ledger. */
    static final class Scopes<A> {
        /**
         * Actors are compared by reference, not equals.
         */
        private record Session<A>(A actor, SelectionReplayLedger ledger) {
        }

        private final Map<UUID, Session<A>> live = new HashMap<>();

        /**
         * Reuses the ledger only for the same actor instance and room; otherwise a fresh ledger at
         * epoch 0 replaces the old one and its entries. For example, a reconnect with a new actor
         * object gets a new scope, so its old stamps become STALE_SCOPE.
         */
        SelectionReplayLedger discover(UUID room, UUID identity, A actor) {
            var session = live.get(identity);
            if (session != null && session.actor() == actor && session.ledger().room.equals(room)) {
                return session.ledger();
            }
            var ledger = new SelectionReplayLedger(room, UUID.randomUUID(), 0L);
            live.put(identity, new Session<>(actor, ledger));
            return ledger;
        }

        SelectionReplayLedger find(UUID room, UUID identity, A actor, UUID scope) {
            var session = live.get(identity);
            return session != null && session.actor() == actor && session.ledger().matches(room, scope)
                    ? session.ledger()
                    : null;
        }

        /**
         * Checks the actor so that a stale actor cannot remove a newer session for the same
         * identity.
         */
        void retire(UUID identity, A actor) {
            var session = live.get(identity);
            if (session != null && session.actor() == actor) {
                live.remove(identity);
            }
        }

        /**
         * Drops sessions for other rooms and those whose actor fails the predicate.
         */
        void prune(UUID room, Predicate<A> authorized) {
            live.values().removeIf(session -> !session.ledger().room.equals(room)
                    || !authorized.test(session.actor()));
        }
    }

    sealed interface Admission permits Ticket, Reply {}

    record Reply(SelectHostedMapPayload.Result result) implements Admission {}

    /**
     * Inner class, so completing a ticket updates its owning ledger's entries and pending count.
     */
    final class Ticket implements Admission {
        final SelectHostedMapPayload command;
        private SelectHostedMapPayload.Result terminal;

        private Ticket(SelectHostedMapPayload command) {
            this.command = command;
        }

        /**
         * The entry stays, counting toward CAPACITY, and later identical commands replay this
         * result.
         */
        SelectHostedMapPayload.Result complete(SetupApplyResultPayload result) {
            requirePending();
            terminal = new SelectHostedMapPayload.Result(room, command.stamp(),
                    SelectHostedMapPayload.Result.Kind.TERMINAL, result, "");
            pendingCount--;
            return terminal;
        }

        /**
         * Removing the entry lets the same operation ID be admitted again later.
         */
        void notAdmitted() {
            requirePending();
            entries.remove(command.stamp().operation());
            pendingCount--;
        }

        /**
         * Throws after complete or notAdmitted, so each ticket decrements pendingCount at most
         * once.
         */
        private void requirePending() {
            if (terminal != null || entries.get(command.stamp().operation()) != this) {
                throw new IllegalStateException("Selection ticket is no longer pending");
            }
        }
    }

    private final Map<UUID, Ticket> entries = new HashMap<>();
    private long epoch;
    /**
     * Tickets neither completed nor marked notAdmitted; refresh is refused while it is nonzero.
     */
    private int pendingCount;
    /**
     * Only the last successful refresh, kept so that a retransmitted refresh gets the same
     * receipt.
     */
    private SelectionLedgerPayload.RefreshResult latestRefresh;

    SelectionReplayLedger(UUID room, UUID scope, long epoch) {
        this.room = room;
        this.scope = scope;
        this.epoch = epoch;
    }

    UUID scope() {
        return scope;
    }

    long epoch() {
        return epoch;
    }

    private boolean matches(UUID room, UUID scope) {
        return this.room.equals(room) && this.scope.equals(scope);
    }

    /**
     * The duplicate lookup runs before the capacity check, so known operations still replay when
     * the ledger is full: with 256 entries, a repeat of a completed command gets its terminal
     * result while a new one gets REFRESH_REQUIRED. canAdmit is consulted last, and a false answer
     * records nothing.
     */
    Admission admit(SelectHostedMapPayload command, BooleanSupplier canAdmit, String pendingDiagnostic) {
        var stamp = command.stamp();
        if (!matches(command.roomEpoch(), stamp.scope()) || stamp.epoch() != epoch) {
            return reply(command, SelectHostedMapPayload.Result.Kind.STALE_SCOPE,
                    "error.veiled.setup.unavailable");
        }
        var previous = entries.get(stamp.operation());
        if (previous != null) {
            // Same operation ID carrying a different command.
            if (!previous.command.equals(command)) {
                return reply(command, SelectHostedMapPayload.Result.Kind.OPERATION_REUSED,
                        "error.veiled.setup.operation_reused");
            }
            return previous.terminal == null
                    ? reply(command, SelectHostedMapPayload.Result.Kind.IN_PROGRESS, pendingDiagnostic)
                    : new Reply(previous.terminal);
        }
        if (entries.size() >= CAPACITY) {
            return reply(command, SelectHostedMapPayload.Result.Kind.REFRESH_REQUIRED, "");
        }
        if (!canAdmit.getAsBoolean()) {
            return reply(command, SelectHostedMapPayload.Result.Kind.RETRY_LATER,
                    pendingDiagnostic.isEmpty() ? "error.veiled.setup.saving" : pendingDiagnostic);
        }
        var ticket = new Ticket(command);
        entries.put(stamp.operation(), ticket);
        pendingCount++;
        return ticket;
    }

    private static Reply reply(SelectHostedMapPayload command, SelectHostedMapPayload.Result.Kind kind,
            String diagnostic) {
        return new Reply(new SelectHostedMapPayload.Result(command.roomEpoch(), command.stamp(),
                kind, null, diagnostic));
    }

    /**
     * A repeated refresh ID is checked before the epoch, so a retransmission stays idempotent: at
     * epoch 4, request R expecting 4 returns REFRESHED with 5, and resending R returns that same
     * receipt rather than STALE_EPOCH.
     */
    SelectionLedgerPayload.RefreshResult refresh(SelectionLedgerPayload.Refresh request, boolean roomQuiescent) {
        if (!matches(request.roomEpoch(), request.scope())) {
            return new SelectionLedgerPayload.RefreshResult(request,
                    SelectionLedgerPayload.RefreshResult.Status.STALE_SCOPE, request.expectedEpoch());
        }
        if (latestRefresh != null && latestRefresh.request().refreshId().equals(request.refreshId())) {
            return latestRefresh.request().equals(request)
                    ? latestRefresh
                    : new SelectionLedgerPayload.RefreshResult(request,
                            SelectionLedgerPayload.RefreshResult.Status.OPERATION_REUSED,
                            request.expectedEpoch());
        }
        if (request.expectedEpoch() != epoch) {
            return new SelectionLedgerPayload.RefreshResult(request,
                    SelectionLedgerPayload.RefreshResult.Status.STALE_EPOCH, epoch);
        }
        if (!roomQuiescent || pendingCount != 0) {
            return new SelectionLedgerPayload.RefreshResult(request,
                    SelectionLedgerPayload.RefreshResult.Status.BUSY, epoch);
        }
        // Stops at Long.MAX_VALUE so that the increment below cannot overflow.
        if (epoch == Long.MAX_VALUE) {
            return new SelectionLedgerPayload.RefreshResult(request,
                    SelectionLedgerPayload.RefreshResult.Status.EXHAUSTED, epoch);
        }
        var receipt = new SelectionLedgerPayload.RefreshResult(request,
                SelectionLedgerPayload.RefreshResult.Status.REFRESHED, epoch + 1L);
        // Dropping terminal results is consistent because the new epoch makes every old stamp
        // stale; pendingCount is already zero here.
        entries.clear();
        epoch = receipt.currentEpoch();
        latestRefresh = receipt;
        return receipt;
    }
}
