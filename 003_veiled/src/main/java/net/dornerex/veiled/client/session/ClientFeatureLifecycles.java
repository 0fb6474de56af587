/*
 * Tears down client feature state when the connection opens or closes and when a match ends.
 * connectionOpened creates a cleanup scope that checks the thread through
 * ClientRoomSession.checkThread and sends failures to report, and it registers the spatial
 * disconnect as owned by that scope. connectionClosed closes that scope first, then runs a fixed
 * sequence of per-feature clears, each wrapped so a failure is logged and the next step still
 * runs. matchEnding and returningToLobby act only when the given match id belongs to the current
 * participant view or observer view.
 */
package net.dornerex.veiled.client.session;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.client.diagnostics.ClientUiOpening;
import net.dornerex.veiled.client.document.ClientPhysicalDocumentSession;
import net.dornerex.veiled.client.editor.ClientMapEditorState;
import net.dornerex.veiled.client.hosting.ClientHostedMapProgress;
import net.dornerex.veiled.client.hosting.ClientHostedMapSelection;
import net.dornerex.veiled.client.hud.ClientUiState;
import net.dornerex.veiled.client.hud.PointingNomination;
import net.dornerex.veiled.client.item.GroundItemTargeting;
import net.dornerex.veiled.client.item.VeiledItemInputController;
import net.dornerex.veiled.client.locator.ClientLocatorBarState;
import net.dornerex.veiled.client.network.ClientGameplayOutbox;
import net.dornerex.veiled.client.network.ClientParticipantRequests;
import net.dornerex.veiled.client.notebook.ClientNotebookSession;
import net.dornerex.veiled.client.observer.ClientObserverInventory;
import net.dornerex.veiled.client.photography.CameraViewfinderState;
import net.dornerex.veiled.client.photography.ClientCaptureOperations;
import net.dornerex.veiled.client.photography.ClientPhotographCapture;
import net.dornerex.veiled.client.photography.SpyglassZoomState;
import net.dornerex.veiled.client.recap.ClientMatchRecapStore;
import net.dornerex.veiled.client.recap.ending.ClientMatchEndState;
import net.dornerex.veiled.client.screen.book.workspace.ClientLetterPresentationStore;
import net.dornerex.veiled.client.screen.setup.dashboard.SetupDashboardModel;
import net.dornerex.veiled.client.screen.setup.room.RoomNavigation;
import net.dornerex.veiled.client.setup.ClientLobbySetupAccessState;
import net.dornerex.veiled.debug.MemoryDiagnostics;
import net.dornerex.veiled.infrastructure.voice.ClientVoiceGainState;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.minecraft.client.Minecraft;

public final class ClientFeatureLifecycles {
    /**
     * Scope of the current connection; null before connectionOpened and again once
     * connectionClosed has taken it.
     */
    private static ClientCleanupScope connection;
    private ClientFeatureLifecycles() {}
    /**
     * Both the thread check and the failure path are supplied here, so owned cleanups log through
     * the same report method as the cleanup calls below.
     */
    static ClientCleanupScope newScope() {
        return new ClientCleanupScope(ClientRoomSession::checkThread, ClientFeatureLifecycles::report);
    }
    static void connectionOpened() {
        connection = newScope();
        // The spatial disconnect is owned by the scope rather than listed in connectionClosed, so
        // it runs when the scope is closed, ahead of every listed clear.
        connection.own("ClientSpatialState", ClientSpatialState::disconnected);
    }
    /**
     * Only the document clear goes through cleanup; an exception from the onboarding or voice call
     * reaches the caller.
     */
    public static void matchEnding(UUID matchId) {
        if (!ownsMatch(matchId)) return;
        cleanup("ClientPhysicalDocumentSession", ClientPhysicalDocumentSession::clear);
        net.dornerex.veiled.client.onboarding.ClientOnboarding.matchEnded(matchId);
        net.dornerex.veiled.client.voice.ClientVoiceMixState.begin();
    }
    public static void returningToLobby(UUID matchId) {
        if (!ownsMatch(matchId)) return;
        ClientMatchEndState.clear();
        net.dornerex.veiled.client.voice.VeiledSpatialVoice.reset();
    }
    /**
     * True when either view carries matchId. For example, with no participant view and an observer
     * view of the same match the result is true; with both views null it is false.
     */
    private static boolean ownsMatch(UUID matchId) {
        PlayerGameView participant = ClientGameState.view();
        ClientObserverView observer = ClientAudienceState.view();
        // Because && binds tighter than ||, this reads as (participant matches) or (observer
        // matches).
        return participant != null && participant.matchId().equals(matchId)
                || observer != null && observer.match().matchId().equals(matchId);
    }
    public static void connectionClosed(Minecraft client) {
        // The field is nulled before close, so a repeated or re-entrant connectionClosed finds
        // null and does not close the same scope twice.
        ClientCleanupScope previous = connection;
        connection = null;
        // A call with no earlier connectionOpened skips this step and still runs every clear
        // below.
        if (previous != null) previous.close();
        cleanup("ClientGameplayOutbox", ClientGameplayOutbox::clear);
        cleanup("ClientParticipantRequests", ClientParticipantRequests::clear);
        cleanup("ClientNotebookSession", ClientNotebookSession::clear);
        cleanup("ClientPhysicalDocumentSession", ClientPhysicalDocumentSession::clear);
        cleanup("ClientOnboarding", net.dornerex.veiled.client.onboarding.ClientOnboarding::clear);
        cleanup("ClientUiOpening", ClientUiOpening::clear);
        cleanup("ClientUiRefresh", ClientUiRefresh::clear);
        cleanup("ClientPanoramas", net.dornerex.veiled.client.panorama.ClientPanoramas::disconnect);
        cleanup("RoomBorderMarkers", net.dornerex.veiled.client.panorama.RoomBorderMarkers::clear);
        cleanup("ClientHostedMapProgress", ClientHostedMapProgress::clear);
        // ClientHostedMapSelection.get() runs when the method reference is built, outside
        // cleanup's try, so an exception from get() leaves connectionClosed before the later
        // steps.
        cleanup("ClientHostedMapSelection", ClientHostedMapSelection.get()::clear);
        cleanup("ClientCaptureOperations", ClientCaptureOperations::clear);
        cleanup("ClientPhotographCapture", ClientPhotographCapture::clearPending);
        cleanup("VeiledDiscordPresence", net.dornerex.veiled.client.discord.VeiledDiscordPresence::onDisconnect);
        cleanup("ClientLobbySetupAccessState", ClientLobbySetupAccessState::clear);
        cleanup("ClientInventoryPolicyState", ClientInventoryPolicyState::clear);
        cleanup("ClientVeiledInventory", ClientVeiledInventory::clear);
        cleanup("ClientObserverInventory", ClientObserverInventory::clear);
        // The lambda captures client, because ClientUiState.clear needs it and Runnable takes no
        // argument.
        cleanup("ClientUiState", () -> ClientUiState.clear(client));
        cleanup("ClientGameState", ClientGameState::clear);
        cleanup("ClientPortalPolicyState", ClientPortalPolicyState::clear);
        cleanup("ClientMatchLifecycleState", ClientMatchLifecycleState::clear);
        cleanup("ClientShopState", ClientShopState::clear);
        cleanup("ClientAudienceState", ClientAudienceState::clear);
        cleanup("ClientMatchRecapStore", ClientMatchRecapStore::clear);
        cleanup("SpyglassZoomState", SpyglassZoomState::reset);
        cleanup("CameraViewfinderState", CameraViewfinderState::clear);
        cleanup("GroundItemTargeting", GroundItemTargeting::clear);
        cleanup("VeiledItemInputController", VeiledItemInputController::reset);
        // Here get() runs inside the lambda, so a failure from it is caught and logged like any
        // other step.
        cleanup("ClientLetterPresentationStore", () -> ClientLetterPresentationStore.get().clear());
        cleanup("ClientBookReferenceState", net.dornerex.veiled.client.setup.ClientBookReferenceState::clear);
        cleanup("ClientRoomState", net.dornerex.veiled.client.setup.ClientRoomState::clear);
        cleanup("ClientCartographyCatalogueState", net.dornerex.veiled.client.cartography.ClientCartographyCatalogueState::clear);
        cleanup("RoomNavigation", RoomNavigation::clear);
        cleanup("ClientLocatorBarState", ClientLocatorBarState::clear);
        cleanup("ClientSetupDelivery", net.dornerex.veiled.client.setup.ClientSetupDelivery::clear);
        cleanup("ClientSetupSnapshotState", net.dornerex.veiled.client.setup.ClientSetupSnapshotState::clear);
        cleanup("ClientSetupRecovery", net.dornerex.veiled.client.setup.ClientSetupRecovery::clear);
        cleanup("ClientCatalogueWorkflows", net.dornerex.veiled.client.hosting.ClientCatalogueWorkflows::clearRooms);
        cleanup("ClientSetupOperations", net.dornerex.veiled.client.setup.ClientSetupOperations::clear);
        cleanup("SetupDashboardModel", SetupDashboardModel::clear);
        cleanup("ClientMapEditorState", ClientMapEditorState::clear);
        cleanup("ClientHandState", ClientHandState::clear);
        cleanup("ClientVoiceGainState", ClientVoiceGainState::clear);
        cleanup("VeiledSpatialVoice", net.dornerex.veiled.client.voice.VeiledSpatialVoice::reset);
        cleanup("VeiledHandAnimations", net.dornerex.veiled.client.animation.VeiledHandAnimations::clear);
        cleanup("PointingNomination", PointingNomination::clear);
        // Runs last, so the logged JVM memory figures are taken after every listed clear has run.
        cleanup("MemoryDiagnostics", () -> MemoryDiagnostics.logJvm("client-disconnect"));
    }
    /**
     * Catches RuntimeException and LinkageError, such as NoClassDefFoundError from a feature class
     * that fails to load; other Errors propagate. Runnable cannot throw checked exceptions.
     */
    private static void cleanup(String owner, Runnable operation) {
        try { operation.run(); } catch (RuntimeException | LinkageError failure) { report(owner, failure); }
    }
    /**
     * Only the owner name and the exception class name are logged, with no message or stack trace.
     */
    private static void report(String owner, Throwable failure) {
        Veiled.LOGGER.error("Client cleanup failed for {} ({})", owner, failure.getClass().getName());
    }
}
