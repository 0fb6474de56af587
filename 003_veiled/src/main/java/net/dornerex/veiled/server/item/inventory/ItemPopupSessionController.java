/*
 * Tracks a single item popup session for one inventory menu. openPopup validates the held source
 * item and starts a session, changePopupPage and closePopup move it along, and each of these
 * transitions increments popupGeneration so matchesPopup can reject stale client requests. The
 * current page of the source's container is mirrored into a six-cell SimpleContainer whose
 * PopupSlots are activated one per visible page slot. Transitions return a PopupStatePayload from
 * currentPopupState, and broadcastChanges sends camera lens, film and flash details only when they
 * differ from the last payload sent.
 */
package net.dornerex.veiled.server.item.inventory;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.game.items.item.definitions.ItemUsageScope;
import net.dornerex.veiled.game.items.item.model.ContainerPage;
import net.dornerex.veiled.game.items.item.model.ItemKind;
import net.dornerex.veiled.game.items.item.model.ItemLocation;
import net.dornerex.veiled.game.items.item.model.MatchItem;
import net.dornerex.veiled.game.items.photography.FilmState;
import net.dornerex.veiled.game.items.photography.LensState;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.item.VeiledItems;
import net.dornerex.veiled.network.payload.inventory.CameraAttachmentInfoPayload;
import net.dornerex.veiled.network.payload.inventory.PopupStatePayload;
import net.dornerex.veiled.server.item.ItemStackAdapter;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Owns the item popup session, its container page projection, and camera
 * attachment synchronization for one inventory menu.
 */
final class ItemPopupSessionController {
    private final VeiledInventoryMenu menu;
    private final Inventory inventory;
    private final GameSession session;
    private final UUID ownerId;
    private final ItemStackAdapter stackAdapter;
    private final SimpleContainer popupProjection;
    /**
     * Cell i of popupSlots matches cell i of popupProjection; both are indexed 0 to 5 by the loops
     * below.
     */
    private final VeiledInventoryMenu.PopupSlot[] popupSlots;

    private PopupSession popup;
    /**
     * Never decreases: local transitions increment it and setPopupState accepts only equal or
     * higher generations.
     */
    private long popupGeneration;
    private int popupPageCount = 1;
    private List<Integer> popupContainerSlots = List.of();
    /**
     * Last camera payload sent, compared in broadcastChanges so an unchanged payload is not
     * resent.
     */
    private CameraAttachmentInfoPayload lastCameraInfo;

    ItemPopupSessionController(VeiledInventoryMenu menu, Inventory inventory, GameSession session, UUID ownerId, ItemStackAdapter stackAdapter, SimpleContainer popupProjection, VeiledInventoryMenu.PopupSlot[] popupSlots) {
        this.menu = menu; this.inventory = inventory; this.session = session; this.ownerId = ownerId; this.stackAdapter = stackAdapter; this.popupProjection = popupProjection; this.popupSlots = popupSlots;
    }

    public boolean isPopupOpen() { return popup != null; }

    public int popupSourceMenuSlot() { return popup == null ? -1 : popup.sourceMenuSlot(); }

    public UUID popupSourceItemId() { return popup == null ? null : popup.sourceItemId(); }

    public int popupPage() { return popup == null ? 0 : popup.page(); }

    public int popupPageCount() { return popupPageCount; }

    public List<Integer> popupContainerSlots() { return popupContainerSlots; }

    public long popupGeneration() { return popupGeneration; }

    public UUID popupSessionId() { return popup == null ? null : popup.sessionId(); }

    /**
     * A request matches only when both the session id and the generation agree, so a request built
     * before any page change or reopen is rejected.
     */
    public boolean matchesPopup(UUID sessionId, long generation) { return popup != null && popup.sessionId().equals(sessionId) && popup.generation() == generation; }

    /**
     * Rechecks ownership, the open menu and the held source stack on each call, returning null
     * once the source has moved, changed revision or lost control.
     */
    public MatchItem validatedPopupSource(Player player) {
        if (session == null || popup == null || ownerId == null || !ownerId.equals(player.getUUID())) {
            return null;
        }
        if (player.containerMenu != menu || !menu.isPlayerInventorySlot(popup.sourceMenuSlot())) {
            return null;
        }
        int inventorySlot = VeiledInventoryMenu.inventorySlot(popup.sourceMenuSlot());
        return heldSource(inventorySlot, popup.sourceItemId());
    }

    public void setPopupState(PopupStatePayload state) {
        // States older than the current generation are ignored; the same generation is reapplied.
        if (state.generation() < popupGeneration) { return; }
        popupGeneration = state.generation();
        popup = state.open() ? new PopupSession(state.popupSessionId(), state.sourceItemId(), state.sourceMenuSlot(), state.page(), state.generation()) : null;
        // All six cells are deactivated first, then the first containerSlots.size() cells are
        // reactivated; the projected stacks themselves are only cleared when the state is closed.
        for (int i = 0; i < 6; i++) popupSlots[i].setPopupActive(false);
        if (popup == null) { clearProjection(); return; }
        popupPageCount = state.pageCount();
        popupContainerSlots = state.containerSlots();
        for (int i = 0; i < popupContainerSlots.size(); i++) popupSlots[i].setPopupActive(true);
    }

    public PopupStatePayload openPopup(Player player, UUID claimedItemId, int sourceMenuSlot) {
        if (session == null || ownerId == null || !ownerId.equals(player.getUUID())) { return null; }
        if (player.containerMenu != menu || !menu.isPlayerInventorySlot(sourceMenuSlot)) { return null; }
        int inventorySlot = VeiledInventoryMenu.inventorySlot(sourceMenuSlot);
        MatchItem item = heldSource(inventorySlot, claimedItemId);
        if (item == null || !supportsPopup(item.definitionId())) { return null; }
        // Reopening the same item from the same slot returns the current state without bumping the
        // generation or resetting the page.
        if (popup != null && popup.sourceItemId().equals(item.id()) && popup.sourceMenuSlot() == sourceMenuSlot) { return currentPopupState(); }
        // A new session always starts at page 0 with a fresh random session id.
        popupGeneration++; popup = new PopupSession(UUID.randomUUID(), item.id(), sourceMenuSlot, 0, popupGeneration); projectContents(item); return currentPopupState();
    }

    private MatchItem heldSource(int inventorySlot, UUID claimedItemId) {
        ItemStack stack = inventory.getItem(inventorySlot);
        MatchItem item = stackAdapter.validate(stack, session.matchId().value(), session.items());
        // The source must validate at its current revision, have MATCH_ITEM usage scope, match the
        // claimed id, be recorded as held by the owner at this exact slot, and be controlled by
        // the owner.
        if (item == null || session.items().usageScope(item.id()) != ItemUsageScope.MATCH_ITEM
                || !item.id().equals(claimedItemId)
                || !item.location().equals(new ItemLocation.Held(ownerId, inventorySlot))
                || !session.items().controls(ownerId, item.id())) {
            return null;
        }
        return item;
    }

    public PopupStatePayload currentPopupState() {
        return popup == null ? PopupStatePayload.closed(menu.menuKey(), popupGeneration) : new PopupStatePayload(menu.menuKey(), true, popup.sessionId(), popup.sourceItemId(), popup.sourceMenuSlot(), popup.page(), popupPageCount, popupContainerSlots, popupGeneration);
    }

    void broadcastChanges() {
        if (session == null || popup == null || sourceKind() != ItemKind.CAMERA || !(inventory.player instanceof ServerPlayer player)) { return; }
        if (validatedPopupSource(player) == null) { return; }
        UUID cameraId = popup.sourceItemId();
        // Container slots 0, 1 and 2 of the camera are read as lens, film and flash; an empty slot
        // reports -1 for the lens range, "none" and -1 for film, and false for flash.
        double lensMinimum=-1, lensMaximum=-1; UUID lensId=session.items().containers().itemAt(session.items(), cameraId, 0);
        if(lensId!=null){LensState lens=session.photography().lensForCamera(cameraId);lensMinimum=lens.minimumMm();lensMaximum=lens.maximumMm();}
        String filmType="none"; int exposures=-1; UUID filmId=session.items().containers().itemAt(session.items(), cameraId, 1);
        if(filmId!=null){FilmState film=session.photography().filmState(filmId);filmType=film.type().name().toLowerCase(Locale.ROOT);exposures=film.remainingExposures();}
        boolean flashInstalled=false;UUID flashId=session.items().containers().itemAt(session.items(), cameraId, 2);if(flashId!=null){flashInstalled=true;}
        CameraAttachmentInfoPayload info=new CameraAttachmentInfoPayload(menu.containerId,cameraId,lensMinimum,lensMaximum,filmType,exposures,flashInstalled);
        // Relies on the payload's equals, so any change in id, range, film or flash triggers a
        // send and identical payloads are skipped.
        if(info.equals(lastCameraInfo)){return;} lastCameraInfo=info; ServerPlayNetworking.send(player,info);
    }

    public PopupStatePayload changePopupPage(Player player, UUID popupSessionId, long expectedGeneration, int page) {
        // Guards reject a closed popup, another open menu, a non-owner, or a stale session id or
        // generation.
        if (session == null || popup == null || player.containerMenu != menu || !ownerId.equals(player.getUUID()) || !popup.sessionId().equals(popupSessionId) || popup.generation() != expectedGeneration) { return null; }
        // Asking for the current page returns the state unchanged without a new generation.
        MatchItem source = validatedPopupSource(player); if (source == null) { return null; } if (page == popup.page()) { return currentPopupState(); }
        // The page must be within the last known page count and the source must still resolve to a
        // container page.
        if (page < 0 || page >= popupPageCount || storagePage(source, page) == null) { return null; }
        popupGeneration++; popup = new PopupSession(popup.sessionId(), popup.sourceItemId(), popup.sourceMenuSlot(), page, popupGeneration); projectContents(source); return currentPopupState();
    }

    int containerSlot(MatchItem source, int visibleIndex) {
        ContainerPage page = storagePage(source, popupPage());
        // For a page whose slots are 4, 5 and 6, visible index 2 maps to container slot 6; an
        // index outside the page or a missing page gives -1.
        return page != null && visibleIndex >= 0 && visibleIndex < page.slots().size() ? page.slots().get(visibleIndex).slot() : -1;
    }

    private ContainerPage storagePage(MatchItem source, int page) {
        if (session.itemSystems().definitions().require(source.definitionId()).container() == null) { return null; }
        // Pages are requested six slots at a time to match the six popup cells.
        return session.items().containers().page(session.items(), source.id(), page, 6);
    }

    /**
     * Closing an already closed popup returns the closed state without bumping the generation.
     */
    public PopupStatePayload closePopup() { if (popup == null) return currentPopupState(); popupGeneration++; popup = null; clearProjection(); return currentPopupState(); }

    void projectContents(MatchItem source) {
        // Clearing first keeps items from the previous page from lingering; a source without a
        // container leaves every cell empty and inactive.
        clearProjection(); ContainerPage page = storagePage(source, popup.page()); if (page == null) { return; }
        popupPageCount = page.pageCount(); popupContainerSlots = page.slots().stream().map(ContainerPage.SlotView::slot).toList();
        for (int visible = 0; visible < page.slots().size(); visible++) {
            UUID itemId = page.slots().get(visible).itemId();
            // A visible slot with no item stays EMPTY in the projection but is still activated, so
            // it can receive an item.
            if (itemId != null) popupProjection.setItem(visible, stackAdapter.create(session.items().require(itemId)));
            popupSlots[visible].setPopupActive(true);
        }
    }

    private void clearProjection() {
        popupPageCount = 1; popupContainerSlots = List.of();
        for (int i = 0; i < 6; i++) { popupProjection.setItem(i, ItemStack.EMPTY); popupSlots[i].setPopupActive(false); }
    }

    ItemKind sourceKind() {
        if (popup == null) { return null; }
        // The kind comes from the live stack in the source slot without validation; callers such
        // as broadcastChanges validate the source separately.
        return VeiledItems.kind(inventory.getItem(VeiledInventoryMenu.inventorySlot(popup.sourceMenuSlot())).getItem());
    }

    private boolean supportsPopup(String definitionId) {
        try {
            // An unknown definition id makes require throw, which is treated as not supporting a
            // popup.
            return session.itemSystems().definitions().require(definitionId).popup() != null;
        } catch (IllegalArgumentException unknownDefinition) {
            return false;
        }
    }

}
