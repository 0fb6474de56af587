/*
 * Tracks one request scope per connected player and gates that player's network traffic through
 * per-category credit budgets, replay-aware receipt ledgers and a per-player match window. Join
 * and disconnect create and retire scopes; every admission entry point must run on the server
 * thread and first checks that the caller's scope still belongs to the player's live connection
 * and carries the scope's nonce. Gameplay requests are deduplicated by sequence and payload
 * fingerprint, checked against the current window, executed, and answered with a receipt whose
 * status follows from how the operation ended. Failed operations and observer requests queue view
 * resynchronization, which the per-tick driver drains a few scopes at a time with exponential
 * backoff.
 */
package net.dornerex.veiled.server.connection.network;

import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.game.items.item.transaction.ItemCommitFailureException;
import net.dornerex.veiled.game.items.item.transaction.ItemRequestIds;
import net.dornerex.veiled.game.mechanics.meeting.MeetingState;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.error.GameRuleException;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.mixin.hosting.HostingCommonConnectionAccess;
import net.dornerex.veiled.network.VeiledNetworking;
import net.dornerex.veiled.network.payload.gameplay.action.GameplayRequestHeader;
import net.dornerex.veiled.network.payload.gameplay.action.GameplayRequestProtocol;
import net.dornerex.veiled.network.payload.gameplay.feedback.ActionResultPayload;
import net.dornerex.veiled.network.payload.gameplay.feedback.RequestDeferredPayload;
import net.dornerex.veiled.network.payload.inventory.InventoryOutcomePayload;
import net.dornerex.veiled.network.payload.observer.RequestObserverResynchronizationPayload;
import net.dornerex.veiled.network.receiver.common.ParticipantRequestRoute;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.match.MinecraftMatchHost;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Shared mutable state lives in the scope map, the recovery queue and the tick counter, all
 * touched from the server thread; every public entry point except join, disconnect, recover,
 * recoverObserver, tick and clear enforces this with an explicit thread check.
 */
public final class ParticipantNetworkRuntime {
    /**
     * Each constant's two numbers are handed to every new scope's ParticipantIngressBudget as its
     * capacity and refill, so MUTATION_WIRE gets 12 and 6 while READY gets 2 and 1.
     */
    public enum Traffic {
        PRIVATE(8, 4), BROADCAST(3, 1), READ(4, 2), READY(2, 1), MUTATION_WIRE(12, 6), CONTROL(8, 2);

        final int capacity;
        final int refill;

        Traffic(int capacity, int refill) {
            this.capacity = capacity;
            this.refill = refill;
        }
    }

    /**
     * Caps how many queued scopes the tick loop resynchronizes per tick; scopes past the cap wait
     * for later ticks.
     */
    private static final int RECOVERY_PER_TICK = 4;
    /**
     * Minimum gap in ticks between two busy or deferred notices to the same scope, enforced by
     * admitFeedback.
     */
    private static final int FEEDBACK_INTERVAL = 20;
    /**
     * Base delay after a recovery attempt; on success the next attempt waits this long, on failure
     * it is shifted left by the failure count.
     */
    private static final int RECOVERY_INTERVAL = 10;

    private final Map<UUID, Scope> scopes = new HashMap<>();
    /**
     * Holds scopes awaiting resynchronization; a scope is in it only while its pendingMatch is
     * non-null.
     */
    private final ArrayDeque<Scope> recovery = new ArrayDeque<>();
    /**
     * Advanced once per tick call and used as the clock for credits, feedback throttling, window
     * sends and recovery backoff.
     */
    private long tick;

    public void join(ServerPlayer player, Connection connection) {
        Scope current = scopes.get(player.getUUID());
        // A repeated join for the same Connection keeps the existing scope, so its budgets,
        // ledgers and nonce survive.
        if (current != null && current.connection == connection) return;
        Scope joined = new Scope(player, connection, tick);
        // Replacing the scope gives the player fresh budgets and new ledgers; requests still
        // carrying the old ledger's nonce fail the nonce checks and are dropped silently.
        Scope old = scopes.put(player.getUUID(), joined);
        // The replaced scope is pulled from the recovery queue so the tick loop never works on a
        // scope that is no longer mapped.
        if (old != null) recovery.remove(old);
        // Tells the client the new nonce and the server clock so it can stamp later requests for
        // this scope.
        ServerPlayNetworking.send(player, new GameplayRequestProtocol.Scope(
                joined.receipts.nonce, ItemRequestIds.nowMillis()));
    }

    public void disconnect(UUID playerId, Connection connection) {
        Scope scope = scopes.get(playerId);
        // A disconnect from an older connection must not remove the scope created by a newer join,
        // hence the identity comparison.
        if (scope == null || scope.connection != connection) return;
        scopes.remove(playerId);
        recovery.remove(scope);
    }

    /**
     * Returns ObsoleteConnection when the scope is missing or stale, Admitted when the category
     * budget pays at the current tick, and otherwise Deferred with the budget's own retry hint.
     */
    public AdmissionDecision tryAdmit(MinecraftServer server, ServerPlayer player, Traffic traffic) {
        if (!server.isSameThread()) throw new IllegalStateException("Participant admission requires the server thread");
        Scope scope = scopes.get(player.getUUID());
        if (!current(server, player, scope)) return new AdmissionDecision.ObsoleteConnection();
        ParticipantIngressBudget budget = scope.credits.get(traffic);
        if (budget.spend(tick)) return new AdmissionDecision.Admitted();
        return new AdmissionDecision.Deferred(budget.retryAfterTicks(tick));
    }

    /**
     * Boolean form of tryAdmit that also tells the client it is busy; an obsolete connection gets
     * no reply at all.
     */
    public boolean admit(MinecraftServer server, ServerPlayer player, Traffic traffic) {
        AdmissionDecision decision = tryAdmit(server, player, traffic);
        if (decision instanceof AdmissionDecision.Admitted) return true;
        // The busy notice is throttled through admitFeedback, so a client hammering a full budget
        // hears at most one notice per FEEDBACK_INTERVAL.
        if (decision instanceof AdmissionDecision.Deferred && admitFeedback(server, player)) {
            ServerPlayNetworking.send(player, new ActionResultPayload("gameplay", false, "",
                    List.of(), "error.veiled.gameplay.busy", List.of(), List.of()));
        }
        return false;
    }

    public boolean admitFeedback(MinecraftServer server, ServerPlayer player) {
        if (!server.isSameThread()) throw new IllegalStateException("Participant feedback requires the server thread");
        Scope scope = scopes.get(player.getUUID());
        // feedbackAt starts at zero, so the first notice after join passes; afterwards, with
        // feedbackAt set at tick 100, notices are refused until tick 120.
        if (!current(server, player, scope) || tick < scope.feedbackAt) return false;
        scope.feedbackAt = tick + FEEDBACK_INTERVAL;
        return true;
    }

    /**
     * Runs one gameplay mutation under the receipt protocol and always answers a fresh, in-window
     * request with a receipt, plus a failure message when the operation threw.
     */
    public <P extends CustomPacketPayload> void submit(MinecraftServer server, ServerPlayer player, GameSession session,
                                                       Traffic traffic, GameplayRequestHeader header,
                                                       StreamCodec<RegistryFriendlyByteBuf, P> codec, P payload,
                                                       String action, Runnable operation) {
        if (!server.isSameThread()) throw new IllegalStateException("Gameplay admission requires the server thread");
        Scope scope = scopes.get(player.getUUID());
        // The MUTATION_WIRE charge comes before the duplicate check, so retransmissions also
        // consume wire credits; a request failing any of these three gates is dropped without
        // reply.
        if (!current(server, player, scope)
                || !scope.receipts.nonce.equals(header.nonce())
                || !scope.spend(Traffic.MUTATION_WIRE, tick)) return;
        GameplayReceiptLedger receipts = scope.receipts;
        String fingerprint = GameplayRequestProtocol.fingerprint(player.registryAccess(), codec, payload);
        // A request already recorded under the same sequence and fingerprint gets its stored
        // receipt resent and is not run again, even if the window has moved since.
        GameplayRequestProtocol.Receipt previous = receipts.previous(header.sequence(), fingerprint);
        if (previous != null) {
            ServerPlayNetworking.send(player, previous);
            return;
        }
        // A request built against an older window is recorded as STALE so a retransmission of it
        // replays the same verdict.
        if (!sameWindow(scope, session, header)) {
            ServerPlayNetworking.send(player, receipts.complete(
                    header.sequence(), fingerprint, GameplayRequestProtocol.Status.STALE));
            return;
        }
        // The category budget is charged only after deduplication and the window check, so stale
        // or repeated requests do not drain it; a shortfall produces a busy receipt from the
        // ledger.
        if (!scope.spend(traffic, tick)) {
            ServerPlayNetworking.send(player, receipts.busy(header.sequence(), fingerprint));
            return;
        }
        RuntimeException failure = null;
        GameplayRequestProtocol.Status status = GameplayRequestProtocol.Status.ACCEPTED;
        // The ledger is told about the invocation before the operation runs; every catch path
        // below also completes the ledger entry.
        receipts.beginInvocation(fingerprint);
        try {
            operation.run();
        } catch (ItemCommitFailureException fault) {
            GameplayRequestProtocol.Receipt receipt = receipts.complete(
                    header.sequence(), fingerprint, GameplayRequestProtocol.Status.FAULTED);
            ServerRuntime.get(server).recordItemCommitFault(session, fault);
            ServerPlayNetworking.send(player, receipt);
            VeiledNetworking.sendFailure(player, action, fault);
            return;
        } catch (RuntimeException exception) {
            failure = exception;
            status = exception instanceof GameRuleException
                    ? GameplayRequestProtocol.Status.REJECTED
                    : GameplayRequestProtocol.Status.FAULTED;
        } catch (LinkageError fault) {
            receipts.complete(header.sequence(), fingerprint, GameplayRequestProtocol.Status.FAULTED);
            throw fault;
        }
        GameplayRequestProtocol.Receipt receipt = receipts.complete(header.sequence(), fingerprint, status);
        // After a failed operation the player's participant view is queued for resynchronization,
        // which the tick loop sends on a later tick.
        if (failure != null) recover(server, player, session);
        ServerPlayNetworking.send(player, receipt);
        if (failure != null) VeiledNetworking.sendFailure(player, action, failure);
    }

    /**
     * Inventory requests follow the same nonce and scope checks, then hand the replay, deferral
     * and execution logic to InventoryRequestAdmission with callbacks bound to this player.
     */
    public <P extends CustomPacketPayload> void submitInventory(
            ParticipantRequestRoute<P> route, P payload, ServerPlayNetworking.Context context,
            InventoryReplayableHandler<P> handler) {
        MinecraftServer server = context.server();
        ServerPlayer player = context.player();
        if (!server.isSameThread()) throw new IllegalStateException("Inventory admission requires the server thread");
        Scope scope = scopes.get(player.getUUID());
        if (!current(server, player, scope)
                || !scope.receipts.nonce.equals(handler.nonce().apply(payload))) return;
        // CONTROL-traffic routes count as cleanup: they pay only the CONTROL budget as their wire
        // charge and pass no second budget, while other routes pay MUTATION_WIRE plus their own
        // category.
        boolean cleanup = route.traffic() == Traffic.CONTROL;
        RequestDeferredPayload.Family family = route.family();
        RequestDeferredPayload.Context key = route.contextKey().apply(payload);
        UUID operation = route.operationId().apply(payload);
        // The fingerprint is passed as a supplier, so the payload is encoded only if the admission
        // logic asks for it.
        InventoryRequestAdmission.submit(
                scope.inventory,
                scope.credits.get(cleanup ? Traffic.CONTROL : Traffic.MUTATION_WIRE),
                cleanup ? null : scope.credits.get(route.traffic()),
                tick,
                family,
                key,
                operation,
                () -> GameplayRequestProtocol.fingerprint(player.registryAccess(), handler.codec(), payload),
                new InventoryRequestAdmission.Steps(
                        ticks -> deferInventory(server, player, family, key, operation, ticks),
                        reply -> ServerPlayNetworking.send(player, reply),
                        (reply, replay) -> handler.publish().publish(player, payload, reply, replay),
                        () -> handler.captureFirstArrival().test(player, payload),
                        () -> {
                            // Item commit faults are recorded against the manager's current
                            // session and then rethrown so the admission logic still sees the
                            // failure.
                            try {
                                return handler.executeFresh().apply(player, payload);
                            } catch (ItemCommitFailureException fault) {
                                GameManager manager = ServerRuntime.get(server);
                                manager.recordItemCommitFault(manager.session(), fault);
                                throw fault;
                            }
                        }));
    }

    /**
     * Outcome queries cost only CONTROL credits and are answered or deferred by
     * InventoryRequestAdmission.query.
     */
    public void queryInventory(MinecraftServer server, ServerPlayer player, InventoryOutcomePayload query) {
        if (!server.isSameThread()) throw new IllegalStateException("Inventory queries require the server thread");
        Scope scope = scopes.get(player.getUUID());
        if (!current(server, player, scope) || !scope.receipts.nonce.equals(query.nonce())) return;
        InventoryRequestAdmission.query(scope.inventory, scope.credits.get(Traffic.CONTROL), tick, query,
                ticks -> deferInventory(server, player, RequestDeferredPayload.Family.INVENTORY_OUTCOME,
                        query.context(), query.operationId(), ticks),
                reply -> ServerPlayNetworking.send(player, reply));
    }

    /**
     * Deferral notices share the admitFeedback throttle with busy notices, so both together stay
     * within one notice per FEEDBACK_INTERVAL.
     */
    private void deferInventory(MinecraftServer server, ServerPlayer player, RequestDeferredPayload.Family family,
                                RequestDeferredPayload.Context context, UUID operationId, int retryAfterTicks) {
        if (!admitFeedback(server, player)) return;
        // The retry hint is clamped to 1–200 ticks, so a hint of 0 is sent as 1 and a hint of 500
        // as 200.
        ServerPlayNetworking.send(player, new RequestDeferredPayload(family, context, operationId,
                Math.clamp(retryAfterTicks, 1, 200)));
    }

    /**
     * Lets a client ask about a pending sequence: a recorded receipt is resent; otherwise an
     * abandon request is recorded as ABANDONED and anything else is answered BUSY.
     */
    public void control(MinecraftServer server, ServerPlayer player, GameplayRequestProtocol.Control request) {
        if (!server.isSameThread()) throw new IllegalStateException("Gameplay control requires the server thread");
        Scope scope = scopes.get(player.getUUID());
        if (!current(server, player, scope)
                || !scope.receipts.nonce.equals(request.nonce())
                || !scope.spend(Traffic.CONTROL, tick)) {
            return;
        }
        GameplayReceiptLedger receipts = scope.receipts;
        GameplayRequestProtocol.Receipt reply = receipts.previous(request.sequence(), request.fingerprint());
        if (reply == null) {
            reply = request.abandon()
                    ? receipts.complete(request.sequence(), request.fingerprint(), GameplayRequestProtocol.Status.ABANDONED)
                    : receipts.reply(request.sequence(), GameplayRequestProtocol.Status.BUSY);
        }
        ServerPlayNetworking.send(player, reply);
    }

    /**
     * A request is in window only if the live window still equals the one last stored by
     * refreshWindows and the header repeats its match, round, phase and random window id.
     */
    private static boolean sameWindow(Scope scope, GameSession session, GameplayRequestHeader header) {
        // Without a session, only requests that name no match are accepted.
        if (session == null) return header.matchId() == null;
        Window current = Window.capture(session, scope.playerId);
        // Comparing against the stored window catches changes that happened after the last refresh
        // but before this request was handled.
        return current != null
                && current.equals(scope.window)
                && session.matchId().value().equals(header.matchId())
                && current.round() == header.round()
                && current.phase() == header.phase()
                && Objects.equals(scope.windowId, header.window());
    }

    /**
     * Captures each scope's window once per tick and announces it to the client until one send
     * succeeds.
     */
    private void refreshWindows(MinecraftServer server, GameSession session) {
        for (Scope scope : scopes.values()) {
            Window current = Window.capture(session, scope.playerId);
            if (!Objects.equals(current, scope.window)) {
                scope.window = current;
                // Any change in round, phase, pause, role generation, life revision, meeting state
                // or nominee yields a new random id, so requests stamped with the old id become
                // STALE.
                scope.windowId = current == null ? null : UUID.randomUUID();
                scope.windowSent = false;
            }
            // Sends happen only on even ticks: a window that changes at tick 7 is announced at
            // tick 8, and a failed send is retried on the next even tick.
            if (current == null || scope.windowSent || tick % 2L != 0L) continue;
            ServerPlayer player = server.getPlayerList().getPlayer(scope.playerId);
            if (!current(server, player, scope)) continue;
            try {
                ServerPlayNetworking.send(player, new GameplayRequestProtocol.Window(scope.receipts.nonce,
                        session.matchId().value(), scope.windowId, current.round(), current.phase()));
                scope.windowSent = true;
            } catch (RuntimeException exception) {
                // Send failures are logged only on ticks divisible by 20 to limit log volume while
                // retries continue every other tick.
                if (tick % 20L == 0L) Veiled.LOGGER.warn("Could not send gameplay request context", exception);
            }
        }
    }

    /**
     * Queues a participant view resync only when a session exists, the scope is current and the
     * player is part of that session.
     */
    public void recover(MinecraftServer server, ServerPlayer player, GameSession session) {
        Scope scope = recoveryScope(server, player, session);
        if (scope == null || session.findPlayer(scope.playerId) == null) return;
        queue(scope, session);
        // The flag is set after queue because queue resets the view flags when it starts a new
        // pending match.
        scope.participantView = true;
    }

    /**
     * Queues an observer resync only if the payload names the session's match; the latest payload
     * replaces any earlier one.
     */
    public void recoverObserver(MinecraftServer server, ServerPlayer player, GameSession session,
                                RequestObserverResynchronizationPayload payload) {
        Scope scope = recoveryScope(server, player, session);
        if (scope == null || !session.matchId().value().equals(payload.matchId())) return;
        queue(scope, session);
        scope.observerView = payload;
    }

    /**
     * Returns null when there is no session or the scope is missing or stale, which makes both
     * recovery entry points ignore the call.
     */
    private Scope recoveryScope(MinecraftServer server, ServerPlayer player, GameSession session) {
        Scope scope = scopes.get(player.getUUID());
        return session != null && current(server, player, scope) ? scope : null;
    }

    private void queue(Scope scope, GameSession session) {
        // Repeated requests for the same session keep the existing entry and flags, so a
        // participant and an observer request can combine.
        if (scope.pendingMatch == session) return;
        // A scope is appended only when it is not already queued; switching to another session
        // reuses its queue slot and resets the flags.
        if (scope.pendingMatch == null) recovery.addLast(scope);
        scope.pendingMatch = session;
        scope.observerView = null;
        scope.participantView = false;
    }

    /**
     * Advances the clock, refreshes windows, then scans the recovery queue once.
     */
    public void tick(MinecraftServer server, GameSession session) {
        tick++;
        refreshWindows(server, session);
        int dispatched = 0;
        // The scan length is fixed at the queue size on entry, so scopes re-appended during this
        // pass are not revisited until the next tick.
        for (int remaining = recovery.size(); remaining > 0 && dispatched < RECOVERY_PER_TICK; remaining--) {
            Scope scope = recovery.removeFirst();
            ServerPlayer player = server.getPlayerList().getPlayer(scope.playerId);
            // Scopes whose connection went stale, whose pending match is not the current session,
            // or whose session finished are dropped from recovery.
            if (session == null || !current(server, player, scope)
                    || scope.pendingMatch != session || session.finished()) {
                scope.clearRecovery();
                continue;
            }
            // Scopes still in backoff go back to the tail without counting toward
            // RECOVERY_PER_TICK.
            if (tick < scope.recoveryAt) {
                recovery.addLast(scope);
                continue;
            }
            dispatched++;
            attempt(scope, player, session);
        }
    }

    /**
     * Performs one resynchronization for a scope already removed from the queue and schedules the
     * next permitted attempt.
     */
    private void attempt(Scope scope, ServerPlayer player, GameSession session) {
        boolean participant = scope.participantView;
        RequestObserverResynchronizationPayload observer = scope.observerView;
        // The captured flags are cleared first so recovery requests arriving during the resync
        // queue a fresh entry instead of being lost.
        scope.clearRecovery();
        // With a host of any other type the request is dropped, since its flags were already
        // cleared.
        if (!(session.host() instanceof MinecraftMatchHost host)) return;
        try {
            if (participant && session.findPlayer(scope.playerId) != null) {
                host.viewPublisher().resynchronize(scope.playerId);
            }
            if (observer != null) host.viewPublisher().observerViews().resynchronize(player, observer);
            scope.consecutiveFailures = 0;
            scope.recoveryAt = tick + RECOVERY_INTERVAL;
        } catch (RuntimeException | LinkageError failure) {
            // The failed work is re-queued and merged with any request that arrived for the same
            // session during the attempt; a request for another session is left as is.
            if (scope.pendingMatch == null || scope.pendingMatch == session) {
                queue(scope, session);
                scope.participantView |= participant;
                if (scope.observerView == null) scope.observerView = observer;
            }
            scope.consecutiveFailures = Math.min(scope.consecutiveFailures + 1, 6);
            // Backoff doubles per failure and is capped at 200 ticks: one failure waits 20, two
            // wait 40, three 80, four 160, and five or six wait 200.
            scope.recoveryAt = tick + Math.min(200, RECOVERY_INTERVAL << scope.consecutiveFailures);
            // Only the first failure in a run is logged; later failures in the same run are silent
            // until a success resets the count.
            if (scope.consecutiveFailures == 1) Veiled.LOGGER.error("Could not recover a match view", failure);
        }
    }

    /**
     * Drops all scopes and queued recovery; the tick counter keeps running.
     */
    public void clear() {
        scopes.clear();
        recovery.clear();
    }

    /**
     * A scope is current only if it is still the mapped scope for its player, its connection is
     * open, the player list holds this exact player object, and that player's connection wraps the
     * scope's Connection.
     */
    private boolean current(MinecraftServer server, ServerPlayer player, Scope scope) {
        return player != null && !player.isRemoved() && scope != null && scope.connection.isConnected()
                && scopes.get(scope.playerId) == scope
                && server.getPlayerList().getPlayer(scope.playerId) == player
                && ((HostingCommonConnectionAccess) player.connection).veiled$connection() == scope.connection;
    }

    /**
     * Snapshot of the match state a request depends on; record equality over all fields decides
     * when a new window id is issued.
     */
    private record Window(GameSession session, int round, MatchPhase phase, boolean paused, int roleGeneration,
                          long lifeRevision, MeetingState meeting, UUID nominee) {
        /**
         * Returns null for no session, a finished session or a player outside it, which
         * refreshWindows treats as no window to announce.
         */
        static Window capture(GameSession session, UUID playerId) {
            if (session == null || session.finished()) return null;
            GamePlayer player = session.findPlayer(playerId);
            if (player == null) return null;
            return new Window(session, session.round(), session.phase(), session.paused(),
                    player.roleGeneration(), player.lifeRevision(), session.meeting().state(),
                    session.meeting().currentNominee());
        }
    }

    /**
     * Per-connection state; a new Scope is created on each join with a different Connection.
     */
    private static final class Scope {
        final UUID playerId;
        final GameplayReceiptLedger receipts = new GameplayReceiptLedger();
        final InventoryReceiptLedger inventory = new InventoryReceiptLedger();
        final Connection connection;
        final EnumMap<Traffic, ParticipantIngressBudget> credits = new EnumMap<>(Traffic.class);
        long feedbackAt;
        long recoveryAt;
        GameSession pendingMatch;
        boolean participantView;
        RequestObserverResynchronizationPayload observerView;
        int consecutiveFailures;
        Window window;
        UUID windowId;
        boolean windowSent;

        /**
         * Each category budget is created with its enum capacity and refill, starting from the
         * join tick.
         */
        Scope(ServerPlayer player, Connection connection, long tick) {
            playerId = player.getUUID();
            this.connection = connection;
            for (Traffic traffic : Traffic.values()) {
                credits.put(traffic, new ParticipantIngressBudget(
                        traffic.capacity, traffic.refill, tick));
            }
        }

        boolean spend(Traffic traffic, long tick) {
            return credits.get(traffic).spend(tick);
        }

        /**
         * Ends the pending recovery; backoff fields are left untouched so later attempts still
         * respect recoveryAt.
         */
        void clearRecovery() {
            pendingMatch = null;
            participantView = false;
            observerView = null;
        }
    }
}
