/*
 * Keeps a table of participant requests, keyed by family, context and operation id, from the first
 * send until the server answers, and resends them on a tick schedule. send() records the
 * connection and room-session token in force. tick() drops entries whose connection, session or
 * context no longer holds, and retries or expires the rest. result(), complete() and
 * completeReady() remove answered entries. Deferred replies postpone a retry, and shop families
 * that run out of sends remain as unresolved markers for retryUnresolved(). Dropped inventory
 * operations are reported to the server as an abandonment outcome carrying the gameplay nonce.
 */
package net.dornerex.veiled.client.network;

import static net.dornerex.veiled.network.payload.gameplay.feedback.RequestDeferredPayload.Family.INVENTORY_CANCEL;
import static net.dornerex.veiled.network.payload.gameplay.feedback.RequestDeferredPayload.Family.INVENTORY_OPEN;
import static net.dornerex.veiled.network.payload.gameplay.feedback.RequestDeferredPayload.Family.POPUP_CLOSE;
import static net.dornerex.veiled.network.payload.gameplay.feedback.RequestDeferredPayload.Family.READY;
import static net.dornerex.veiled.network.payload.gameplay.feedback.RequestDeferredPayload.Family.SHOP_CANCEL;
import static net.dornerex.veiled.network.payload.gameplay.feedback.RequestDeferredPayload.Family.SHOP_PURCHASE;
import static net.dornerex.veiled.network.payload.gameplay.feedback.RequestDeferredPayload.Family.THROW_CANCEL;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.client.session.ClientRoomSession;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.network.payload.gameplay.feedback.RequestDeferredPayload;
import net.dornerex.veiled.network.payload.gameplay.feedback.RequestDeferredPayload.Context;
import net.dornerex.veiled.network.payload.inventory.InventoryOperationResultPayload;
import net.dornerex.veiled.network.payload.inventory.InventoryOutcomePayload;
import net.dornerex.veiled.network.payload.setup.room.SetRoomReadyPayload;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerSurface;
import net.dornerex.veiled.server.item.inventory.VeiledInventoryMenu;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Tracks participant requests until the server answers and resends them after a timeout.
 * <p>
 * Requests are tied to one connection and room session. Reply routing keys
 * include their family and context so unrelated requests cannot consume each other's result.
 * </p>
 */
public final class ClientParticipantRequests {
    /**
     * Ticks between sends; a deferral can set a different delay.
     */
    private static final int TIMEOUT_TICKS = 20;
    /**
     * Four sends in total, the first included; the table holds at most 64 keys.
     */
    private static final int MAX_SENDS = 4, MAX_PENDING = 64;
    /**
     * Insertion order fixes the order of retries and expiry callbacks within a tick; re-sending an
     * existing key keeps its position.
     */
    private static final Map<Key, Pending> pending = new LinkedHashMap<>();
    /**
     * Families kept after their sends run out, marked by retryAt Long.MAX_VALUE instead of being
     * removed.
     */
    private static final EnumSet<RequestDeferredPayload.Family> RETAIN_UNRESOLVED =
            EnumSet.of(SHOP_PURCHASE, SHOP_CANCEL);
    /**
     * Every family declared from INVENTORY_OPEN through THROW_CANCEL, in the enum's declaration
     * order.
     */
    private static final EnumSet<RequestDeferredPayload.Family> INVENTORY = EnumSet.range(INVENTORY_OPEN, THROW_CANCEL);
    /**
     * For these families, a Menu context stays current without an open menu, and running out of
     * sends does not report an abandonment.
     */
    private static final EnumSet<RequestDeferredPayload.Family> CLEANUP = EnumSet.of(
            INVENTORY_CANCEL, POPUP_CLOSE, THROW_CANCEL);
    private static final Consumer<InventoryOperationResultPayload> IGNORE_RESULT = result -> {
    };
    /**
     * Counts tick() calls; retry deadlines are measured against it.
     */
    private static long tick;

    private ClientParticipantRequests() {
    }

    public static void send(RequestDeferredPayload.Family family, UUID match, UUID operation,
            CustomPacketPayload payload) {
        // Builds a Match context with no-op callbacks and discards whether the request was
        // accepted.
        send(new Key(family, new Context.Match(match), operation), payload, () -> {
        }, IGNORE_RESULT);
    }

    public static boolean send(RequestDeferredPayload.Family family, UUID match, UUID operation,
            CustomPacketPayload payload, Runnable expired) {
        return send(new Key(family, new Context.Match(match), operation), payload, expired, IGNORE_RESULT);
    }

    public static boolean send(RequestDeferredPayload.Family family, RequestDeferredPayload.Context context,
                               UUID operation, CustomPacketPayload payload,
                               Consumer<InventoryOperationResultPayload> completed, Runnable expired) {
        return send(new Key(family, context, operation), payload, expired, completed);
    }

    public static void sendReady(SetRoomReadyPayload payload) {
        send(new Key(RequestDeferredPayload.Family.READY,
                        new Context.WaitingRoom(payload.token()), payload.operationId()), payload,
                () -> ClientRoomState.readyUnresolved(payload.operationId()), IGNORE_RESULT);
    }

    private static boolean send(Key key, CustomPacketPayload payload, Runnable expired,
                                Consumer<InventoryOperationResultPayload> completed) {
        var minecraft = Minecraft.getInstance();
        var connection = minecraft.getConnection();
        // Refused without a connection or a sendable channel, or when 64 other keys are pending; a
        // key already present can always be replaced.
        if (connection == null || !ClientPlayNetworking.canSend(payload.type())
                || pending.size() >= MAX_PENDING && !pending.containsKey(key)) return false;
        var listener = connection.getConnection();
        // The request is bound to this Connection object and the current session token, so a later
        // reconnection or new session makes tick() drop it.
        var generation = ClientRoomSession.token(listener);
        if (!ClientRoomSession.owns(generation, listener)) return false;
        // Putting an existing key overwrites it, restarting its attempt count at 1 and its
        // timeout.
        pending.put(key, new Pending(payload, listener, generation, 1, tick + TIMEOUT_TICKS, expired, completed));
        ClientPlayNetworking.send(payload);
        return true;
    }

    public static void result(InventoryOperationResultPayload result) {
        // Only an exact match on family, context and operation takes the entry; unmatched results
        // are ignored, and the completion callback runs at most once.
        var operation = pending.remove(new Key(result.family(), result.context(), result.operationId()));
        if (operation != null) operation.completed().accept(result);
    }

    public static boolean pending(RequestDeferredPayload.Family family,
                                  RequestDeferredPayload.Context context, UUID operation) {
        return pending.containsKey(new Key(family, context, operation));
    }

    public static void abandon(RequestDeferredPayload.Family family,
                               RequestDeferredPayload.Context context, UUID operation) {
        var key = new Key(family, context, operation);
        // Abandonment is sent only if the request was still pending.
        if (pending.remove(key) != null) sendAbandonment(key);
    }

    public static void clear() {
        pending.clear();
    }

    private static void sendAbandonment(Key key) {
        // Needs a gameplay scope bound to the current session; without one, nothing is reported.
        var nonce = ClientGameplayOutbox.nonce();
        if (nonce == null) return;
        var connection = Minecraft.getInstance().getConnection();
        if (connection == null || !ClientPlayNetworking.canSend(InventoryOutcomePayload.TYPE)) return;
        ClientPlayNetworking.send(new InventoryOutcomePayload(nonce,
                key.family(), key.context(), key.operation(), true));
    }

    public static void deferred(RequestDeferredPayload reply) {
        var key = new Key(reply.family(), reply.context(), reply.operationId());
        var operation = pending.get(key);
        // Unknown and unresolved entries ignore deferral. Otherwise the next send moves to tick +
        // retryAfterTicks without using up an attempt; at tick 100 with 40 ticks, the retry falls
        // at 140.
        if (operation == null || operation.retryAt() == Long.MAX_VALUE) return;
        pending.put(key, operation.retry(operation.attempts(), tick + reply.retryAfterTicks()));
    }

    public static void complete(UUID match, UUID operation,
                                RequestDeferredPayload.Family... families) {
        var context = new Context.Match(match);
        // Removes the Match-context entry for each listed family; other contexts are untouched.
        for (var family : families) pending.remove(new Key(family, context, operation));
    }

    public static void completeReady(UUID operation) {
        // Matches by operation id alone, whatever waiting-room token the entry carries.
        pending.keySet().removeIf(key -> key.family() == READY && key.operation().equals(operation));
    }

    public static boolean retryUnresolved(RequestDeferredPayload.Family family, UUID match, UUID operation) {
        var key = new Key(family, new Context.Match(match), operation);
        var current = pending.get(key);
        // Only an unresolved entry still in its context is resent, and send() replaces it with a
        // fresh entry at attempt 1 on the current connection and session.
        return current != null && current.retryAt() == Long.MAX_VALUE
                && currentContext(key, current, Minecraft.getInstance())
                && send(key, current.payload(), current.expired(), current.completed());
    }

    public static boolean unresolved(RequestDeferredPayload.Family family, UUID match, UUID operation) {
        var current = pending.get(new Key(family, new Context.Match(match), operation));
        return current != null && current.retryAt() == Long.MAX_VALUE;
    }

    public static void tick(Minecraft client) {
        tick++;
        // Callbacks and abandonments are gathered and run after the loop, so they may touch the
        // table without disturbing the iterator.
        List<Runnable> expired = new ArrayList<>();
        List<Key> abandoned = new ArrayList<>();
        for (var iterator = pending.entrySet().iterator(); iterator.hasNext(); ) {
            var entry = iterator.next();
            var operation = entry.getValue();
            // A lost context removes the entry without running its expiry callback. Only inventory
            // requests with a Menu context are reported abandoned, and only while the same
            // connection is still open.
            if (!currentContext(entry.getKey(), operation, client)) {
                iterator.remove();
                if (entry.getKey().context() instanceof RequestDeferredPayload.Context.Menu
                        && INVENTORY.contains(entry.getKey().family())
                        && client.getConnection() != null
                        && client.getConnection().getConnection() == operation.connection())
                    abandoned.add(entry.getKey());
                continue;
            }
            // Unresolved entries have retryAt Long.MAX_VALUE, so they are never resent here.
            if (tick < operation.retryAt()) continue;
            // With sends left, the payload goes out again and the next timeout is 20 ticks later.
            // For example, sent at tick 0, it is resent at 20, 40 and 60, and at tick 80 the
            // fourth send's timeout expires it.
            if (operation.attempts() < MAX_SENDS && ClientPlayNetworking.canSend(operation.payload().type())) {
                ClientPlayNetworking.send(operation.payload());
                entry.setValue(operation.retry(operation.attempts() + 1, tick + TIMEOUT_TICKS));
            } else {
                // Reached when the sends are used up or the channel can no longer send; shop
                // families stay as unresolved markers and the rest are removed.
                if (RETAIN_UNRESOLVED.contains(entry.getKey().family())) {
                    entry.setValue(operation.retry(operation.attempts(), Long.MAX_VALUE));
                } else {
                    iterator.remove();
                    // Inventory families other than cleanup ones are reported abandoned to the
                    // server.
                    if (INVENTORY.contains(entry.getKey().family()) && !CLEANUP.contains(entry.getKey().family()))
                        abandoned.add(entry.getKey());
                }
                // The expiry callback runs for both retained and removed entries.
                expired.add(operation.expired());
            }
        }
        abandoned.forEach(ClientParticipantRequests::sendAbandonment);
        expired.forEach(Runnable::run);
    }

    private static boolean currentContext(Key key, Pending operation, Minecraft client) {
        var connection = client.getConnection();
        // The connection is compared by identity, so a reconnect yields a different Connection
        // even to the same server.
        return connection != null && connection.getConnection() == operation.connection()
                && ClientRoomSession.owns(operation.generation(), operation.connection())
                && switch (key.context()) {
            // A Match context needs the game view on this match and, when a room view exists, that
            // view on the same match with this player as an active participant.
            case Context.Match match -> ClientGameState.view() != null
                    && match.id().equals(ClientGameState.view().matchId())
                    && (ClientRoomState.view() == null || match.id().equals(ClientRoomState.view().matchId())
                    && ClientRoomState.view().surface() == PlayerSurface.ACTIVE_PARTICIPANT);
            // A waiting-room request stays live only while the room's ready token is the one it
            // was sent with.
            case Context.WaitingRoom waiting -> ClientRoomState.view() != null
                    && waiting.token().equals(ClientRoomState.view().readyToken());
            // Cleanup families stay live while the connection and session hold; other families
            // need a matching VeiledInventoryMenu open for the current match.
            case Context.Menu menu -> CLEANUP.contains(key.family()) || client.player != null
                    && client.player.containerMenu instanceof VeiledInventoryMenu current
                    && current.matches(menu.key()) && ClientGameState.view() != null
                    && menu.key().matchId().equals(ClientGameState.view().matchId());
        };
    }

    /**
     * Record equality over all three parts is what routes replies to their entries.
     */
    private record Key(RequestDeferredPayload.Family family,
                       RequestDeferredPayload.Context context, UUID operation) {
    }

    private record Pending(CustomPacketPayload payload, Connection connection,
                           ClientRoomSession.Token generation,
                           int attempts, long retryAt, Runnable expired,
                           Consumer<InventoryOperationResultPayload> completed) {
        /**
         * Copies everything else unchanged, keeping the original connection, session token and
         * callbacks.
         */
        Pending retry(int attempts, long retryAt) {
            return new Pending(payload, connection, generation, attempts, retryAt, expired, completed);
        }
    }
}
