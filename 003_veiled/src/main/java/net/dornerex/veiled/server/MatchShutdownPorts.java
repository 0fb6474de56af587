/*
 * Bundles three narrow interfaces that match teardown calls in place of the server's services.
 * Runtime covers the active and pending match and the tick clock. Worlds covers observer
 * evacuation, locator restore, world release and deferred editor and preview cleanup. Presentation
 * covers recaps, voice, waiting-state publishing and diagnostics. The assemble method wires each
 * port method to one service call or a short fixed sequence of calls. The adapters hold no fields
 * of their own, so every answer is read from the owning service when the port method runs.
 */
package net.dornerex.veiled.server;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchId;
import net.dornerex.veiled.infrastructure.world.api.MatchWorlds;
import net.dornerex.veiled.map.runtime.MapEditorWorldController;
import net.dornerex.veiled.map.runtime.RuntimeMap;
import net.dornerex.veiled.network.payload.match.MatchClientLifecycle;
import net.dornerex.veiled.server.lifecycle.ActiveMatch;
import net.dornerex.veiled.server.lifecycle.MatchRuntimeOwner;
import net.dornerex.veiled.server.lifecycle.ShutdownDeadline;
import net.dornerex.veiled.server.match.MatchAdministrationServices;
import net.dornerex.veiled.server.match.MatchLocatorPolicy;
import net.dornerex.veiled.server.observer.ObserverCoordinator;
import net.dornerex.veiled.server.presentation.MatchClientLifecyclePublisher;
import net.dornerex.veiled.server.recap.ServerRecapDelivery;
import net.dornerex.veiled.server.runtime.RuntimeDiagnostics;
import net.minecraft.server.MinecraftServer;

/// Figure-to-engine adapters for graceful match teardown.
final class MatchShutdownPorts {
    /**
     * Runtime view of the match owner: session() yields null when no match is active, and
     * pending() reduces the in-flight start to a flag.
     */
    interface Runtime {
        GameSession session();
        ActiveMatch active();
        boolean pending();
        void cancelPending();
        void advancePending(long tick);
        void retire(ActiveMatch active);
        long tick();
        boolean await(CompletableFuture<?> completion, ShutdownDeadline deadline);
    }

    /**
     * World-side teardown steps; the cleanup methods report deferred work and retry it, and the
     * retry counts come straight from the services.
     */
    interface Worlds {
        void evacuate(MatchId match);
        void restoreLocator(RuntimeMap runtime);
        void release(RuntimeMap runtime);
        boolean cleanupPending();
        int retryEditors();
        int retryPreviews();
        boolean shutdownEditors(ShutdownDeadline deadline);
        void clearPreviews();
    }

    /**
     * Presentation-side teardown steps, ending with a switch back to the waiting state and an
     * ownership check.
     */
    interface Presentation {
        void releasePause(GameSession session);
        void completeLive(GameSession session);
        void capture(GameSession session);
        void refreshVoice();
        void captureReference(GameSession session);
        void recordEnded(UUID match);
        void publishWaiting();
        void verifyWaiting();
    }

    record Ports(
        Runtime runtime,
        Worlds worlds,
        Presentation presentation
    ) {}

    private MatchShutdownPorts() {}

    /**
     * Every parameter is captured by the anonymous adapters below, so the services are only
     * queried when a port method runs, not during assembly.
     */
    static Ports assemble(
        MatchRuntimeOwner runtime,
        MinecraftServer server,
        MatchStartupCoordinator startup,
        ObserverCoordinator observers,
        MatchLocatorPolicy locator,
        MatchWorlds worlds,
        MapEditorWorldController editor,
        MapPreviewCoordinator previews,
        ServerRecapDelivery recaps,
        WaitingVoiceService voice,
        WaitingConfigurationCoordinator configuration,
        MatchClientLifecyclePublisher lifecycle,
        PlayerTabPresentationService tabs,
        PlayerConnectionCoordinator connections,
        RuntimeDiagnostics diagnostics,
        MatchAdministrationServices administration
    ) {
        return new Ports(
            new Runtime() {
                @Override public GameSession session() {
                    // Null when there is no active match; otherwise the session of the current
                    // ActiveMatch.
                    return runtime.active() == null ? null : runtime.active().session();
                }

                @Override public ActiveMatch active() {
                    return runtime.active();
                }

                @Override public boolean pending() {
                    // Callers only learn whether a start is pending; the pending start object
                    // itself stays out of this port.
                    return runtime.pending() != null;
                }

                @Override public void cancelPending() {
                    // Asks the owner to cancel rather than dropping the pending start here;
                    // whether pending() turns false afterwards is decided by the owner.
                    runtime.requestCancellation();
                }

                @Override public void advancePending(long tick) {
                    // Hands the tick to the startup coordinator so a pending start can be
                    // progressed from the teardown path.
                    startup.finishPendingMatchStart(tick);
                }

                @Override public void retire(ActiveMatch active) {
                    // Retirement takes two steps: the owner first issues a receipt for the given
                    // match and then retires with it, so callers never build a receipt themselves.
                    runtime.retire(runtime.retirementReceipt(active));
                }

                @Override public long tick() {
                    return server.getTickCount();
                }

                @Override
                public boolean await(CompletableFuture<?> completion, ShutdownDeadline deadline) {
                    // The deadline polls completion.isDone with the server, and the boolean result
                    // is whatever the deadline reports; the future's value or exception is not
                    // inspected.
                    return deadline.await(server, completion::isDone);
                }
            },
            new Worlds() {
                @Override public void evacuate(MatchId match) {
                    observers.evacuateMatch(match);
                }

                @Override public void restoreLocator(RuntimeMap runtime) {
                    // The locator is restored for the runtime map's level, not for the RuntimeMap
                    // object itself.
                    locator.restore(runtime.level());
                }

                @Override public void release(RuntimeMap runtime) {
                    worlds.release(runtime);
                }

                @Override public boolean cleanupPending() {
                    // True while either the editor controller or the preview coordinator still has
                    // deferred cleanup; the preview side reads the coordinator's
                    // deferredPreviewCleanup collection directly.
                    return editor.hasDeferredCleanup()
                        || !previews.deferredPreviewCleanup.isEmpty();
                }

                @Override public int retryEditors() {
                    // The count returned by the editor controller's retry is passed through
                    // unchanged, as is the preview count below.
                    return editor.retryDeferredCleanup();
                }

                @Override public int retryPreviews() {
                    return previews.retryDeferredPreviews();
                }

                @Override public boolean shutdownEditors(ShutdownDeadline deadline) {
                    // The deadline goes to the editor controller, which alone decides the boolean
                    // result.
                    return editor.shutdown(deadline);
                }

                @Override public void clearPreviews() {
                    previews.clearMapPreviews();
                }
            },
            new Presentation() {
                @Override public void releasePause(GameSession session) {
                    // Acts only when the given session is the very instance held by the active
                    // match, compared by reference, so passing a retired session, or calling with
                    // no active match, does nothing.
                    if (runtime.active() != null && runtime.active().session() == session) {
                        session.leavePauseForGameEnd();
                        // The pause guard is cleared only after the session has left pause.
                        administration.clearPauseGuard();
                    }
                }

                @Override public void completeLive(GameSession session) {
                    recaps.completeLivePresentation(session);
                }

                @Override public void capture(GameSession session) {
                    recaps.capture(session, true);
                }

                @Override public void refreshVoice() {
                    voice.refresh();
                }

                @Override public void captureReference(GameSession session) {
                    configuration.captureMatchReference(session);
                }

                @Override public void recordEnded(UUID match) {
                    lifecycle.recordEndedMatch(match);
                }

                @Override public void publishWaiting() {
                    // Publishes the waiting-state view in a fixed order: the tab list with true,
                    // then the book and lobby references, then a reset of hands, and finally
                    // WAITING tagged with the publisher's current matchId.
                    tabs.publish(true);
                    configuration.publishBookReference();
                    configuration.publishLobbyPresence();
                    connections.resetHands();
                    lifecycle.publish(MatchClientLifecycle.WAITING, lifecycle.matchId());
                }

                @Override public void verifyWaiting() {
                    // The ownership check runs under the label match-finished.
                    diagnostics.verifyWaitingOwnership("match-finished");
                }
            }
        );
    }
}
