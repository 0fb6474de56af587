/*
 * Decodes a received photograph's JPEG on one background thread while a non-pausing placeholder
 * screen is shown, then builds the photograph screen back on the client thread. A static request
 * counter, bumped by each open, by disconnect and by client shutdown, tells a finished decode
 * whether it is still wanted. The placeholder's identity, the connection, the spatial state and
 * the current match are also checked before anything replaces the placeholder. Decode and screen
 * failures close the placeholder, log the problem and show a failure message.
 */
package net.dornerex.veiled.client.photography;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.dornerex.veiled.client.diagnostics.ClientDiagnostics;
import net.dornerex.veiled.client.screen.PhotographScreen;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.client.session.ClientSpatialState;
import net.dornerex.veiled.debug.client.DiagnosticFailurePoint;
import net.dornerex.veiled.network.payload.photography.PhotographViewPayload;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

/** Owns the client-side JPEG decode used to open a received [PhotographViewPayload]. */
public final class ClientPhotoViewer {
    /** Single worker thread with room for one pending decode. */
    private static final ThreadPoolExecutor worker = new ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(1),
            Thread.ofPlatform().daemon().name("veiled-photo-decode-", 0).factory());
    /**
     * A decode result is shown only if no open, disconnect or shutdown has bumped this counter
     * since that decode was submitted.
     */
    private static long sequence;

    private ClientPhotoViewer() {}

    public static void register() {
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            ++sequence;
            // Drops a decode that is queued but not started; one already running finishes and is
            // then discarded by the counter check.
            worker.getQueue().clear();
        });
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            ++sequence;
            // After shutdown the executor refuses further tasks, so later opens end in the
            // rejection branch.
            worker.shutdownNow();
        });
    }

    public static void open(Minecraft client, PhotographViewPayload payload) {
        ClientPacketListener connection = client.getConnection();
        long epoch = ClientSpatialState.connectionEpoch();
        long spatialSequence = ClientSpatialState.sequence();
        long request = ++sequence;
        // Its identity shows whether the player is still waiting on this request; once another
        // screen replaces it, the result is discarded.
        Screen loading = new Screen(
                Component.translatable(
                        "screen.veiled.photograph.title")) {
            @Override public boolean isPauseScreen() { return false; }
        };
        client.gui.setScreen(loading);
        byte[] jpeg = payload.jpeg();
        // Emptying the single queue slot first drops an older decode not yet started, so a request
        // arriving while one decode runs is queued instead of refused.
        worker.getQueue().clear();
        try {
            worker.execute(() -> {
                PhotoDecoder.Pixels pixels = null;
                Throwable decodeFailure = null;
                try {
                    pixels = PhotoDecoder.decode(jpeg);
                } catch (Exception decodeError) {
                    decodeFailure = decodeError;
                }
                // Copied into effectively final locals so the client-thread task can capture them.
                PhotoDecoder.Pixels result = pixels;
                Throwable error = decodeFailure;
                client.execute(() -> {
                    PlayerGameView view = ClientGameState.view();
                    // A newer request, another connection or another screen owns the display now.
                    if (request != sequence
                            || client.getConnection() != connection
                            || client.gui.screen() != loading) {
                        return;
                    }
                    if (epoch != ClientSpatialState.connectionEpoch()
                            || spatialSequence != ClientSpatialState.sequence()
                            || view == null
                            || !view.matchId().equals(payload.matchId())) {
                        // Connection and screen are unchanged but the spatial state or match moved
                        // on, so the placeholder is closed.
                        client.gui.setScreen(null);
                        return;
                    }
                    PhotographScreen screen = null;
                    try {
                        // A decode failure is rethrown so it reaches the same cleanup as a failure
                        // while building or showing the screen.
                        if (error != null) {
                            throw new IllegalStateException("Photograph decode failed", error);
                        }
                        // The screen is constructed on the client thread.
                        screen = new PhotographScreen(payload, result);
                        client.gui.setScreen(screen);
                    } catch (RuntimeException problem) {
                        if (screen != null) {
                            // A screen built before the failure gets its removal callback before
                            // being dropped.
                            screen.removed();
                        }
                        client.gui.setScreen(null);
                        ClientDiagnostics.error(
                                DiagnosticFailurePoint.PHOTO_VIEWER,
                                problem);
                        ClientPhotographCapture.viewClientMessage(
                                "message.veiled.photograph.view_failed");
                    }
                });
            });
        } catch (RejectedExecutionException failure) {
            // Reached when the executor refuses the task, for example after shutdown; the
            // placeholder opened above is closed.
            client.gui.setScreen(null);
            ClientDiagnostics.error(DiagnosticFailurePoint.PHOTO_VIEWER, failure);
            ClientPhotographCapture.viewClientMessage(
                    "message.veiled.photograph.view_failed");
        }
    }
}
