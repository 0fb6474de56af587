/*
 * Keeps the client's setup snapshot fresh by re-requesting it on a retry gate until its revisions
 * match the room and no delivery is awaiting content. tick runs once per client tick: it binds
 * state to the current session token and room epoch, starts the gate when the snapshot is stale,
 * and handles timeouts and sends. accepted and failed receive the replies and either end the wait
 * or reschedule it. Each change that can alter loading, timeout or retry text bumps revision,
 * which UI code can compare between frames.
 */
package net.dornerex.veiled.client.setup;

import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.dornerex.veiled.client.diagnostics.ClientUiOpening;
import net.dornerex.veiled.client.request.ReadRecoveryTiming;
import net.dornerex.veiled.client.request.ReadRetryGate;
import net.dornerex.veiled.client.session.ClientRoomSession;
import net.dornerex.veiled.network.payload.setup.snapshot.RequestMatchSetupPayload;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupSnapshotFailurePayload;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupSnapshotPayload;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

/** Bounds and replays one room-scoped setup composite read until a fresh snapshot lands. */
public final class ClientSetupRecovery {
    /**
     * Session token and room epoch the current recovery belongs to; a change to either resets
     * everything.
     */
    private static ClientRoomSession.Token owner;
    private static UUID epoch;
    private static UUID pending;
    private static final ReadRetryGate gate = new ReadRetryGate(
        ReadRecoveryTiming.DEFAULT.retryInterval(), ReadRecoveryTiming.DEFAULT.setupSnapshotDeadline());
    /**
     * Attempt handle from gate.begin, passed back to expired and retry so they act on that
     * attempt.
     */
    private static long attempt;
    /**
     * Consecutive ticks spent with a stale snapshot while the gate is idle.
     */
    private static int staleTicks;
    private static Component error;
    private static long revision;

    private ClientSetupRecovery() {}

    public static Component error() { return error; }
    /** Advances when any state backing loading, timeout, or retry text changes. */
    public static long revision() { return revision; }

    public static void tick(Minecraft client) {
        if (!connected(client)) { clear(); return; }
        RoomView room = ClientRoomState.view();
        if (room == null || !room.capabilities().editSetup()) { clear(); return; }
        // When the session or room epoch changes, the prior request, error and gate state are
        // dropped before binding to the new pair.
        if (!Objects.equals(owner, ClientRoomSession.token())
                || !Objects.equals(epoch, room.roomEpoch())) {
            clear();
            owner = ClientRoomSession.token();
            epoch = room.roomEpoch();
        }
        if (ClientSetupSnapshotState.revisionsCurrent()
                && !ClientSetupDelivery.awaitingContent()) {
            // Revision is bumped only if there was something to clear, so an already settled state
            // does not churn the UI.
            if (pending != null || error != null || gate.enabled()) {
                pending = null;
                error = null;
                gate.stop();
                revision++;
            }
            staleTicks = 0;
            return;
        }
        // A missing snapshot or a delivery awaiting content starts the gate at once; a merely
        // stale snapshot must stay stale for 20 ticks first. The counter advances only when the
        // first two tests are false, and it is reset only when revisions become current or on
        // clear.
        if (!gate.enabled()) {
            if (ClientSetupDelivery.awaitingContent()
                    || ClientSetupSnapshotState.available() == null
                    || ++staleTicks >= 20) {
                gate.restart();
            }
        }
        // The timeout check runs before the send, so an expired attempt is closed and rescheduled
        // through gate.retry before a new one can go out.
        if (pending != null && gate.expired(attempt)) timedOut();
        if (gate.due()) request();
    }

    private static void request() {
        if (!connected(Minecraft.getInstance()) || !gate.due()) return;
        RoomView room = ClientRoomState.view();
        if (room == null || !room.capabilities().editSetup()) return;
        attempt = gate.begin();
        pending = UUID.randomUUID();
        revision++;
        try {
            ClientPlayNetworking.send(new RequestMatchSetupPayload(pending));
            ClientUiOpening.requestSent("setup");
        } catch (RuntimeException failure) {
            timedOut();
        }
    }

    private static void timedOut() {
        pending = null;
        error = Component.translatable("error.veiled.setup.timeout");
        gate.retry(attempt);
        revision++;
    }

    private static boolean connected(Minecraft client) {
        ClientPacketListener listener = client.getConnection();
        return client.level != null && listener != null && ClientRoomSession.owns(
            ClientRoomSession.token(), listener.getConnection());
    }

    /**
     * Restarts the gate only when no read is in flight and the gate is idle, so a manual retry
     * never doubles a request.
     */
    public static void retry() { if (pending == null && !gate.enabled()) gate.restart(); }

    public static void accepted(SetupSnapshotPayload payload) {
        if (!Objects.equals(epoch, payload.roomEpoch())
                || !Objects.equals(owner, ClientRoomSession.token())) {
            return;
        }
        // A reply counts only when its request id equals the in-flight one; equals against a null
        // pending yields false.
        boolean replied = payload.requestId().equals(pending);
        boolean current = ClientSetupSnapshotState.revisionsCurrent();
        // Delivery state is cleared only for our own reply when that reply already matches the
        // room's revisions.
        if (replied && current) ClientSetupDelivery.clear();
        boolean recovered = current && !ClientSetupDelivery.awaitingContent();
        // A matching reply that is still stale reschedules through gate.retry. Any snapshot that
        // brings revisions current ends recovery and stops the gate, even one that was not
        // requested.
        if (replied || recovered) {
            pending = null;
            if (recovered) {
                error = null;
                gate.stop();
                staleTicks = 0;
            } else {
                gate.retry(attempt);
            }
            revision++;
            ClientUiOpening.accepted("setup");
        }
    }

    public static void failed(SetupSnapshotFailurePayload payload) {
        // Failures for another session or request id are ignored; a matching one surfaces the
        // server's error key and schedules a retry.
        if (!Objects.equals(owner, ClientRoomSession.token())
                || !Objects.equals(pending, payload.requestId())) {
            return;
        }
        pending = null;
        error = Component.translatable(payload.errorKey());
        gate.retry(attempt);
        revision++;
    }

    public static void clear() {
        // Returns early when nothing is held, so repeated calls from tick do not bump revision on
        // every tick.
        if (owner == null && epoch == null && pending == null && error == null && !gate.enabled()) {
            return;
        }
        owner = null;
        epoch = null;
        pending = null;
        error = null;
        gate.stop();
        staleTicks = 0;
        revision++;
    }
}
