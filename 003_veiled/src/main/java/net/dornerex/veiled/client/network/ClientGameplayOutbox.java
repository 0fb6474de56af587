/*
 * Sends gameplay action packets to the server strictly one at a time, each tagged with a session
 * nonce and a rising sequence number. The server grants the nonce through a Scope packet and
 * per-round tokens through Window packets. submit() snapshots the local game view, queues a
 * command and calls dispatch(), which tick() also repeats. dispatch() discards commands whose
 * snapshot or legality check no longer holds, sends the head, then polls the server with Control
 * packets until a Receipt settles it, and complete() adopts the server's expected sequence for the
 * next command. All state is static and is reset by clear() whenever a new scope arrives.
 */
package net.dornerex.veiled.client.network;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.dornerex.veiled.client.hud.ClientUiState;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.client.session.ClientRoomSession;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.network.payload.gameplay.action.GameplayRequestHeader;
import net.dornerex.veiled.network.payload.gameplay.action.GameplayRequestProtocol;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Queues gameplay requests and sends them one at a time within the server-granted scope.
 * <p>
 * Client state is treated only as a staleness hint.
 * </p>
 */
public final class ClientGameplayOutbox {
    /**
     * Queue capacity; past it, submit() refuses further commands with a busy message.
     */
    private static final int MAX_PENDING = 16;
    /**
     * Ticks between retransmissions or Control queries for the in-flight request, counted in
     * tick() calls.
     */
    private static final long QUERY_INTERVAL = 20L;
    private static final ArrayDeque<Command<?>> pending = new ArrayDeque<>();
    private static UUID nonce;
    private static GameplayRequestProtocol.Window serverWindow;
    private static ClientRoomSession.Token owner;
    /**
     * Sequence numbers start at 1 and afterwards follow the server's expectedSequence; tick counts
     * tick() calls and schedules retries.
     */
    private static long sequence = 1L, tick;
    /**
     * The single in-flight request, or null when the next queued command may be sent.
     */
    private static Sent sent;

    private ClientGameplayOutbox() {
    }

    public static UUID nonce() {
        // The nonce is reported only while the room session that received it is still current.
        return Objects.equals(owner, ClientRoomSession.token()) ? nonce : null;
    }

    public static void register() {
        ClientPayloadDispatch.register(GameplayRequestProtocol.Scope.TYPE,
                (payload, context) -> {
                    // The same scope is already bound to this session.
                    if (Objects.equals(nonce, payload.nonce())
                            && Objects.equals(owner, ClientRoomSession.token())) return;
                    // A new nonce or session invalidates everything queued or in flight, and the
                    // item request clock is re-anchored to the server's timestamp.
                    clear();
                    nonce = payload.nonce();
                    ClientItemRequestIds.bind(payload.itemRequestMillis());
                    owner = ClientRoomSession.token();
                });
        ClientPayloadDispatch.register(GameplayRequestProtocol.Window.TYPE,
                (payload, context) -> {
                    // Windows for other nonces are ignored; only the latest matching window is
                    // kept.
                    if (Objects.equals(nonce, payload.nonce())) serverWindow = payload;
                });
        ClientPayloadDispatch.register(GameplayRequestProtocol.Receipt.TYPE,
                (packet, context) -> receive(packet));
    }

    public static <P extends CustomPacketPayload> void submit(
            StreamCodec<RegistryFriendlyByteBuf, P> codec,
            Predicate<PlayerGameView> remainsLegal,
            Function<GameplayRequestHeader, P> packet) {
        // Having no bound scope counts as busy, and so does a full queue.
        if (nonce == null || pending.size() >= MAX_PENDING) {
            show("error.veiled.gameplay.busy");
            return;
        }
        var window = Window.capture(ClientGameState.view());
        // Inside a match, a command needs a server window token for the current match, round and
        // phase. Outside a match (null view or no match id), it goes ahead without one.
        if (window.matchId() != null && window.token() == null) {
            show("error.veiled.gameplay.stale");
            return;
        }
        var command = new Command<>(window, remainsLegal, codec, packet);
        pending.addLast(command);
        // Sends at once if nothing is in flight; otherwise the command waits for tick().
        dispatch(Minecraft.getInstance());
    }

    public static void tick(Minecraft client) {
        tick++;
        dispatch(client);
    }

    private static void dispatch(Minecraft client) {
        // Nothing moves while unscoped, after the session has changed, or without a level, which
        // prepare() needs for the registry access.
        if (nonce == null || !Objects.equals(owner, ClientRoomSession.token()) || client.level == null) return;
        if (sent == null) {
            // Stale commands at the head are dropped one by one, each with its own message, until
            // a current one remains or the queue is empty.
            while (!pending.isEmpty() && !pending.element().current()) {
                pending.removeFirst();
                show("error.veiled.gameplay.stale");
            }
            if (pending.isEmpty()) return;
            // The command is sent with the sequence the server last said it expects.
            sent = pending.removeFirst().prepare(client, nonce, sequence);
            transmit();
            return;
        }
        // Once the in-flight command turns stale, it is abandoned and a query goes out now instead
        // of waiting for nextAt.
        if (!sent.command.current() && !sent.abandoning) {
            sent.abandoning = true;
            sent.nextAt = tick;
        }
        if (tick < sent.nextAt) return;
        // After the first transmission, the client asks about the request with a Control carrying
        // the sequence, fingerprint and abandon flag every 20 ticks. Only a BUSY receipt, which
        // marks the request never invoked, makes the payload itself go out again.
        if (sent.abandoning || !sent.neverInvoked) {
            sent.nextAt = tick + QUERY_INTERVAL;
            ClientPlayNetworking.send(new GameplayRequestProtocol.Control(
                    nonce, sent.sequence, sent.fingerprint, sent.abandoning));
        } else transmit();
    }

    private static void transmit() {
        // Cleared before sending, so the next due step becomes a Control query unless a BUSY
        // receipt sets it again.
        sent.neverInvoked = false;
        sent.nextAt = tick + QUERY_INTERVAL;
        ClientPlayNetworking.send(sent.payload);
    }

    private static void receive(GameplayRequestProtocol.Receipt receipt) {
        // Receipts for another nonce, or for a sequence other than the one in flight, are ignored,
        // so late replies to settled requests do nothing.
        if (sent == null || !Objects.equals(nonce, receipt.nonce())
                || sent.sequence != receipt.sequence()) return;
        switch (receipt.status()) {
            case ACCEPTED, REJECTED, FAULTED -> complete(receipt);
            case BUSY -> {
                sent.neverInvoked = true;
                // Retries no sooner than the next tick, even when retryTicks is 0 or negative.
                sent.nextAt = tick + Math.max(1, receipt.retryTicks());
            }
            case OUT_OF_ORDER -> {
                // Stops retransmitting and switches to queries carrying the abandon flag.
                sent.abandoning = true;
                sent.nextAt = tick + QUERY_INTERVAL;
            }
            case STALE, ABANDONED, RETIRED -> {
                show("error.veiled.gameplay.stale");
                complete(receipt);
            }
        }
    }

    private static void complete(GameplayRequestProtocol.Receipt receipt) {
        // A receipt frees the slot only when the server has moved past this sequence. For example,
        // with sequence 5 in flight, expectedSequence 6 clears it and the next command uses 6,
        // while 5 keeps it in flight as abandoning and queries again in 20 ticks.
        if (receipt.expectedSequence() <= sent.sequence) {
            sent.abandoning = true;
            sent.nextAt = tick + QUERY_INTERVAL;
            return;
        }
        sent = null;
        sequence = receipt.expectedSequence();
    }

    private static UUID windowId(PlayerGameView view) {
        var current = serverWindow;
        // The window token applies only while match, round and phase all agree with the view;
        // otherwise the command is built without one.
        return current == null || !current.matchId().equals(view.matchId())
                || current.round() != view.round() || current.phase() != view.phase()
                ? null : current.token();
    }

    private static void show(String message) {
        ClientUiState.showError("gameplay",
                Component.translatable("error.veiled.operation.action", "gameplay"),
                Component.translatable(message), List.of());
    }

    /**
     * Also resets the item request clock; sequence returns to 1 and tick to 0.
     */
    public static void clear() {
        pending.clear();
        ClientItemRequestIds.clear();
        sent = null;
        nonce = null;
        serverWindow = null;
        owner = null;
        sequence = 1L;
        tick = 0L;
    }

    /**
     * Snapshot of the view taken at submit. Any later difference in match, round, phase, alive,
     * paused, role id or window token marks the command stale.
     */
    private record Window(UUID matchId, int round, MatchPhase phase, boolean alive,
                          boolean paused, String role, UUID token) {
        static Window capture(PlayerGameView view) {
            // A null view gives an all-null window, which matches later captures only while the
            // view is still null.
            return view == null
                    ? new Window(null, 0, null, false, false, null, null)
                    : new Window(view.matchId(), view.round(), view.phase(),
                    view.alive(), view.paused(), view.ownRole() == null ? null : view.ownRole().id(),
                    windowId(view));
        }
    }

    private record Command<P extends CustomPacketPayload>(Window window,
                                                          Predicate<PlayerGameView> remainsLegal,
                                                          StreamCodec<RegistryFriendlyByteBuf, P> codec,
                                                          Function<GameplayRequestHeader, P> packet) {
        boolean current() {
            var view = ClientGameState.view();
            // Both the snapshot and the caller's legality predicate, evaluated against the live
            // view, must still hold.
            return window.equals(Window.capture(view)) && remainsLegal.test(view);
        }

        Sent prepare(Minecraft client, UUID nonce, long sequence) {
            // The header takes match, token, round and phase from the submit-time snapshot, not
            // from the current view.
            var payload = packet.apply(new GameplayRequestHeader(nonce, sequence,
                    window.matchId(), window.token(), window.round(), window.phase()));
            // The fingerprint comes from encoding the payload with its codec and the level's
            // registry access, so it needs a loaded level; it is carried in every Control query.
            return new Sent(sequence, payload, GameplayRequestProtocol.fingerprint(
                    client.level.registryAccess(), codec, payload), this);
        }
    }

    private static final class Sent {
        final long sequence;
        final CustomPacketPayload payload;
        final String fingerprint;
        final Command<?> command;
        long nextAt;
        /**
         * When neverInvoked is true, the next due step resends the payload; abandoning turns every
         * query into an abandonment request.
         */
        boolean neverInvoked, abandoning;

        Sent(long sequence, CustomPacketPayload payload, String fingerprint,
             Command<?> command) {
            this.sequence = sequence;
            this.payload = payload;
            this.fingerprint = fingerprint;
            this.command = command;
        }
    }
}
