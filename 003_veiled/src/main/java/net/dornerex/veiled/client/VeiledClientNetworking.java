/*
 * Registers the client's receivers for the mod's network payloads, plus its end-of-tick and
 * disconnect hooks, all from one startup call. Many handlers move onto the client thread through
 * context.client().execute before they touch shared client state. Many first compare the payload's
 * match id or room epoch with the one held in ClientGameState or ClientRoomState and drop the
 * packet when they differ. Room, setup and recap packets go through registerRoomReceiver, which
 * tags them with the room-packet performance stage, while the rest register straight with
 * ClientPayloadDispatch. Replies to tracked requests usually complete the pending entry in
 * ClientParticipantRequests first, then update feature state, then refresh whichever screen is
 * open.
 */
package net.dornerex.veiled.client;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.client.cartography.ClientCartographyCatalogueState;
import net.dornerex.veiled.client.diagnostics.ClientUiOpening;
import net.dornerex.veiled.client.discord.VeiledDiscordPresence;
import net.dornerex.veiled.client.document.ClientPhysicalDocumentSession;
import net.dornerex.veiled.client.editor.ClientMapEditorState;
import net.dornerex.veiled.client.history.ClientMatchHistory;
import net.dornerex.veiled.client.hosting.ClientHostedMapProgress;
import net.dornerex.veiled.client.hosting.ClientHostedMapSelection;
import net.dornerex.veiled.client.hud.ClientUiState;
import net.dornerex.veiled.client.locator.ClientLocatorBarState;
import net.dornerex.veiled.client.navigation.NavigationPathRenderer;
import net.dornerex.veiled.client.network.ClientGameplayOutbox;
import net.dornerex.veiled.client.network.ClientParticipantRequests;
import net.dornerex.veiled.client.network.ClientPayloadDispatch;
import net.dornerex.veiled.client.notebook.ClientNotebookSession;
import net.dornerex.veiled.client.observer.ObserverClientNetworking;
import net.dornerex.veiled.client.panorama.ClientPanoramas;
import net.dornerex.veiled.client.photography.CameraViewfinderState;
import net.dornerex.veiled.client.photography.ClientCaptureOperations;
import net.dornerex.veiled.client.photography.ClientPhotoViewer;
import net.dornerex.veiled.client.photography.ClientPhotographCapture;
import net.dornerex.veiled.client.recap.ClientMatchRecapStore;
import net.dornerex.veiled.client.recap.ending.ClientMatchEndState;
import net.dornerex.veiled.client.screen.LiveVeiledScreen;
import net.dornerex.veiled.client.screen.ShopScreen;
import net.dornerex.veiled.client.screen.VeiledErrorScreen;
import net.dornerex.veiled.client.screen.book.workspace.ClientLetterInbox;
import net.dornerex.veiled.client.screen.inventory.VeiledScreen;
import net.dornerex.veiled.client.screen.setup.dashboard.SetupDashboardModel;
import net.dornerex.veiled.client.screen.setup.dashboard.SetupDashboardScreen;
import net.dornerex.veiled.client.screen.setup.room.LobbyReleaseBrowserScreen;
import net.dornerex.veiled.client.screen.setup.room.RoomNavigation;
import net.dornerex.veiled.client.screen.setup.settings.GameSettingsViewConsumer;
import net.dornerex.veiled.client.session.ClientAudienceState;
import net.dornerex.veiled.client.session.ClientDoorKnocking;
import net.dornerex.veiled.client.session.ClientFeatureLifecycles;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.client.session.ClientHandState;
import net.dornerex.veiled.client.session.ClientInventoryPolicyState;
import net.dornerex.veiled.client.session.ClientMatchEndReconciler;
import net.dornerex.veiled.client.session.ClientMatchLifecycleState;
import net.dornerex.veiled.client.session.ClientNightInput;
import net.dornerex.veiled.client.session.ClientPortalPolicyState;
import net.dornerex.veiled.client.session.ClientRoomSession;
import net.dornerex.veiled.client.session.ClientShopState;
import net.dornerex.veiled.client.session.ClientUiRefresh;
import net.dornerex.veiled.client.session.UiDomain;
import net.dornerex.veiled.client.setup.ClientBookReferenceState;
import net.dornerex.veiled.client.setup.ClientLobbyActions;
import net.dornerex.veiled.client.setup.ClientLobbySetupAccessState;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.client.setup.ClientSetupDelivery;
import net.dornerex.veiled.client.setup.ClientSetupOperations;
import net.dornerex.veiled.client.setup.ClientSetupRecovery;
import net.dornerex.veiled.client.voice.ClientVoiceMixState;
import net.dornerex.veiled.debug.performance.PerformanceCounter;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.infrastructure.voice.ClientVoiceGainState;
import net.dornerex.veiled.network.payload.cartography.MapEditorClosedPayload;
import net.dornerex.veiled.network.payload.cartography.MapEditorIssuePagePayload;
import net.dornerex.veiled.network.payload.cartography.MapEditorSaveProgressPayload;
import net.dornerex.veiled.network.payload.cartography.MapEditorViewPayload;
import net.dornerex.veiled.network.payload.documents.BookReferencePayload;
import net.dornerex.veiled.network.payload.documents.DocumentViewPayload;
import net.dornerex.veiled.network.payload.documents.PhysicalDocumentReadResultPayload;
import net.dornerex.veiled.network.payload.documents.RequestPublicReferencesPayload;
import net.dornerex.veiled.network.payload.gameplay.feedback.ActionResultPayload;
import net.dornerex.veiled.network.payload.gameplay.feedback.DiagnosticIssuePayload;
import net.dornerex.veiled.network.payload.gameplay.feedback.FingerprintResultPayload;
import net.dornerex.veiled.network.payload.gameplay.feedback.InteractionFeedbackPayload;
import net.dornerex.veiled.network.payload.gameplay.feedback.RequestDeferredPayload;
import net.dornerex.veiled.network.payload.gameplay.shop.ShopNotificationPayload;
import net.dornerex.veiled.network.payload.gameplay.shop.ShopOrderResultPayload;
import net.dornerex.veiled.network.payload.gameplay.shop.ShopResultCode;
import net.dornerex.veiled.network.payload.gameplay.shop.ShopViewPayload;
import net.dornerex.veiled.network.payload.gameplay.spatial.LocatorPresentationPayload;
import net.dornerex.veiled.network.payload.gameplay.spatial.NavigationRoutePayload;
import net.dornerex.veiled.network.payload.gameplay.spatial.PortalInteractionSnapshotPayload;
import net.dornerex.veiled.network.payload.gameplay.spatial.VoiceGainSnapshotPayload;
import net.dornerex.veiled.network.payload.inventory.CameraAttachmentInfoPayload;
import net.dornerex.veiled.network.payload.inventory.HandStatePayload;
import net.dornerex.veiled.network.payload.inventory.InventoryOperationResultPayload;
import net.dornerex.veiled.network.payload.inventory.ItemPopupFeedbackPayload;
import net.dornerex.veiled.network.payload.inventory.PopupStatePayload;
import net.dornerex.veiled.network.payload.match.LobbyPresencePayload;
import net.dornerex.veiled.network.payload.match.MatchClientLifecycle;
import net.dornerex.veiled.network.payload.match.MatchClockPayload;
import net.dornerex.veiled.network.payload.match.MatchLifecyclePayload;
import net.dornerex.veiled.network.payload.match.ObserverMatchViewPayload;
import net.dornerex.veiled.network.payload.match.PlayerPresenceSnapshotPayload;
import net.dornerex.veiled.network.payload.match.PrivatePlayerViewPayload;
import net.dornerex.veiled.network.payload.match.PublicMatchViewPayload;
import net.dornerex.veiled.network.payload.match.SessionEndedPayload;
import net.dornerex.veiled.network.payload.match.SplashPayload;
import net.dornerex.veiled.network.payload.match.StartMatchResultPayload;
import net.dornerex.veiled.network.payload.photography.CameraCaptureRejectedPayload;
import net.dornerex.veiled.network.payload.photography.CameraExposurePayload;
import net.dornerex.veiled.network.payload.photography.OpenCameraPayload;
import net.dornerex.veiled.network.payload.photography.PhotographResultPayload;
import net.dornerex.veiled.network.payload.photography.PhotographViewPayload;
import net.dornerex.veiled.network.payload.setup.map.HostedMapProgressPayload;
import net.dornerex.veiled.network.payload.setup.map.PanoramaProtocol;
import net.dornerex.veiled.network.payload.setup.map.SelectHostedMapPayload;
import net.dornerex.veiled.network.payload.setup.map.SelectionLedgerPayload;
import net.dornerex.veiled.network.payload.setup.room.LobbySetupAccessPayload;
import net.dornerex.veiled.network.payload.setup.room.RoomReadyResultPayload;
import net.dornerex.veiled.network.payload.setup.room.RoomViewPayload;
import net.dornerex.veiled.network.payload.setup.room.SetLobbyParticipantStatePayload;
import net.dornerex.veiled.network.payload.setup.roster.RosterSetupPayload;
import net.dornerex.veiled.network.payload.setup.settings.GameSettingsPayload;
import net.dornerex.veiled.network.payload.setup.snapshot.MatchSetupPayload;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupApplyResultPayload;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupPreviewProtocol;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupSnapshotFailurePayload;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupSnapshotPayload;
import net.dornerex.veiled.network.payload.spatial.VoiceMixPayload;
import net.dornerex.veiled.network.recap.MatchEndContentPayload;
import net.dornerex.veiled.network.recap.MatchEndPayload;
import net.dornerex.veiled.network.recap.RecapAvailablePayload;
import net.dornerex.veiled.network.recap.RecapFragmentPayload;
import net.dornerex.veiled.network.recap.RecapManifestPayload;
import net.dornerex.veiled.network.recap.RecapUnavailablePayload;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerPublicView;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerSurface;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.dornerex.veiled.network.view.setup.room.WaitingMode;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class VeiledClientNetworking {
    private VeiledClientNetworking() {}

    /**
     * Adds four end-of-tick listeners (two here, two in registerRecapReceivers) and one disconnect
     * listener through Fabric events, whose listeners accumulate. A second call would therefore
     * run each hook twice per tick. Several feature classes register their own receivers from
     * inside this method, interleaved with the receivers declared here.
     */
    public static void register() {
        ClientLobbyActions.register();
        LobbyReleaseBrowserScreen.register();
        ClientGameplayOutbox.register();
        // Unlike most handlers below, this one does not go through context.client().execute, so
        // the voice mix state receives the payload on whatever thread the dispatcher invokes it
        // from.
        ClientPayloadDispatch.register(VoiceMixPayload.TYPE, (payload, context) -> ClientVoiceMixState.receive(payload));
        ObserverClientNetworking.register();
        registerRecapReceivers();
        // Pairs with ClientUiRefresh.request calls such as the one in the book-reference handler.
        // The disconnect hook two lines down clears the same state, so nothing queued carries into
        // the next connection.
        ClientTickEvents.END_CLIENT_TICK.register(ClientUiRefresh::flush);
        // Gives the hosted-map selection a chance to retry on every client tick, independent of
        // incoming packets.
        ClientTickEvents.END_CLIENT_TICK.register(client -> ClientHostedMapSelection.get().retry());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> ClientUiRefresh.clear());
        ClientPhotoViewer.register();
        // Hosted-map progress and the three panorama messages are handed over directly, without
        // hopping to the client thread.
        registerRoomReceiver(HostedMapProgressPayload.TYPE, (payload, context) -> ClientHostedMapProgress.receive(payload));
        registerRoomReceiver(PanoramaProtocol.Status.TYPE, (payload, context) -> ClientPanoramas.status(payload));
        registerRoomReceiver(PanoramaProtocol.Info.TYPE, (payload, context) -> ClientPanoramas.info(payload));
        registerRoomReceiver(PanoramaProtocol.Chunk.TYPE, (payload, context) -> ClientPanoramas.chunk(payload));
        // This handler and the two after it feed three different payload types into the same
        // selection singleton's receive overloads.
        registerRoomReceiver(
                SelectHostedMapPayload.Result.TYPE,
                (payload, context) -> ClientHostedMapSelection.get().receive(payload)
        );
        registerRoomReceiver(
                SelectionLedgerPayload.Discovered.TYPE,
                (payload, context) -> ClientHostedMapSelection.get().receive(payload)
        );
        registerRoomReceiver(
                SelectionLedgerPayload.RefreshResult.TYPE,
                (payload, context) -> ClientHostedMapSelection.get().receive(payload)
        );
        // Results for an earlier room are ignored: the popup appears only while a room view exists
        // and its epoch equals the result's. The key is built from the status constant's name
        // lowercased with Locale.ROOT, so a constant X_Y becomes
        // "screen.veiled.room.participation_result.x_y" no matter what the system locale is.
        registerRoomReceiver(SetLobbyParticipantStatePayload.Result.TYPE, (result, context) -> context.client().execute(() -> {
            RoomView room = ClientRoomState.view();
            if (room == null || !room.roomEpoch().equals(result.roomEpoch())) return;
            ClientUiState.showPopup(Component.translatable(
                    "screen.veiled.room.participation_result." + result.status().name().toLowerCase(Locale.ROOT)
            ), 100);
        }));
        // Photo-upload, photo-status and exposure-cancel deferrals belong to capture operations.
        // Every other family goes to the general participant request tracker.
        ClientPayloadDispatch.register(RequestDeferredPayload.TYPE, (payload, context) -> {
            switch (payload.family()) {
                case PHOTO_UPLOAD, PHOTO_STATUS, EXPOSURE_CANCEL -> ClientCaptureOperations.deferred(payload);
                default -> ClientParticipantRequests.deferred(payload);
            }
        });
        // The pending ready operation is completed before the room state takes the result, and the
        // live screen is refreshed last so that it reads the updated state.
        registerRoomReceiver(RoomReadyResultPayload.TYPE, (payload, context) -> context.client().execute(() -> {
            ClientParticipantRequests.completeReady(payload.operationId());
            ClientRoomState.readyResult(payload);
            Screen screen = context.client().gui.screen();
            if (screen instanceof LiveVeiledScreen live) live.refreshFromView();
        }));
        registerRoomReceiver(
                StartMatchResultPayload.TYPE,
                (payload, context) -> context.client().execute(
                        () -> SetupDashboardModel.startResult(payload.result())
                )
        );
        // Preview results reach the dashboard model without an execute hop, unlike the start
        // result above.
        registerRoomReceiver(
                SetupPreviewProtocol.Result.TYPE,
                (payload, context) -> SetupDashboardModel.receive(payload)
        );
        ClientCartographyCatalogueState.register();
        // The settings screen is refreshed only if it implements GameSettingsViewConsumer, and
        // only after ClientSetupOperations has taken the result.
        registerRoomReceiver(SetupApplyResultPayload.TYPE, (payload, context) -> {
            ClientSetupOperations.receive(payload);
            Screen screen = context.client().gui.screen();
            if (screen instanceof GameSettingsViewConsumer consumer) consumer.refreshFromGameSettings();
        });
        // ClientRoomState.update returning false ends handling, so none of the dependent state is
        // touched. Otherwise session, hosted-map selection, map progress, panoramas and room
        // navigation are brought in line with the new view, in that order. If book documents are
        // still missing, public references are requested again, tagged with the new view's room
        // epoch.
        registerRoomReceiver(RoomViewPayload.TYPE, (payload, context) -> {
            if (!ClientRoomState.update(payload.view(), context.player().getUUID())) return;
            ClientRoomSession.accept(payload.view());
            ClientHostedMapSelection.get().reconcile();
            ClientHostedMapProgress.reconcile();
            ClientPanoramas.roomAccepted();
            RoomNavigation.surfaceChanged();
            if (ClientBookReferenceState.missingDocuments()) {
                ClientPlayNetworking.send(new RequestPublicReferencesPayload(payload.view().roomEpoch()));
            }
        });
        ClientPayloadDispatch.register(
                PortalInteractionSnapshotPayload.TYPE,
                (payload, context) -> context.client().execute(() -> ClientPortalPolicyState.receive(payload))
        );
        ClientPayloadDispatch.register(
                CameraAttachmentInfoPayload.TYPE,
                (payload, context) -> context.client().execute(() -> net.dornerex.veiled.client.screen.inventory
                        .ItemPopupRenderer.updateCameraInfo(payload))
        );
        // The update applies only when the open container is a VeiledInventoryMenu that matches
        // the payload's menu, and that menu belongs to the current match. A payload older than the
        // menu's popup generation is dropped, while an equal generation still passes. For example,
        // with the menu at 5, generation 4 is ignored and 5 or 6 are applied.
        registerRoomReceiver(PopupStatePayload.TYPE, (payload, context) -> {
            if (context.client().player == null
                    || !(context.client().player.containerMenu instanceof net.dornerex
                    .veiled.server.item.inventory.VeiledInventoryMenu menu)
                    || !menu.matches(payload.menu())
                    || ClientGameState.view() == null
                    || !payload.menu().matchId().equals(ClientGameState.view().matchId())
                    || payload.generation() < menu.popupGeneration()) return;
            // Both flags are computed before setPopupState, because after that call the menu
            // already holds the payload's session, source item and generation and the comparisons
            // would always come out equal.
            boolean sessionChanged = !java.util.Objects.equals(
                    menu.popupSessionId(), payload.popupSessionId()
            ) || !java.util.Objects.equals(menu.popupSourceItemId(), payload.sourceItemId());
            // Continuing the example: with the menu at 5, a payload at 5 gives false here and a
            // payload at 6 gives true. The screen uses this to tell a re-sent state from a new
            // one.
            boolean generationChanged = payload.generation() != menu.popupGeneration();
            menu.setPopupState(payload);
            Screen screen = context.client().gui.screen();
            if (screen instanceof VeiledScreen retainedScreen) {
                retainedScreen.popupStateChanged(sessionChanged, generationChanged);
            }
        });
        ClientPayloadDispatch.register(
                InventoryOperationResultPayload.TYPE,
                (payload, context) -> ClientParticipantRequests.result(payload)
        );
        ClientPayloadDispatch.register(
                ItemPopupFeedbackPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    // A rejection is forwarded only when the player's open VeiledInventoryMenu has
                    // the same container id as the payload. Session id and generation are passed
                    // on for the screen to match against.
                    if (context.client().player == null
                            || !(context.client().player.containerMenu
                            instanceof net.dornerex.veiled.server.item.inventory.VeiledInventoryMenu menu)
                            || menu.containerId != payload.containerId()) return;
                    Screen screen = context.client().gui.screen();
                    if (screen instanceof VeiledScreen retainedScreen) {
                        retainedScreen.popupRejected(
                                payload.popupSessionId(), payload.generation(),
                                payload.translationKey()
                        );
                    }
                })
        );
        ClientPayloadDispatch.register(FingerprintResultPayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    PlayerGameView view = ClientGameState.view();
                    if (view == null || !view.matchId().equals(payload.matchId())
                            || context.client().player == null) return;
                    // Each holder id is looked up among the view's players and falls back to the
                    // UUID text when no player has that id, and the results are joined with ", ".
                    // For example, holders [a, b] where only a appears in the view give "<a's
                    // name>, <b as UUID>".
                    String names = payload.holders().stream().map(id -> view.players().stream()
                            .filter(player -> player.id().equals(id)).map(PlayerPublicView::name)
                            .findFirst().orElse(id.toString())).collect(Collectors.joining(", "));
                    // An empty holder list yields an empty string, which selects the "none"
                    // message instead of a literal.
                    context.client().player.sendSystemMessage(Component.translatable(
                            "message.veiled.fingerprint.results",
                            names.isEmpty()
                                    ? Component.translatable("message.veiled.fingerprint.none")
                                    : Component.literal(names)));
                }));
        ClientPayloadDispatch.register(OpenCameraPayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    PlayerGameView view = ClientGameState.view();
                    // A camera-open for any match other than the current one is ignored.
                    if (view == null || !view.matchId().equals(payload.matchId())) return;
                    CameraViewfinderState.configure(payload);
                }));
        ClientPayloadDispatch.register(CameraExposurePayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    // A successful exposure can answer either a capture request or a cancel
                    // request, so pending entries of both families are completed for this request
                    // id.
                    ClientParticipantRequests.complete(
                            payload.matchId(), payload.requestId(),
                            RequestDeferredPayload.Family.CAMERA_CAPTURE,
                            RequestDeferredPayload.Family.CAPTURE_CANCEL
                    );
                    CameraViewfinderState.exposureGranted(payload);
                }));
        ClientPayloadDispatch.register(CameraCaptureRejectedPayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    // Rejection completes the same two request families as an exposure grant, so
                    // the tracker is cleared whichever way the capture ends.
                    ClientParticipantRequests.complete(
                            payload.matchId(), payload.requestId(),
                            RequestDeferredPayload.Family.CAMERA_CAPTURE,
                            RequestDeferredPayload.Family.CAPTURE_CANCEL
                    );
                    CameraViewfinderState.captureRejected(payload);
                }));
        ClientPayloadDispatch.register(PhotographResultPayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    // The capture tracker classifies the payload into a Receipt. The viewfinder
                    // receives every result regardless of that classification, and only the
                    // message display depends on it.
                    var receipt = ClientCaptureOperations.receive(payload);
                    CameraViewfinderState.photographResult(payload);
                    // Only the first processing or terminal receipt is shown to the player.
                    if (receipt == ClientCaptureOperations.Receipt.PROCESSING_FIRST
                            || receipt == ClientCaptureOperations.Receipt.TERMINAL_FIRST) {
                        ClientPhotographCapture.viewClientMessage(payload.message());
                    }
                }));
        ClientPayloadDispatch.register(PhotographViewPayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    PlayerGameView view = ClientGameState.view();
                    // Both ids are logged so that a mismatch between the payload's match and the
                    // client's match, or a missing view, can be told apart later. The viewer is
                    // not opened.
                    if (view == null || !view.matchId().equals(payload.matchId())) {
                        Veiled.LOGGER.warn(
                                "Rejected photograph view payload: item={}, payloadMatch={}, clientMatch={}",
                                payload.photoId(), payload.matchId(),
                                view == null ? null : view.matchId()
                        );
                        return;
                    }
                    ClientPhotoViewer.open(context.client(), payload);
                }));
        ClientPhysicalDocumentSession.register();
        // Read results go straight to the document session, which received its own registrations
        // on the line above.
        ClientPayloadDispatch.register(PhysicalDocumentReadResultPayload.TYPE, (payload, context) ->
                ClientPhysicalDocumentSession.receive(context.client(), payload));
        ClientPayloadDispatch.register(DocumentViewPayload.TYPE, (payload, context) -> {
            // A document view can be the answer to a read, an edit or a tear request, so the
            // pending entry is completed under whichever of the three families it was filed.
            ClientParticipantRequests.complete(
                    payload.matchId(), payload.requestId(),
                    RequestDeferredPayload.Family.DOCUMENT_READ,
                    RequestDeferredPayload.Family.DOCUMENT_EDIT,
                    RequestDeferredPayload.Family.DOCUMENT_TEAR
            );
            ClientNotebookSession.receive(context.client(), payload);
        });
        registerRoomReceiver(ShopViewPayload.TYPE, (payload, context) -> context.client().execute(() -> {
            // The view is used only if the current match equals the payload's match.
            PlayerGameView current = ClientGameState.view();
            if (current == null || !current.matchId().equals(payload.matchId())) return;
            RoomView room = ClientRoomState.view();
            // Because && binds tighter than ||, this means: observing, or a room is known and
            // either the player is not an active participant or the room's match differs. With no
            // room view at all, only the observing check can reject.
            if (ClientAudienceState.observing()
                    || room != null
                    && (room.surface() != PlayerSurface.ACTIVE_PARTICIPANT
                    || !Objects.equals(room.matchId(), payload.matchId()))) return;
            ClientParticipantRequests.complete(
                    payload.matchId(), payload.openRequestId(), RequestDeferredPayload.Family.SHOP_READ
            );
            // If ClientShopState.update returns false, the opening is not recorded and the shop
            // screen is not refreshed, although the open request has already been completed.
            if (!ClientShopState.update(payload)) return;
            ClientUiOpening.accepted("shop");
            Screen screen = context.client().gui.screen();
            if (screen instanceof ShopScreen shop) shop.refresh();
        }));
        registerRoomReceiver(ShopOrderResultPayload.TYPE, (payload, context) -> context.client().execute(() -> {
            PlayerGameView current = ClientGameState.view();
            if (current == null || !current.matchId().equals(payload.matchId())) return;
            ClientParticipantRequests.complete(
                    payload.matchId(), payload.requestId(), RequestDeferredPayload.Family.SHOP_PURCHASE,
                    RequestDeferredPayload.Family.SHOP_CANCEL
            );
            // The request is completed in both trackers before any popup appears.
            ClientShopState.completeRequest(payload.requestId());
            // Accepted, cancelled and refunded outcomes are silent. Any other code shows a popup
            // keyed by its lowercased name.
            if (payload.code() != ShopResultCode.ACCEPTED
                    && payload.code() != ShopResultCode.CANCELLED
                    && payload.code() != ShopResultCode.REFUNDED)
                ClientUiState.showPopup(Component.translatable(
                        "screen.veiled.shop.result." + payload.code().name().toLowerCase(
                                java.util.Locale.ROOT
                        )), 80);
            Screen screen = context.client().gui.screen();
            if (screen instanceof ShopScreen shop) shop.refresh();
        }));
        ClientPayloadDispatch.register(ShopNotificationPayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    PlayerGameView current = ClientGameState.view();
                    if (current == null || !current.matchId().equals(payload.matchId())) return;
                    // Turns a namespaced id into an item translation key, so "veiled:camera"
                    // becomes "item.veiled.camera". The event string picks the message key, and
                    // the product and amount fill its arguments.
                    Component product = Component.translatable("item." +
                            payload.definitionId().replace(':', '.'));
                    ClientUiState.showPopup(Component.translatable(
                            "screen.veiled.shop.event." + payload.event(),
                            product, payload.amount()), 100);
                }));
        ClientPayloadDispatch.register(LocatorPresentationPayload.TYPE, (payload, context) ->
                context.client().execute(() -> ClientLocatorBarState.receive(payload)));
        // The audience state gets the clock's view before the game state does, and the game
        // state's acceptance decides which performance counter is bumped.
        ClientPayloadDispatch.register(MatchClockPayload.TYPE,
                PerformanceStage.CLIENT_CLOCK_APPLY, (payload, context) ->
                context.client().execute(() -> {
                    ClientAudienceState.receive(payload.view());
                    boolean accepted = ClientGameState.receive(payload.view());
                    recordViewResult(accepted);
                }));
        // The waiting-player count from the lobby goes to the presence display.
        ClientPayloadDispatch.register(LobbyPresencePayload.TYPE, (payload, context) ->
                context.client().execute(() ->
                        VeiledDiscordPresence.onLobbyCount(payload.waitingPlayers())));
        ClientPayloadDispatch.register(PlayerPresenceSnapshotPayload.TYPE, (payload, context) ->
                context.client().execute(() -> ClientAudienceState.receive(payload)));
        ClientPayloadDispatch.register(ObserverMatchViewPayload.TYPE, (payload, context) ->
                context.client().execute(() -> ClientAudienceState.receive(payload.view())));
        ClientPayloadDispatch.register(InteractionFeedbackPayload.TYPE, (payload, context) ->
                context.client().execute(() -> ClientUiState.receiveInteractionFeedback(payload)));
        ClientDoorKnocking.register();
        ClientMatchHistory.register();
        // On acceptance, the presence display is given ClientGameState.view(), which is the state
        // as stored after receive, rather than the payload's own view.
        ClientPayloadDispatch.register(PublicMatchViewPayload.TYPE,
                PerformanceStage.CLIENT_PUBLIC_VIEW_APPLY, (payload, context) ->
                context.client().execute(() -> {
                    ClientGameState.view();
                    boolean accepted = ClientGameState.receive(payload.view());
                    recordViewResult(accepted);
                    if (accepted) VeiledDiscordPresence.onGameView(ClientGameState.view());
                }));
        ClientPayloadDispatch.register(PrivatePlayerViewPayload.TYPE,
                PerformanceStage.CLIENT_PRIVATE_VIEW_APPLY, (payload, context) ->
                context.client().execute(() -> {
                    ClientGameState.view();
                    // Private views are applied with the local player's UUID so the game state can
                    // relate the view to this player. Counting and presence follow the same
                    // pattern as public views.
                    boolean accepted = ClientGameState.receive(
                            payload.view(), context.player().getUUID()
                    );
                    recordViewResult(accepted);
                    if (accepted) VeiledDiscordPresence.onGameView(ClientGameState.view());
                }));
        registerRoomReceiver(LobbySetupAccessPayload.TYPE, (payload, context) -> context.client().execute(() -> {
            // The inventory policy is updated before the private-room check, so it applies in
            // every waiting mode, while setup access below is skipped in private rooms.
            ClientInventoryPolicyState.update(payload.inventoryRestricted());
            RoomView room = ClientRoomState.view();
            // Private rooms manage setup access on their own.
            if (room != null && room.mode() == WaitingMode.PRIVATE_ROOM) return;
            ClientLobbySetupAccessState.update(payload.allowed());
            // Once the inventory is no longer restricted, an open VeiledScreen is closed. When
            // setup access is withdrawn, any open setup screen is closed as well.
            if (!payload.inventoryRestricted()
                    && context.client().gui.screen() instanceof VeiledScreen) {
                context.client().gui.setScreen(null);
            }
            if (!payload.allowed() && RoomNavigation.isSetupScreen(context.client().gui.screen())) {
                context.client().gui.setScreen(null);
            }
        }));
        registerRoomReceiver(
                MatchSetupPayload.TYPE,
                (payload, context) -> {
                    if (payload.open()) ClientSetupDelivery.open(
                            context.client(), ClientSetupDelivery.Destination.DASHBOARD, payload.view().revision()
                    );
                }
        );
        registerRoomReceiver(
                SetupSnapshotPayload.TYPE,
                (payload, context) -> ClientSetupDelivery.snapshot(context.client(), payload)
        );
        registerRoomReceiver(
                SetupSnapshotFailurePayload.TYPE,
                (payload, context) -> ClientSetupRecovery.failed(payload)
        );
        // The whole gain table is replaced with the snapshot rather than merged into it.
        ClientPayloadDispatch.register(VoiceGainSnapshotPayload.TYPE, (payload, context) ->
                context.client().execute(() -> ClientVoiceGainState.replace(payload.gains())));
        registerRoomReceiver(BookReferencePayload.TYPE, (payload, context) -> {
            // The room generation is read on the receiving thread, before the hop to the client
            // thread, so that the check inside can detect a room change that happened in between.
            long room = ClientRoomState.generation();
            context.client().execute(() -> {
                // Drop the update if the room changed before it could be applied.
                if (room != ClientRoomState.generation()) return;
                // When nothing changed, the inbox, the book-opening record and the UI refresh are
                // all skipped.
                boolean changed = ClientBookReferenceState.update(payload);
                if (!changed) return;
                ClientLetterInbox.referencesChanged();
                ClientUiOpening.accepted("book");
                ClientUiRefresh.request(context.client(), java.util.Set.of(UiDomain.REFERENCE));
            });
        });
        // The four map-editor messages go to the editor state directly, without an execute hop.
        // Save progress and close are keyed by editor session id.
        ClientPayloadDispatch.register(MapEditorIssuePagePayload.TYPE, (payload, context) ->
                ClientMapEditorState.acceptIssuePage(payload));
        ClientPayloadDispatch.register(MapEditorViewPayload.TYPE, (payload, context) ->
                ClientMapEditorState.update(payload.view()));
        ClientPayloadDispatch.register(MapEditorSaveProgressPayload.TYPE, (payload, context) ->
                ClientMapEditorState.acceptSaveProgress(payload.sessionId(), payload.progress()));
        ClientPayloadDispatch.register(MapEditorClosedPayload.TYPE, (payload, context) ->
                ClientMapEditorState.close(payload.sessionId()));
        registerRoomReceiver(
                GameSettingsPayload.TYPE,
                (payload, context) -> {
                    if (payload.open()) ClientSetupDelivery.open(
                            context.client(), ClientSetupDelivery.Destination.SETTINGS, payload.view().revision()
                    );
                }
        );
        registerRoomReceiver(
                RosterSetupPayload.TYPE,
                (payload, context) -> {
                    if (payload.open()) ClientSetupDelivery.open(
                            context.client(), ClientSetupDelivery.Destination.ROSTER, payload.view().revision()
                    );
                }
        );
        // Hand state is stored per player id, so payloads about other players update their entries
        // as well.
        ClientPayloadDispatch.register(
                HandStatePayload.TYPE,
                (payload, context) -> context.client().execute(
                        () -> ClientHandState.set(payload.playerId(), payload.state())
                )
        );
        ClientPayloadDispatch.register(NavigationRoutePayload.TYPE, (payload, context) -> context.client().execute(
                () -> NavigationPathRenderer.update(payload)
        ));
        // A session-ended payload and a lifecycle change to WAITING both end the match through the
        // same reconciler.
        ClientPayloadDispatch.register(
                SessionEndedPayload.TYPE,
                (payload, context) -> context.client().execute(
                        () -> ClientMatchEndReconciler.end(payload.matchId(), context.client())
                )
        );
        ClientPayloadDispatch.register(MatchLifecyclePayload.TYPE, (payload, context) -> context.client().execute(() -> {
            // When the lifecycle state rejects the update, nothing below runs: no feature hooks,
            // no recap notice and no match end.
            if (!ClientMatchLifecycleState.update(payload)) return;
            // Game end and return to lobby each notify the feature lifecycles with the match id. A
            // single payload carries one lifecycle value, so at most one of these two runs.
            if (payload.lifecycle() == MatchClientLifecycle.GAME_END) {
                ClientFeatureLifecycles.matchEnding(payload.matchId());
            }
            if (payload.lifecycle() == MatchClientLifecycle.RETURNING_TO_LOBBY) {
                ClientFeatureLifecycles.returningToLobby(payload.matchId());
            }
            // The recap store is told about every lifecycle the state accepts, before the
            // WAITING-only match end below.
            ClientMatchRecapStore.lifecycleAccepted(payload);
            if (payload.lifecycle() != MatchClientLifecycle.WAITING) return;
            UUID matchId = payload.matchId();
            // The all-zero id means there is no match to end.
            if (matchId.equals(new UUID(0L, 0L))) return;
            ClientMatchEndReconciler.end(matchId, context.client());
        }));
        ClientPayloadDispatch.register(ActionResultPayload.TYPE, (payload, context) -> context.client().execute(() -> {
            // A successful match start closes a screen owned by match setup. Every success stops
            // after that check.
            if (payload.success() && payload.action().equals("start_match")
                    && context.client().gui.screen()
                    instanceof net.dornerex.veiled.client
                    .screen.setup.dashboard.MatchSetupOwnedScreen) {
                context.client().gui.setScreen(null);
            }
            if (payload.success()) return;
            // A failed map editor action rolls back the pending cartography edit, and a rejected
            // start tells the open setup dashboard.
            if (payload.action().equals("map_editor_action")) {
                ClientMapEditorState.rejectCartographyEdit();
            }
            if (payload.action().equals("start_match")
                    && context.client().gui.screen() instanceof SetupDashboardScreen setup) {
                setup.startRejected();
            }
            java.util.List<Component> details = new java.util.ArrayList<>();
            // Each issue adds its text, then its path if the path is not blank, then a location
            // line with x, y and z if a location is present. That gives one to three detail lines
            // per issue, all in order.
            for (DiagnosticIssuePayload issue : payload.details()) {
                details.add(diagnosticText(
                        issue.translationKey(), issue.arguments()
                ));
                if (!issue.path().isBlank()) details.add(Component.literal(issue.path()));
                if (issue.location() != null) details.add(Component.translatable(
                        "hud.veiled.notification.location",
                        issue.location().x(), issue.location().y(), issue.location().z()
                ));
            }
            // Photography failures skip the error popup. They are still passed to a live screen,
            // and they never open the error screen below.
            if (!isPhotographyAction(payload.action())) ClientUiState.showError(
                    payload.action(), diagnosticText(
                            payload.operationKey(), payload.operationArguments()
                    ),
                    diagnosticText(payload.messageKey(), payload.arguments()),
                    details
            );
            Screen screen = context.client().gui.screen();
            if (screen instanceof LiveVeiledScreen live) live.actionRejected(payload.action());
            PlayerGameView view = ClientGameState.view();
            // The error screen opens only when no screen is open, the action is not
            // photography-related, there is no vote in the current view, and no night input is
            // pending.
            if (!isPhotographyAction(payload.action())
                    && context.client().gui.screen() == null
                    && (view == null || view.vote() == null)
                    && !ClientNightInput.from(view).pending())
                context.client().gui.setScreen(new VeiledErrorScreen(null));
        }));
        ClientPayloadDispatch.register(
                SplashPayload.TYPE,
                (payload, context) -> context.client().execute(() -> ClientUiState.receiveSplash(payload))
        );
    }

    /**
     * None of these recap receivers hop to the client thread. The two tick hooks let the match-end
     * state and the recap store advance every client tick.
     */
    private static void registerRecapReceivers() {
        registerRoomReceiver(MatchEndContentPayload.TYPE, (payload, context) ->
                ClientMatchEndState.content(payload));
        ClientTickEvents.END_CLIENT_TICK.register(client -> ClientMatchEndState.tick());
        registerRoomReceiver(MatchEndPayload.TYPE, (payload, context) ->
                ClientMatchEndState.receive(payload));
        ClientTickEvents.END_CLIENT_TICK.register(client -> ClientMatchRecapStore.tick());
        registerRoomReceiver(RecapAvailablePayload.TYPE, (payload, context) ->
                ClientMatchRecapStore.available(payload));
        registerRoomReceiver(RecapManifestPayload.TYPE, (payload, context) ->
                ClientMatchRecapStore.manifest(payload));
        registerRoomReceiver(RecapFragmentPayload.TYPE, (payload, context) ->
                ClientMatchRecapStore.fragment(payload));
        registerRoomReceiver(RecapUnavailablePayload.TYPE, (payload, context) ->
                ClientMatchRecapStore.unavailable(payload));
    }

    /**
     * When the key has no translation, the fallback text is the resolved string of
     * "error.veiled.operation_failed" in the current language, evaluated on each call. The string
     * arguments are passed in their given order.
     */
    private static Component diagnosticText(String key, java.util.List<String> arguments) {
        return Component.translatableWithFallback(
                key,
                Component.translatable("error.veiled.operation_failed").getString(),
                arguments.toArray()
        );
    }

    /**
     * Every room, setup and recap payload goes through here so it is timed under the room-packet
     * stage. The type parameter ties the payload type to its handler.
     */
    private static <T extends CustomPacketPayload> void registerRoomReceiver(
            CustomPacketPayload.Type<T> type, ClientPlayNetworking.PlayPayloadHandler<T> receiver) {
        ClientPayloadDispatch.register(
                type, PerformanceStage.CLIENT_ROOM_PACKET_APPLY, receiver);
    }

    /**
     * Accepted views count as published, while anything else counts as retained or rejected.
     */
    private static void recordViewResult(boolean accepted) {
        ClientPayloadDispatch.count(accepted
                ? PerformanceCounter.CLIENT_MATCH_VIEWS_PUBLISHED
                : PerformanceCounter.CLIENT_MATCH_VIEWS_RETAINED_OR_REJECTED);
    }

    /**
     * These six action names are the ones for which a failed action result shows no error popup
     * and opens no error screen. Any other name returns false.
     */
    private static boolean isPhotographyAction(String action) {
        return switch (action) {
            case "camera_open", "camera_capture", "upload_photograph",
                 "cancel_camera_capture", "cancel_camera_exposure", "view_photograph" -> true;
            default -> false;
        };
    }
}
