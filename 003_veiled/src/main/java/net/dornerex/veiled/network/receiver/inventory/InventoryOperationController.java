/*
 * Builds the server-side handlers for inventory packets: opening and cancelling the main inventory
 * menu, the item popup (open, page change, close, actions), ground item interaction and item
 * throws. Each factory returns an InventoryReplayableHandler assembled from a nonce extractor, a
 * codec, a lambda that takes the player and payload and returns a boolean, an execute function
 * that yields an Outcome, and a publish callback that reports that outcome to the player. Popup
 * handlers first resolve the player's open VeiledInventoryMenu against the payload's menu key with
 * currentMenu and answer STALE when it is gone or has moved on. Popup actions go through the
 * session's item operation log: an already recorded result is returned, and otherwise an
 * ItemPopupCommand is applied with a context built by freshContext. After a completed mutation,
 * publishPopupAction reconciles the inventory, closes the popup and, for inspections, sends
 * fingerprint results before the outcome.
 */
package net.dornerex.veiled.network.receiver.inventory;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.menu.v1.ExtendedMenuProvider;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.game.items.document.DocumentRecord;
import net.dornerex.veiled.game.items.item.ItemPopupCommand;
import net.dornerex.veiled.game.items.item.model.ItemKind;
import net.dornerex.veiled.game.items.item.model.ItemLocation;
import net.dornerex.veiled.game.items.item.model.ItemOperationResult;
import net.dornerex.veiled.game.items.item.model.MatchItem;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.network.payload.gameplay.feedback.FingerprintResultPayload;
import net.dornerex.veiled.network.payload.inventory.BeginItemThrowPayload;
import net.dornerex.veiled.network.payload.inventory.CancelInventoryOpeningPayload;
import net.dornerex.veiled.network.payload.inventory.CancelItemThrowPayload;
import net.dornerex.veiled.network.payload.inventory.ChangeItemPopupPagePayload;
import net.dornerex.veiled.network.payload.inventory.CloseItemPopupPayload;
import net.dornerex.veiled.network.payload.inventory.FinishItemThrowPayload;
import net.dornerex.veiled.network.payload.inventory.InteractGroundItemPayload;
import net.dornerex.veiled.network.payload.inventory.InventoryMenuKey;
import net.dornerex.veiled.network.payload.inventory.InventoryOperationResultPayload;
import net.dornerex.veiled.network.payload.inventory.PopupActionPayload;
import net.dornerex.veiled.network.payload.inventory.PopupStatePayload;
import net.dornerex.veiled.network.payload.inventory.RequestVeiledInventoryPayload;
import net.dornerex.veiled.network.payload.inventory.SetActiveItemPopupPayload;
import net.dornerex.veiled.network.receiver.documents.DocumentNetworking;
import net.dornerex.veiled.network.receiver.documents.PhysicalDocumentNetworking;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.connection.network.InventoryReplayableHandler;
import net.dornerex.veiled.server.item.ItemStackAdapter;
import net.dornerex.veiled.server.item.inventory.InventoryInspectionTargets;
import net.dornerex.veiled.server.item.inventory.ObserverInventoryMenu;
import net.dornerex.veiled.server.item.inventory.VeiledInventoryMenu;
import net.dornerex.veiled.server.item.physical.GroundItemInteractionService;
import net.dornerex.veiled.server.item.physical.MatchPhysicalAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public final class InventoryOperationController {
    /**
     * Holds only static factories, so no instance is ever created.
     */
    private InventoryOperationController() {
    }

    /**
     * Opens the main inventory for a participant of the current match. The payload's requestId is
     * both the screen opening data and a constructor argument of the server menu, so the opening
     * data and the menu carry the same id.
     */
    public static InventoryReplayableHandler<RequestVeiledInventoryPayload> openHandler() {
        return handler(RequestVeiledInventoryPayload::nonce, RequestVeiledInventoryPayload.CODEC, (player, payload) -> {
            GameManager manager = ServerRuntime.get(player.level().getServer());
            GameSession session = manager.session();
            // A request sent while inputs are blocked, or one naming another match id, is reported
            // as STALE rather than rejected, and no menu opens.
            if (!manager.playerInputsAllowed(session) || !session.matchId().value().equals(payload.matchId())) {
                return InventoryOperationResultPayload.Outcome.STALE;
            }
            session.requireParticipant(player.getUUID());
            player.openMenu(new ExtendedMenuProvider<>() {
                @Override
                public UUID getScreenOpeningData(ServerPlayer owner) {
                    // Fabric's extended menu API sends this value together with the screen-opening
                    // packet.
                    return payload.requestId();
                }

                @Override
                public Component getDisplayName() {
                    return Component.translatable("screen.veiled.main");
                }

                @Override
                public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player owner) {
                    return new VeiledInventoryMenu(containerId, inventory, session, owner.getUUID(), payload.requestId());
                }
            });
            return InventoryOperationResultPayload.Outcome.COMPLETED;
        });
    }
    /**
     * Closes the open menu only when it still matches the key the client is cancelling. This works
     * for both menu types: VeiledInventoryMenu checks the key itself, while for
     * ObserverInventoryMenu the container id, opening request id and match id are compared one by
     * one against its opening data.
     */
    public static InventoryReplayableHandler<CancelInventoryOpeningPayload> cancelHandler() {
        return handler(CancelInventoryOpeningPayload::nonce, CancelInventoryOpeningPayload.CODEC, (player, payload) -> {
            InventoryMenuKey key = payload.menu();
            if (player.containerMenu instanceof VeiledInventoryMenu menu && menu.matches(key)) {
                player.doCloseContainer();
            } else if (player.containerMenu instanceof ObserverInventoryMenu menu
                    && menu.containerId == key.containerId()
                    && key.openingRequestId().equals(menu.openingData().requestId())
                    && key.matchId().equals(menu.openingData().matchId())) {
                player.doCloseContainer();
            }
            // Returns COMPLETED even when nothing was closed, so a cancel that arrives after the
            // menu has already changed is not treated as an error.
            return InventoryOperationResultPayload.Outcome.COMPLETED;
        });
    }
    /**
     * Opens an item popup on the current inventory menu. The client's expected generation must
     * equal the menu's popup generation, so a request built against an older popup state is
     * answered STALE.
     */
    public static InventoryReplayableHandler<SetActiveItemPopupPayload> popupOpenHandler() {
        return popupHandler(
                SetActiveItemPopupPayload::nonce,
                SetActiveItemPopupPayload.CODEC,
                SetActiveItemPopupPayload::menu,
                (player, payload) -> {
                    VeiledInventoryMenu menu = currentMenu(
                            player,
                            payload.menu()
                    );

                    if (menu == null ||
                            menu.popupGeneration() != payload.expectedGeneration()) {
                        return InventoryOperationResultPayload.Outcome.STALE;
                    }

                    // If the client cannot receive PopupStatePayload, the request is rejected
                    // before any popup is opened.
                    if (!ServerPlayNetworking.canSend(
                            player,
                            PopupStatePayload.TYPE
                    )) {
                        return InventoryOperationResultPayload.Outcome.rejected(
                                "error.veiled.inventory.rejected"
                        );
                    }

                    var state = menu.openPopup(
                            player,
                            payload.itemId(),
                            payload.sourceMenuSlot()
                    );

                    // A null state from openPopup means the menu refused the item or slot, and
                    // that is reported as a rejection.
                    return state == null
                            ? InventoryOperationResultPayload.Outcome.rejected(
                            "error.veiled.inventory.rejected"
                    )
                            : InventoryOperationResultPayload.Outcome.COMPLETED;
                }
        );
    }
    /**
     * Turns the page of the open popup. Both the popup session id and the generation must still
     * match, otherwise the request is STALE. A null result from changePopupPage, for example an
     * unusable page, becomes a rejection.
     */
    public static InventoryReplayableHandler<ChangeItemPopupPagePayload> popupPageHandler() {
        return popupHandler(
                ChangeItemPopupPagePayload::nonce,
                ChangeItemPopupPagePayload.CODEC,
                ChangeItemPopupPagePayload::menu,
                (player, payload) -> {
                    VeiledInventoryMenu menu = currentMenu(
                            player,
                            payload.menu()
                    );

                    if (menu == null ||
                            !menu.matchesPopup(
                                    payload.popupSessionId(),
                                    payload.generation()
                            )) {
                        return InventoryOperationResultPayload.Outcome.STALE;
                    }

                    var state = menu.changePopupPage(
                            player,
                            payload.popupSessionId(),
                            payload.generation(),
                            payload.page()
                    );

                    return state == null
                            ? InventoryOperationResultPayload.Outcome.rejected(
                            "error.veiled.inventory.rejected"
                    )
                            : InventoryOperationResultPayload.Outcome.COMPLETED;
                }
        );
    }
    /**
     * Closes the popup only if the session id and generation still match. The request always
     * completes, so a duplicate or late close does nothing harmful. The popupHandler publish step
     * then sends the menu's current popup state.
     */
    public static InventoryReplayableHandler<CloseItemPopupPayload> popupCloseHandler() {
        return popupHandler(
                CloseItemPopupPayload::nonce,
                CloseItemPopupPayload.CODEC,
                CloseItemPopupPayload::menu,
                (player, payload) -> {
                    VeiledInventoryMenu menu = currentMenu(
                            player,
                            payload.menu()
                    );

                    if (menu != null &&
                            menu.matchesPopup(
                                    payload.popupSessionId(),
                                    payload.generation()
                            )) {
                        menu.closePopup();
                    }

                    return InventoryOperationResultPayload.Outcome.COMPLETED;
                }
        );
    }
    /**
     * Built without popupHandler: publishPopupAction replaces the automatic popup-state resend
     * and, after a successful mutation, closes the popup and reconciles the inventory.
     */
    public static InventoryReplayableHandler<PopupActionPayload> popupActionHandler() {
        return new InventoryReplayableHandler<>(PopupActionPayload::nonce, PopupActionPayload.CODEC,
                (player, payload) -> true,
                InventoryOperationController::executePopupAction,
                InventoryOperationController::publishPopupAction);
    }

    /**
     * Uses find, so a server without a manager or session answers STALE. The service's NO_CHANGE
     * also maps to STALE rather than to a rejection, and a new service object is made for each
     * request.
     */
    public static InventoryReplayableHandler<InteractGroundItemPayload> groundHandler() {
        return handler(InteractGroundItemPayload::nonce, InteractGroundItemPayload.CODEC, (player, payload) -> {
            GameManager manager = ServerRuntime.find(player.level().getServer());
            GameSession session = manager == null ? null : manager.session();
            if (session == null || !session.matchId().value().equals(payload.matchId())) {
                return InventoryOperationResultPayload.Outcome.STALE;
            }
            return switch (new GroundItemInteractionService().interact(manager, session, player, payload)) {
                case APPLIED -> InventoryOperationResultPayload.Outcome.COMPLETED;
                case NO_CHANGE -> InventoryOperationResultPayload.Outcome.STALE;
                case REJECTED -> InventoryOperationResultPayload.Outcome.rejected("error.veiled.inventory.rejected");
            };
        });
    }

    /**
     * Both a missing manager and a false result from begin become the same generic rejection.
     */
    public static InventoryReplayableHandler<BeginItemThrowPayload> throwBeginHandler() {
        return handler(BeginItemThrowPayload::nonce, BeginItemThrowPayload.CODEC, (player, payload) -> {
            GameManager manager = ServerRuntime.find(player.level().getServer());
            return manager != null && manager.itemThrows().begin(player, payload)
                    ? InventoryOperationResultPayload.Outcome.COMPLETED
                    : InventoryOperationResultPayload.Outcome.rejected("error.veiled.inventory.rejected");
        });
    }

    /**
     * Built directly instead of through handler(), because handler() fills the boolean slot with a
     * lambda that always returns true. Here that slot calls captureFinish, and the execute step
     * calls finish.
     */
    public static InventoryReplayableHandler<FinishItemThrowPayload> throwFinishHandler() {
        return new InventoryReplayableHandler<>(FinishItemThrowPayload::nonce, FinishItemThrowPayload.CODEC,
                (player, payload) -> {
                    GameManager manager = ServerRuntime.find(player.level().getServer());
                    return manager != null && manager.itemThrows().captureFinish(player, payload);
                },
                (player, payload) -> {
                    GameManager manager = ServerRuntime.find(player.level().getServer());
                    return manager != null && manager.itemThrows().finish(player, payload)
                            ? InventoryOperationResultPayload.Outcome.COMPLETED
                            : InventoryOperationResultPayload.Outcome.rejected("error.veiled.inventory.rejected");
                },
                InventoryReplayableHandler::sendResult);
    }

    /**
     * Cancels the throw identified by match id and token when a manager exists. It reports
     * COMPLETED in every case, so a cancel for a throw that is already gone is not an error.
     */
    public static InventoryReplayableHandler<CancelItemThrowPayload> throwCancelHandler() {
        return handler(CancelItemThrowPayload::nonce, CancelItemThrowPayload.CODEC, (player, payload) -> {
            GameManager manager = ServerRuntime.find(player.level().getServer());
            if (manager != null) {
                manager.itemThrows().cancel(player, payload.matchId(), payload.token());
            }
            return InventoryOperationResultPayload.Outcome.COMPLETED;
        });
    }

    /**
     * The checks run in a fixed order: document reads first, then the session, the recorded
     * result, popup freshness, physical access, the source item, and only then the command.
     */
    private static InventoryOperationResultPayload.Outcome executePopupAction(ServerPlayer player, PopupActionPayload payload) {
        VeiledInventoryMenu menu = currentMenu(player, payload.menu());
        if (payload.action() == PopupActionPayload.Action.READ_DOCUMENT) {
            // Document reads are dispatched before any session or popup check, and the menu is
            // passed exactly as found, which may be null.
            PhysicalDocumentNetworking.read(player, menu, payload);
            return InventoryOperationResultPayload.Outcome.COMPLETED;
        }

        GameManager manager = ServerRuntime.get(player.level().getServer());
        GameSession session = manager.session();
        if (session == null) {
            return InventoryOperationResultPayload.Outcome.STALE;
        }
        // The recorded result for this player and request id is looked up before the popup checks.
        // A retried request therefore gets its original outcome even if the popup, which a
        // successful mutation closes, no longer matches.
        ItemOperationResult recorded = session.itemOperations().recordedResult(
                player.getUUID(), payload.requestId());
        if (recorded != null) {
            return outcome(recorded);
        }
        if (menu == null || !menu.matchesPopup(payload.popupSessionId(), payload.generation())) {
            return InventoryOperationResultPayload.Outcome.STALE;
        }
        // The player must pass the match's physical mutation check; otherwise the result is a
        // generic rejection rather than STALE.
        if (!MatchPhysicalAccess.mutation(manager, session, player)) {
            return InventoryOperationResultPayload.Outcome.rejected("error.veiled.inventory.rejected");
        }

        // A null source means the item the popup was opened for no longer validates for this
        // player, which is reported as STALE.
        MatchItem source = menu.validatedPopupSource(player);
        if (source == null) {
            return InventoryOperationResultPayload.Outcome.STALE;
        }
        // Opening a notebook needs a NOTEBOOK source. It opens page 0 and returns without going
        // through itemOperations, so nothing is recorded for it.
        if (payload.action() == PopupActionPayload.Action.OPEN_NOTEBOOK) {
            if (source.kind() != ItemKind.NOTEBOOK) {
                return InventoryOperationResultPayload.Outcome.rejected("error.veiled.item.invalid_target");
            }
            DocumentNetworking.openNotebookPage(player, session, payload.requestId(), source.id(), 0);
            return InventoryOperationResultPayload.Outcome.COMPLETED;
        }
        // The three MAKE_ actions differ only in the document kind they seal. INSPECT_ITEM needs a
        // target item and must not name a target player. When that fails, the switch yields null,
        // which becomes invalid_target below. The final case only makes the switch exhaustive,
        // because both read actions have already returned.
        ItemPopupCommand command = switch (payload.action()) {
            case MAKE_LETTER -> new ItemPopupCommand.SealDocument(
                    source.id(), DocumentRecord.Kind.LETTER, payload.targetPlayer());
            case MAKE_CONTRACT -> new ItemPopupCommand.SealDocument(
                    source.id(), DocumentRecord.Kind.CONTRACT, payload.targetPlayer());
            case MAKE_WILL -> new ItemPopupCommand.SealDocument(
                    source.id(), DocumentRecord.Kind.LAST_WILL, payload.targetPlayer());
            case SEND_LETTER -> new ItemPopupCommand.SendLetter(
                    source.id(), payload.targetPlayer());
            case SIGN_CONTRACT -> new ItemPopupCommand.SignContract(source.id());
            case REGISTER_WILL -> new ItemPopupCommand.RegisterWill(source.id());
            case INSPECT_ITEM -> payload.targetItemId() == null
                    || payload.targetPlayer() != null
                    ? null
                    : new ItemPopupCommand.Inspect(
                    source.id(), payload.targetItemId(),
                    payload.expectedTargetRevision());
            case OPEN_NOTEBOOK, READ_DOCUMENT -> throw new IllegalStateException(
                    "Read actions are not item mutations");
        };
        if (command == null) {
            return InventoryOperationResultPayload.Outcome.rejected("error.veiled.item.invalid_target");
        }
        // The context is handed over as a supplier, so applyPopup calls freshContext itself
        // instead of receiving a context built here.
        return outcome(session.itemOperations().applyPopup(player.getUUID(), payload.requestId(),
                command, () -> freshContext(player, session, menu, command)));
    }

    /**
     * Collects the match state a popup command is checked against: phase, round, current tick and
     * the ids of living players. A held seal is looked up only for SealDocument and SignContract,
     * and a target authorization only for Inspect; for every other command both stay null.
     */
    private static ItemPopupCommand.Context freshContext(ServerPlayer player, GameSession session,
                                                         VeiledInventoryMenu menu, ItemPopupCommand command) {
        Set<UUID> living = session.players().stream().filter(GamePlayer::alive)
                .map(GamePlayer::id).collect(Collectors.toSet());
        UUID seal = command instanceof ItemPopupCommand.SealDocument
                || command instanceof ItemPopupCommand.SignContract
                ? findHeldSeal(player, session) : null;
        ItemPopupCommand.TargetAuthorization target = command instanceof ItemPopupCommand.Inspect inspect
                ? InventoryInspectionTargets.authorize(
                player,
                session,
                menu,
                inspect.targetItem()
        ) : null;

        return new ItemPopupCommand.Context(session.phase(),
                session.round(),
                session.currentTick(),
                living,
                seal,
                target);
    }

    /**
     * Returns the id of the first seal the player is actually holding, or null when there is none.
     */
    private static UUID findHeldSeal(ServerPlayer player, GameSession session) {
        ItemStackAdapter adapter = new ItemStackAdapter();
        var inventory = player.getInventory();
        // Hotbar slots 0-8, then the offhand slot (40)
        for (int slot = 0; slot <= 9; slot++) {
            // Loop index 9 is mapped to inventory slot 40, so the scan covers ten positions with
            // one loop.
            int inventorySlot = slot == 9 ? 40 : slot;
            MatchItem item = adapter.validate(
                    inventory.getItem(inventorySlot),
                    session.matchId().value(),
                    session.items()
            );
            // The stack must validate against this match's items, and the item's recorded location
            // must be Held by this player in this exact slot. A seal stack whose record points to
            // another slot or owner is skipped.
            if (item != null && item.kind() == ItemKind.SEAL
                    && item.location().equals(new ItemLocation.Held(player.getUUID(), inventorySlot))) {
                return item.id();
            }
        }
        return null;
    }

    /**
     * Sends the outcome of a popup action. Only completed mutations, that is neither READ_DOCUMENT
     * nor OPEN_NOTEBOOK, cause extra work. For those, the player's match inventory is reconciled
     * first, then the popup is closed if it still matches, its close payload is sent, and menu
     * changes are broadcast.
     */
    private static void publishPopupAction(ServerPlayer player, PopupActionPayload payload,
                                           InventoryOperationResultPayload result, boolean replay) {
        GameManager manager = ServerRuntime.find(player.level().getServer());
        GameSession session = manager == null ? null : manager.session();
        boolean mutation = payload.action() != PopupActionPayload.Action.READ_DOCUMENT
                && payload.action() != PopupActionPayload.Action.OPEN_NOTEBOOK;
        if (session != null && mutation
                && result.status() == InventoryOperationResultPayload.Status.COMPLETED) {
            session.host().reconcileMatchInventory(session, player.getUUID());
            VeiledInventoryMenu menu = currentMenu(player, payload.menu());
            if (menu != null) {
                if (menu.matchesPopup(
                        payload.popupSessionId(),
                        payload.generation()
                )) {
                    ServerPlayNetworking.send(
                            player,
                            menu.closePopup()
                    );
                }
                menu.broadcastChanges();
            }
            ItemOperationResult recorded = session.itemOperations().recordedResult(
                    player.getUUID(), payload.requestId());
            // For an inspection with a recorded result, a FingerprintResultPayload carrying the
            // recorded affected items goes out before the outcome payload.
            if (payload.action() == PopupActionPayload.Action.INSPECT_ITEM
                    && recorded != null) {
                ServerPlayNetworking.send(player, new FingerprintResultPayload(
                        session.matchId().value(), payload.targetItemId(), recorded.affectedItems()));
            }
        }
        // The outcome is always the last payload sent, after any popup, inventory or fingerprint
        // updates.
        ServerPlayNetworking.send(player, result);
    }

    /**
     * Builds the error key from the error's enum name, lowercased with Locale.ROOT so that case
     * mapping does not depend on the server locale. For example, an error named INVALID_TARGET
     * gives error.veiled.item.invalid_target, the same key used directly above.
     */
    private static InventoryOperationResultPayload.Outcome outcome(ItemOperationResult result) {
        return result.status() == ItemOperationResult.Status.SUCCEEDED
                ? InventoryOperationResultPayload.Outcome.COMPLETED
                : InventoryOperationResultPayload.Outcome.rejected(
                "error.veiled.item." + result.error().name().toLowerCase(Locale.ROOT));
    }

    /**
     * Returns null when the player's open container is not a VeiledInventoryMenu or does not match
     * the key. Callers treat null as a stale request.
     */
    private static VeiledInventoryMenu currentMenu(ServerPlayer player, InventoryMenuKey key) {
        return player.containerMenu instanceof VeiledInventoryMenu menu && menu.matches(key) ? menu : null;
    }

    /**
     * The common form for most handlers: the boolean slot always returns true, and the outcome is
     * published with sendResult.
     */
    private static <P extends CustomPacketPayload> InventoryReplayableHandler<P> handler(
            Function<P, UUID> nonce, StreamCodec<RegistryFriendlyByteBuf, P> codec,
            BiFunction<ServerPlayer, P, InventoryOperationResultPayload.Outcome> execute) {
        return new InventoryReplayableHandler<>(nonce, codec, (player, payload) -> true,
                execute, InventoryReplayableHandler::sendResult);
    }

    /**
     * Like handler(), but after execution the menu is resolved again from the payload's key. Its
     * changes are broadcast and its current popup state is sent before the outcome. This happens
     * for STALE and rejected results too, so the client gets the server's popup state whatever the
     * result.
     */
    private static <P extends CustomPacketPayload> InventoryReplayableHandler<P> popupHandler(
            Function<P, UUID> nonce,
            StreamCodec<RegistryFriendlyByteBuf, P> codec,
            Function<P, InventoryMenuKey> key,
            BiFunction<ServerPlayer, P, InventoryOperationResultPayload.Outcome> execute
    ) {
        return new InventoryReplayableHandler<>(
                nonce,
                codec,
                (player, payload) -> true,
                execute,
                (player, payload, result, replay) -> {
                    VeiledInventoryMenu menu = currentMenu(
                            player,
                            key.apply(payload)
                    );

                    if (menu != null) {
                        menu.broadcastChanges();
                        ServerPlayNetworking.send(
                                player,
                                menu.currentPopupState()
                        );
                    }

                    ServerPlayNetworking.send(
                            player,
                            result
                    );
                }
        );
    }
}
