/*
 * Presents a server-side inventory menu made of the player's hotbar, offhand, a six-cell window
 * onto the contents of an opened container item, and four armor slots, and checks every click
 * against the match's item registry. Built without a session, the menu defers to vanilla click
 * handling. With a session, each click must come from the owner while this menu is open; ordinary
 * stacks still take the vanilla path, while match items become ItemMutation.Move lists committed
 * through the click coordinator or the session's item store. Popup state is delegated to
 * ItemPopupSessionController, which shares the projection container and the popup slot array with
 * this menu. Almost every refused click ends in a full-state broadcast so the client's predicted
 * result is overwritten by server state.
 */
package net.dornerex.veiled.server.item.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.game.items.item.definitions.ItemContainerService;
import net.dornerex.veiled.game.items.item.definitions.ItemUsageScope;
import net.dornerex.veiled.game.items.item.model.ItemKind;
import net.dornerex.veiled.game.items.item.model.ItemLocation;
import net.dornerex.veiled.game.items.item.model.ItemMutation;
import net.dornerex.veiled.game.items.item.model.MatchItem;
import net.dornerex.veiled.game.items.item.transaction.ItemCommitFailureException;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.item.VeiledItems;
import net.dornerex.veiled.item.VeiledMenuTypes;
import net.dornerex.veiled.network.payload.inventory.InventoryMenuKey;
import net.dornerex.veiled.network.payload.inventory.ItemPopupFeedbackPayload;
import net.dornerex.veiled.network.payload.inventory.PopupStatePayload;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.item.ItemStackAdapter;
import net.dornerex.veiled.server.item.physical.GroundItemInteractionService;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ArmorSlot;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class VeiledInventoryMenu extends AbstractContainerMenu
        implements InventoryChromeSlots {
    /**
     * Menu slot layout: 0..8 hotbar, 9 offhand, 10..15 popup cells, 16..19 armor. These indices
     * must stay in step with the addSlot order in the main constructor, because slot numbers are
     * assigned in insertion order; the hotbar checks below hard-code nine hotbar slots.
     */
    public static final int HOTBAR_START = 0;
    public static final int OFFHAND_INDEX = 9;
    public static final int POPUP_START = 10;
    public static final int POPUP_CAPACITY = 6;
    public static final int ARMOR_START = 16;
    public static final int ARMOR_COUNT = 4;

    private final Inventory inventory;
    /**
     * Holds the stacks shown in the popup cells, one per visible cell; the popup controller
     * receives this same container, so both sides read and write one shared projection.
     */
    private final SimpleContainer popupProjection = new SimpleContainer(POPUP_CAPACITY);
    private final PopupSlot[] popupSlots = new PopupSlot[POPUP_CAPACITY];
    /**
     * Null for the two short constructors, which makes the menu non-authoritative: clicks fall to
     * vanilla handling and stillValid only checks that the player is alive.
     */
    private final GameSession session;
    /**
     * The only player whose clicks are accepted once a session is present; it is also the player
     * id used in every Cursor and Held location this menu builds.
     */
    private final UUID ownerId;
    /**
     * Required whenever a session is present (see the main constructor's check) and part of the
     * InventoryMenuKey that identifies this opening.
     */
    private final UUID openingRequestId;
    private final ItemStackAdapter stackAdapter = new ItemStackAdapter();
    private final InventoryClickCoordinator clickCoordinator = new InventoryClickCoordinator();
    private final ItemPopupSessionController popupController;

    /**
     * Builds a menu with no session, owner or opening identity, so menuKey always returns null for
     * it.
     */
    public VeiledInventoryMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, null, null, null);
    }

    /**
     * Carries an opening identity without a session; such a menu can produce a key from an
     * explicit match id but still uses vanilla click handling.
     */
    public VeiledInventoryMenu(
            int containerId,
            Inventory inventory,
            UUID openingRequestId) {
        this(containerId, inventory, null, null, openingRequestId);
    }

    public UUID openingRequestId() {
        return openingRequestId;
    }

    /**
     * Returns null when either id is missing; otherwise the key ties together match, opening
     * request and this menu's containerId, so a reopened menu with a new container id yields a
     * different key.
     */
    public InventoryMenuKey menuKey(UUID matchId) {
        return openingRequestId == null || matchId == null
                ? null
                : new InventoryMenuKey(matchId, openingRequestId, containerId);
    }

    /**
     * Without a session the match id passed on is null, so this overload always returns null for
     * session-less menus.
     */
    public InventoryMenuKey menuKey() {
        return menuKey(session == null ? null : session.matchId().value());
    }

    /**
     * The key must equal the key this menu would build for the key's own match id, which pins
     * opening request and container id; with a session the match id must also be the session's. A
     * session-less menu accepts any match id whose request and container id agree.
     */
    public boolean matches(InventoryMenuKey key) {
        return key != null
                && key.equals(menuKey(key.matchId()))
                && (session == null || session.matchId().value().equals(key.matchId()));
    }

    public VeiledInventoryMenu(
            int containerId,
            Inventory inventory,
            GameSession session,
            UUID ownerId,
            UUID openingRequestId) {
        super(VeiledMenuTypes.INVENTORY, containerId);
        // Authoritative menus are identified by their opening request, so a session without one is
        // refused at construction instead of producing menus that can never be matched.
        if (session != null && openingRequestId == null) {
            throw new IllegalArgumentException("Authoritative menus need an opening identity");
        }
        this.inventory = inventory;
        this.session = session;
        this.ownerId = ownerId;
        this.openingRequestId = openingRequestId;
        // The controller receives the popupSlots array before the loop below fills it; since it
        // holds the array reference, it sees the PopupSlot instances once they are added.
        popupController = new ItemPopupSessionController(
                this, inventory, session, ownerId, stackAdapter, popupProjection, popupSlots);

        // Menu order: hotbar, offhand, popup cells, then armor (feet to head).
        for (int i = 0; i < VeiledInventoryPolicy.HOTBAR_END; i++) {
            addSlot(new Slot(inventory, i, 0, 0));
        }
        addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND, 0, 0));
        for (int i = 0; i < POPUP_CAPACITY; i++) {
            popupSlots[i] = new PopupSlot(popupProjection, i);
            addSlot(popupSlots[i]);
        }
        // Armor slots are added feet first, so menu slots 16..19 use inventory indices 36..39;
        // inventorySlot performs the reverse mapping with the same 36 offset.
        addSlot(new ArmorSlot(inventory, inventory.player, EquipmentSlot.FEET, 36, 0, 0, InventoryMenu.EMPTY_ARMOR_SLOT_BOOTS));
        addSlot(new ArmorSlot(inventory, inventory.player, EquipmentSlot.LEGS, 37, 0, 0, InventoryMenu.EMPTY_ARMOR_SLOT_LEGGINGS));
        addSlot(new ArmorSlot(inventory, inventory.player, EquipmentSlot.CHEST, 38, 0, 0, InventoryMenu.EMPTY_ARMOR_SLOT_CHESTPLATE));
        addSlot(new ArmorSlot(inventory, inventory.player, EquipmentSlot.HEAD, 39, 0, 0, InventoryMenu.EMPTY_ARMOR_SLOT_HELMET));
    }

    /**
     * Covers hotbar and offhand (0..9) only; armor is a separate range and the popup cells between
     * them belong to neither.
     */
    public boolean isPlayerInventorySlot(int menuSlot) {
        return menuSlot >= HOTBAR_START && menuSlot <= OFFHAND_INDEX;
    }

    public boolean isArmorSlot(int menuSlot) {
        return menuSlot >= ARMOR_START && menuSlot < ARMOR_START + ARMOR_COUNT;
    }

    public boolean isAccessibleInventorySlot(int menuSlot) {
        return isPlayerInventorySlot(menuSlot) || isArmorSlot(menuSlot);
    }

    public boolean isPopupSlot(int menuSlot) {
        return menuSlot >= POPUP_START && menuSlot < POPUP_START + POPUP_CAPACITY;
    }

    /**
     * Hotbar menu slots equal hotbar indices, so slot 4 yields 4; anything outside 0..8, including
     * the offhand, yields empty.
     */
    @Override
    public OptionalInt hotbarIndex(int slot) {
        return slot >= HOTBAR_START && slot < HOTBAR_START + 9
                ? OptionalInt.of(slot - HOTBAR_START)
                : OptionalInt.empty();
    }

    @Override
    public boolean offhandSlot(int slot) {
        return slot == OFFHAND_INDEX;
    }

    /**
     * Armor index runs 0..3 in the feet-to-head order used by the constructor, so menu slot 18
     * gives 2 (chest).
     */
    @Override
    public OptionalInt armorIndex(int slot) {
        return isArmorSlot(slot)
                ? OptionalInt.of(slot - ARMOR_START)
                : OptionalInt.empty();
    }

    /**
     * Only the six popup cells report true; hotbar, offhand and armor slots report false.
     */
    @Override
    public boolean retainPosition(int slot) {
        return isPopupSlot(slot);
    }

    public boolean isPopupOpen() { return popupController.isPopupOpen(); }
    public int popupSourceMenuSlot() { return popupController.popupSourceMenuSlot(); }
    public UUID popupSourceItemId() { return popupController.popupSourceItemId(); }
    public int popupPage() { return popupController.popupPage(); }
    public int popupPageCount() { return popupController.popupPageCount(); }
    public List<Integer> popupContainerSlots() { return popupController.popupContainerSlots(); }
    public long popupGeneration() { return popupController.popupGeneration(); }
    public UUID popupSessionId() { return popupController.popupSessionId(); }
    public boolean matchesPopup(UUID sessionId, long generation) {
        return popupController.matchesPopup(sessionId, generation);
    }
    public MatchItem validatedPopupSource(Player player) { return popupController.validatedPopupSource(player); }
    public void setPopupState(PopupStatePayload state) { popupController.setPopupState(state); }
    public PopupStatePayload openPopup(Player player, UUID itemId, int slot) {
        return popupController.openPopup(player, itemId, slot);
    }
    public PopupStatePayload currentPopupState() { return popupController.currentPopupState(); }
    public PopupStatePayload changePopupPage(
            Player player, UUID sessionId, long generation, int page) {
        return popupController.changePopupPage(player, sessionId, generation, page);
    }
    public PopupStatePayload closePopup() { return popupController.closePopup(); }
    /**
     * The null check is needed because the field is assigned in the constructor only after the
     * superclass constructor has run; popup synchronisation runs after the vanilla slot broadcast.
     */
    @Override public void broadcastChanges() { super.broadcastChanges(); if (popupController != null) popupController.broadcastChanges(); }

    /** Whether the visible popup cell maps to the given contained location of the open source item. */
    public boolean popupCellHolds(int menuSlot, MatchItem source, ItemLocation location) {
        if (!isPopupSlot(menuSlot) || source == null
                || !source.id().equals(popupSourceItemId())) {
            return false;
        }
        int containerSlot = popupController.containerSlot(source, menuSlot - POPUP_START);
        return containerSlot >= 0 && location.equals(
                new ItemLocation.Contained(source.id(), containerSlot));
    }

    /**
     * Accepts visible indices 0..5 and returns menu slot 10 + index, so index 3 is menu slot 13.
     */
    public Slot popupSlot(int index) {
        if (index < 0 || index >= POPUP_CAPACITY) {
            throw new IndexOutOfBoundsException(index);
        }
        return getSlot(POPUP_START + index);
    }

    /**
     * Only item commit failures are caught: on a client-side player they are rethrown, and on a
     * server player they are recorded with the server runtime and the click ends without a
     * resynchronisation.
     */
    @Override
    public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
        try {
            handleClick(slotIndex, button, input, player);
        } catch (ItemCommitFailureException failure) {
            if (!(player instanceof ServerPlayer serverPlayer)) throw failure;
            ServerRuntime.get(serverPlayer.level().getServer()).recordItemCommitFault(session, failure);
        }
    }

    private void handleClick(int slotIndex, int button, ContainerInput input, Player player) {
        // Clicks from anyone but the owner, or arriving while a different menu is the player's
        // open menu, are dropped silently with no resynchronisation.
        if (session != null && (ownerId == null || !ownerId.equals(player.getUUID())
                || player.containerMenu != this)) return;
        // If the open popup's source item no longer validates, the popup is closed and its new
        // state is sent before the click is considered further.
        if (session != null && isPopupOpen()
                && validatedPopupSource(player) == null) {
            closeInvalidPopup(player);
            return;
        }

        // While a popup is open, clicks on its source slot and collect-all
        // clicks are refused.
        if (isPopupOpen() && (slotIndex == popupSourceMenuSlot()
                || input == ContainerInput.PICKUP_ALL)) {
            resynchronizeMenu();
            return;
        }
        // Session-less menus reach vanilla handling only after the popup guard above.
        if (session == null) { super.clicked(slotIndex, button, input, player); return; }
        // Number-key swaps are accepted only from hotbar or offhand slots; a negative slot index
        // (a click outside the window) or any other slot is refused.
        if (input == ContainerInput.SWAP) {
            if (slotIndex >= 0 && isPlayerInventorySlot(slotIndex)) {
                clickPlayerSwap(slotIndex, button, player);
            } else resynchronizeMenu();
            return;
        }
        // Drops are accepted from hotbar, offhand and armor, never from popup cells.
        if (input == ContainerInput.THROW) {
            if (slotIndex >= 0 && isAccessibleInventorySlot(slotIndex)) {
                clickPlayerThrow(slotIndex, button, player);
            } else resynchronizeMenu();
            return;
        }
        // Any input other than plain pickup, swap or throw is refused once a session is present,
        // so vanilla handling never sees them here.
        if (input != ContainerInput.PICKUP) { resynchronizeMenu(); return; }

        // Popup cells go to their own handler with the visible index, so menu slot 14 becomes
        // index 4.
        if (isPopupSlot(slotIndex)) {
            clickPopupSlot(slotIndex - POPUP_START, player);
            return;
        }
        // A negative slot index (a click outside the window) passes this check and is treated
        // below as an empty target, which leads to dropping the cursor item.
        if (slotIndex >= 0 && !isAccessibleInventorySlot(slotIndex)) {
            resynchronizeMenu(); return;
        }

        ItemStack cursor = getCarried();
        ItemStack target = slotIndex < 0 ? ItemStack.EMPTY : inventory.getItem(inventorySlot(slotIndex));
        ItemStackAdapter.StackIdentity cursorIdentity = stackIdentity(cursor);
        ItemStackAdapter.StackIdentity targetIdentity = stackIdentity(target);

        // A stack that claims to be a match item but fails validation on either side refuses the
        // whole click.
        if (cursorIdentity == ItemStackAdapter.StackIdentity.INVALID_MATCH_ITEM
                || targetIdentity == ItemStackAdapter.StackIdentity.INVALID_MATCH_ITEM) {
            resynchronizeMenu();
            return;
        }

        boolean ordinaryCursor = cursorIdentity == ItemStackAdapter.StackIdentity.OTHER_ITEM;
        boolean ordinaryTarget = targetIdentity == ItemStackAdapter.StackIdentity.OTHER_ITEM;

        // Ordinary items on both sides use vanilla handling; exchanging an
        // ordinary item with a match item is refused.
        if (ordinaryCursor && ordinaryTarget) {
            super.clicked(slotIndex, button, input, player);
            resynchronizeMenu();
            return;
        }
        // Only a non-empty ordinary stack against a non-empty match item is refused; when one side
        // is empty the mismatch falls through to clickPlayerSlot.
        if (ordinaryCursor != ordinaryTarget && (!cursor.isEmpty() && !target.isEmpty())) {
            resynchronizeMenu();
            return;
        }

        // Match items move through the authoritative click path.
        clickPlayerSlot(slotIndex, player);
    }

    /**
     * Reads the match id from the session, so it may only be called once a session has been
     * confirmed non-null.
     */
    private ItemStackAdapter.StackIdentity stackIdentity(ItemStack stack) {
        return stackAdapter.inspect(stack, session.matchId().value(), session.items()).identity();
    }

    /**
     * Dead players invalidate the menu; without a session nothing else is checked. With one, the
     * player must still be part of the session, and on the server a GameManager must exist and
     * allow player inputs for that session.
     */
    @Override
    public boolean stillValid(Player player) {
        if (!player.isAlive()) return false;
        if (session == null) return true;
        if (session.findPlayer(player.getUUID()) == null) return false;
        if (player instanceof ServerPlayer serverPlayer) {
            GameManager manager = ServerRuntime.find(serverPlayer.level().getServer());
            return manager != null && manager.playerInputsAllowed(session);
        }
        return true;
    }

    // Shift-click movement is disabled in this menu.
    @Override
    public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    @Override
    public void removed(Player player) {
        // The carried stack is passed on only if it is a valid match item on this menu's cursor,
        // otherwise null. The vanilla removal step runs only when settlement returns true; a false
        // result or a commit failure skips it.
        if (player instanceof ServerPlayer serverPlayer && session != null) {
            try {
                if (!new InventoryCursorSettlement(
                        this, inventory, session, ownerId, stackAdapter)
                        .settle(serverPlayer, authoritativeStack(getCarried(), true))) return;
            } catch (ItemCommitFailureException failure) {
                ServerRuntime.get(serverPlayer.level().getServer()).recordItemCommitFault(session, failure); return;
            }
        }
        super.removed(player);
    }

    /**
     * Covers three cases: pick up a match item onto an empty cursor, put the cursor item into an
     * empty slot or drop it outside the window, or exchange cursor and slot. Every move carries
     * the item's current revision.
     */
    private void clickPlayerSlot(int menuSlot, Player player) {
        if (session == null || ownerId == null || !ownerId.equals(player.getUUID())) return;
        ItemStack cursor = getCarried();
        ItemStack target = menuSlot < 0 ? ItemStack.EMPTY : inventory.getItem(inventorySlot(menuSlot));
        ItemStackAdapter.IdentityPair identities = validatedPair(cursor, target);
        // A null pair means validatedPair has already resynchronised the menu.
        if (identities == null) return;

        ItemStackAdapter.IdentityResult cursorIdentity = identities.first();
        ItemStackAdapter.IdentityResult targetIdentity = identities.second();
        MatchItem cursorItem = cursorIdentity.item();
        MatchItem targetItem = targetIdentity.item();
        int targetInventorySlot = menuSlot < 0 ? -1 : inventorySlot(menuSlot);
        // The target must be held by the owner at exactly this inventory slot, and any cursor item
        // must be controlled by the owner and sit on the cursor of this container id, so a stack
        // left over from another menu instance is refused.
        if (!heldAt(targetItem, targetInventorySlot)
                || (cursorItem != null && (!session.items().controls(ownerId, cursorItem.id())
                || !cursorItem.location().equals(new ItemLocation.Cursor(ownerId, containerId))))) {
            resynchronizeMenu();
            return;
        }
        // Slot-level vanilla checks still apply: taking needs mayPickup, and placing needs both
        // the inventory policy and mayPlace on the destination slot.
        if (menuSlot >= 0) {
            Slot destination = getSlot(menuSlot);
            if ((targetItem != null && !destination.mayPickup(player))
                    || (cursorItem != null && (!allowedMatchItemDestination(
                            cursorItem.kind(), targetInventorySlot)
                            || !destination.mayPlace(cursor)))) {
                resynchronizeMenu();
                return;
            }
        }

        // When neither side holds a match item, no branch runs and the click only marks the
        // inventory changed and resynchronises.
        List<ItemMutation.Move> moves = new ArrayList<>(2);
        try {
            if (cursorItem == null && targetItem != null) {
                // Pickup: the target moves to the cursor; the proposal empties the slot and puts a
                // freshly created stack for the item on the cursor.
                moves.add(new ItemMutation.Move(targetItem.id(), new ItemLocation.Cursor(ownerId, containerId),
                        targetItem.revision()));
                applyClickProposal(player, targetInventorySlot, ItemStack.EMPTY,
                        stackAdapter.create(targetItem), new ArrayList<>(moves));
            } else if (cursorItem != null && targetItem == null) {
                // A slot index of -1 means the click landed outside the window, so the cursor item
                // is dropped to the ground; for a non-server player nothing is dropped and the
                // menu just resynchronises.
                if (targetInventorySlot < 0) {
                    if (player instanceof ServerPlayer serverPlayer) {
                        new GroundItemInteractionService().dropCursor(
                                serverPlayer, containerId, cursor);
                    }
                    resynchronizeMenu();
                    return;
                }
                moves.add(new ItemMutation.Move(cursorItem.id(),
                        new ItemLocation.Held(ownerId, targetInventorySlot), cursorItem.revision()));
                applyClickProposal(player, targetInventorySlot,
                        stackAdapter.create(cursorItem), ItemStack.EMPTY, new ArrayList<>(moves));
            } else if (cursorItem != null) {
                // Exchange: the cursor item goes to the clicked slot and the slot's item to the
                // cursor, both proposed in one commit.
                moves.add(new ItemMutation.Move(cursorItem.id(),
                        new ItemLocation.Held(ownerId, targetInventorySlot), cursorItem.revision()));
                moves.add(new ItemMutation.Move(targetItem.id(),
                        new ItemLocation.Cursor(ownerId, containerId), targetItem.revision()));
                applyClickProposal(player, targetInventorySlot,
                        stackAdapter.create(cursorItem),
                        stackAdapter.create(targetItem), new ArrayList<>(moves));
            }
            inventory.setChanged();
        } catch (ItemCommitFailureException failure) {
            // Commit failures propagate up to clicked for recording; any other runtime failure
            // just rejects the click, and the resynchronisation below restores the client view.
            throw failure;
        } catch (RuntimeException ignored) {
            // reject and resynchronize
        }
        resynchronizeMenu();
    }

    /**
     * The item kind is not consulted; only the inventory slot decides whether a match item may be
     * placed.
     */
    private static boolean allowedMatchItemDestination(ItemKind kind, int inventorySlot) {
        return VeiledInventoryPolicy.allowedSlot(inventorySlot);
    }

    /**
     * Sends the whole menu state, replacing whatever the client predicted for the refused or
     * completed click.
     */
    private void resynchronizeMenu() {
        broadcastFullState();
    }

    /**
     * Feedback goes out only while a popup is still open and only to server players, tagged with
     * the popup's session id and generation.
     */
    private void rejectPopupInteraction(Player player, String translationKey) {
        resynchronizeMenu();
        if (!isPopupOpen() || !(player instanceof ServerPlayer serverPlayer)) return;
        ServerPlayNetworking.send(serverPlayer, new ItemPopupFeedbackPayload(
                containerId, popupSessionId(), popupGeneration(), translationKey));
    }

    /**
     * Cameras get their own rejection message; every other container kind shares the generic popup
     * message.
     */
    private static String attachmentRejectionKey(ItemKind kind) {
        return kind == ItemKind.CAMERA
                ? "screen.veiled.camera.attachment_rejected"
                : "screen.veiled.popup.item_rejected";
    }

    /**
     * The full slot state is broadcast before the popup state payload is sent.
     */
    private void publishPopupState(Player player) {
        broadcastFullState();
        if (player instanceof ServerPlayer serverPlayer) {
            ServerPlayNetworking.send(serverPlayer, currentPopupState());
        }
    }

    private void closeInvalidPopup(Player player) {
        closePopup();
        publishPopupState(player);
    }

    /**
     * Validates both stacks together against the session's item store; on an invalid pair it
     * resynchronises and returns null, so callers only need to return.
     */
    private ItemStackAdapter.IdentityPair validatedPair(ItemStack first, ItemStack second) {
        ItemStackAdapter.IdentityPair identities = stackAdapter.inspectCurrentPair(
                first, second, session.matchId().value(), session.items());
        if (identities.valid()) return identities;
        resynchronizeMenu();
        return null;
    }

    /**
     * A proposal always touches exactly one inventory slot, plus the resulting cursor stack and
     * the mutations that justify both.
     */
    private void applyClickProposal(
            Player player,
            int inventorySlot,
            ItemStack resultingSlot,
            ItemStack resultingCursor,
            List<ItemMutation> mutations) {
        clickCoordinator.commit(session, (ServerPlayer) player, this,
                new ProposedInventoryClick(Map.of(inventorySlot, resultingSlot),
                        resultingCursor, mutations));
    }

    /**
     * Swaps the clicked slot with the hotbar or offhand slot named by the button; for example,
     * pressing key 3 over the offhand gives clicked slot 40 and swapped slot 3.
     */
    private void clickPlayerSwap(int menuSlot, int button, Player player) {
        if (session == null || ownerId == null || !ownerId.equals(player.getUUID())) return;
        int clickedInventorySlot = inventorySlot(menuSlot);
        // Swap button 40 is the offhand slot; 0..8 are hotbar indices.
        int swappedInventorySlot = button == Inventory.SLOT_OFFHAND
                ? Inventory.SLOT_OFFHAND
                : button >= 0 && button < VeiledInventoryPolicy.HOTBAR_END
                ? button
                : -1;
        if (swappedInventorySlot < 0) { resynchronizeMenu(); return; }
        // The offhand button maps back to menu slot 9; hotbar buttons keep their index as the menu
        // slot.
        int swappedMenuSlot = swappedInventorySlot == Inventory.SLOT_OFFHAND ? OFFHAND_INDEX : swappedInventorySlot;
        // Swapping a slot with itself is refused, as is any swap that touches the open popup's
        // source slot.
        if (clickedInventorySlot == swappedInventorySlot || isPopupOpen()
                && (menuSlot == popupSourceMenuSlot() || swappedMenuSlot == popupSourceMenuSlot())) {
            resynchronizeMenu();
            return;
        }

        ItemStack clicked = inventory.getItem(clickedInventorySlot);
        ItemStack swapped = inventory.getItem(swappedInventorySlot);
        ItemStackAdapter.IdentityPair identities = validatedPair(clicked, swapped);
        if (identities == null) return;
        ItemStackAdapter.IdentityResult clickedIdentity = identities.first();
        ItemStackAdapter.IdentityResult swappedIdentity = identities.second();
        MatchItem clickedItem = clickedIdentity.item();
        MatchItem swappedItem = swappedIdentity.item();
        // Each match item on either side must be held by the owner at the slot it is being swapped
        // out of.
        if (!heldAt(clickedItem, clickedInventorySlot) || !heldAt(swappedItem, swappedInventorySlot)) {
            resynchronizeMenu();
            return;
        }

        if (clickedItem == null && swappedItem == null) {
            // Pure vanilla stacks remain a vanilla operation. Veiled items are
            // never left to vanilla's physical content swap.
            super.clicked(menuSlot, button, ContainerInput.SWAP, player);
            return;
        }

        // Only match items get moves; an ordinary stack on the other side is exchanged solely
        // through the proposal's slot map, and the cursor keeps its current stack.
        List<ItemMutation.Move> moves = new ArrayList<>(2);
        if (clickedItem != null) {
            moves.add(new ItemMutation.Move(clickedItem.id(),
                    new ItemLocation.Held(ownerId, swappedInventorySlot), clickedItem.revision()));
        }
        if (swappedItem != null) {
            moves.add(new ItemMutation.Move(swappedItem.id(),
                    new ItemLocation.Held(ownerId, clickedInventorySlot), swappedItem.revision()));
        }
        try {
            clickCoordinator.commit(session, (ServerPlayer) player, this,
                    new ProposedInventoryClick(Map.of(
                            clickedInventorySlot, swapped.copy(),
                            swappedInventorySlot, clicked.copy()), getCarried(), new ArrayList<>(moves)));
        } catch (ItemCommitFailureException failure) {
            throw failure;
        } catch (RuntimeException ignored) {
            // reject and resynchronize
        }
        resynchronizeMenu();
    }

    /**
     * Null passes because an empty or ordinary stack has no registry entry; otherwise the item
     * must be a match-scoped item held by the owner at this exact slot and controlled by the
     * owner.
     */
    private boolean heldAt(MatchItem item, int inventorySlot) {
        if (item == null) return true;
        return session.items().usageScope(item.id()) == ItemUsageScope.MATCH_ITEM
                && item.location().equals(new ItemLocation.Held(ownerId, inventorySlot))
                && session.items().controls(ownerId, item.id());
    }

    private void clickPlayerThrow(int menuSlot, int button, Player player) {
        // Only buttons 0 and 1 are accepted; the popup source slot cannot be thrown while its
        // popup is open.
        if (!(player instanceof ServerPlayer serverPlayer) || session == null || ownerId == null
                || !ownerId.equals(player.getUUID()) || button < 0 || button > 1
                || !isAccessibleInventorySlot(menuSlot)
                || isPopupOpen() && menuSlot == popupSourceMenuSlot()) {
            resynchronizeMenu();
            return;
        }
        int slot = inventorySlot(menuSlot);
        ItemStack represented = inventory.getItem(slot);
        ItemStackAdapter.IdentityResult identity = stackAdapter.inspectCurrent(
                represented, session.matchId().value(), session.items());
        if (identity.identity() == ItemStackAdapter.StackIdentity.INVALID_MATCH_ITEM) {
            resynchronizeMenu();
            return;
        }
        // Armor slots may only drop ordinary items; a validated match item in an armor slot is
        // refused.
        if (isArmorSlot(menuSlot)
                && identity.identity() != ItemStackAdapter.StackIdentity.OTHER_ITEM) {
            resynchronizeMenu();
            return;
        }
        MatchItem item = identity.item();
        if (!heldAt(item, slot)) {
            resynchronizeMenu();
            return;
        }
        // The boolean handed to the drop service is true exactly when button is 1.
        new GroundItemInteractionService().dropSlot(serverPlayer, slot, button == 1);
        resynchronizeMenu();
    }

    private void clickPopupSlot(int visibleIndex, Player player) {
        // Failing preconditions end the click silently, with no resynchronisation.
        if (session == null || ownerId == null || !isPopupOpen()
                || !ownerId.equals(player.getUUID()) || visibleIndex < 0
                || visibleIndex >= POPUP_CAPACITY
                || !popupSlots[visibleIndex].isActive()) return;
        MatchItem source = validatedPopupSource(player);
        if (source == null) { closeInvalidPopup(player); return; }
        // A negative container slot means the visible cell does not map onto the source's current
        // page.
        int absoluteSlot = popupController.containerSlot(source, visibleIndex);
        if (absoluteSlot < 0) {
            resynchronizeMenu();
            return;
        }
        UUID occupantId = session.items().containers().itemAt(
                session.items(), source.id(), absoluteSlot);
        MatchItem occupant = occupantId == null ? null
                : session.items().require(occupantId);
        // A non-empty cursor must be a valid match item on this menu's cursor; an ordinary or
        // stale stack refuses the click.
        MatchItem cursorItem = authoritativeStack(getCarried(), true);
        if (!getCarried().isEmpty() && cursorItem == null) {
            resynchronizeMenu();
            return;
        }
        // Clicking an empty cell with an empty cursor does nothing.
        if (cursorItem == null && occupant == null) return;
        // The container service decides by container kind, absolute slot and item kind whether the
        // cursor item may enter this slot.
        if (cursorItem != null && !session.items().containers().accepts(
                source.kind(), absoluteSlot, cursorItem.kind())) {
            rejectPopupInteraction(player, attachmentRejectionKey(source.kind()));
            return;
        }
        // Camera attachments get an extra check first: an IllegalArgumentException is treated as
        // an ordinary rejection, while any other runtime failure is also logged.
        if (source.kind() == ItemKind.CAMERA && cursorItem != null) try {
            session.itemSystems().photography().validateAttachment(
                    source.id(), absoluteSlot, cursorItem.id());
        } catch (IllegalArgumentException rejected) {
            rejectPopupInteraction(player, "screen.veiled.camera.attachment_rejected");
            return;
        } catch (ItemCommitFailureException failure) {
            throw failure;
        } catch (RuntimeException failure) {
            Veiled.LOGGER.error("Camera attachment validation failed: camera={}, slot={}",
                    source.id(), absoluteSlot, failure);
            rejectPopupInteraction(player, "screen.veiled.camera.attachment_rejected");
            return;
        }

        List<ItemMutation.Move> moves = new ArrayList<>(2);
        // With an empty cursor the occupant moves to the cursor; otherwise the cursor item moves
        // into the slot and any occupant goes to the cursor, as one two-move transaction.
        if (cursorItem == null) {
            moves.add(new ItemMutation.Move(occupant.id(),
                    new ItemLocation.Cursor(ownerId, containerId), occupant.revision()));
        } else {
            moves.add(new ItemMutation.Move(cursorItem.id(),
                    new ItemLocation.Contained(source.id(), absoluteSlot), cursorItem.revision()));
            if (occupant != null) {
                moves.add(new ItemMutation.Move(occupant.id(),
                        new ItemLocation.Cursor(ownerId, containerId), occupant.revision()));
            }
        }
        try {
            // Camera attachments are committed through the photography system, and every other
            // container change through the item store directly.
            if (source.kind() == ItemKind.CAMERA && cursorItem != null) {
                session.itemSystems().photography().applyAttachmentTransaction(
                        source.id(), absoluteSlot, cursorItem.id(), moves, currentTick(player));
            } else session.items().apply(moves, currentTick(player));
            // The cursor now shows the displaced occupant, if any.
            if (cursorItem == null) setCarried(stackAdapter.create(session.items().require(occupant.id())));
            else if (occupant == null) setCarried(ItemStack.EMPTY);
            else setCarried(stackAdapter.create(session.items().require(occupant.id())));
            popupController.projectContents(session.items().require(source.id()));
        } catch (IllegalArgumentException rejected) {
            // Each failure path also reprojects the cells from the registry, so they never keep
            // showing a change that was not committed.
            popupController.projectContents(session.items().require(source.id()));
            rejectPopupInteraction(player, attachmentRejectionKey(source.kind()));
            return;
        } catch (ItemCommitFailureException failure) {
            throw failure;
        } catch (RuntimeException failure) {
            Veiled.LOGGER.error("Item popup transaction failed: source={}, slot={}",
                    source.id(), absoluteSlot, failure);
            popupController.projectContents(session.items().require(source.id()));
            rejectPopupInteraction(player, attachmentRejectionKey(source.kind()));
            return;
        }
        broadcastFullState();
    }

    /**
     * Returns the registry item only when the stack validates, is match-scoped, is controlled by
     * the owner and carries exactly the committed revision; a stack tagged with revision 4 while
     * the registry says 5 yields null. requireCursor then demands this menu's cursor location,
     * otherwise any Held slot of the owner.
     */
    private MatchItem authoritativeStack(ItemStack stack, boolean requireCursor) {
        if (stack.isEmpty()) return null;
        MatchItem item = stackAdapter.validate(stack, session.matchId().value(), session.items());
        if (item == null || session.items().usageScope(item.id()) != ItemUsageScope.MATCH_ITEM
                || !session.items().controls(ownerId, item.id())) return null;
        Long committedRevision = stack.get(VeiledItems.ITEM_REVISION);
        if (committedRevision == null || committedRevision != item.revision()) return null;
        if (requireCursor) {
            return item.location().equals(new ItemLocation.Cursor(ownerId, containerId)) ? item : null;
        }
        return item.location() instanceof ItemLocation.Held held
                && held.playerId().equals(ownerId) ? item : null;
    }

    /**
     * The player argument is ignored; the tick always comes from the session.
     */
    private long currentTick(Player player) { return session.currentTick(); }

    // Maps a hotbar, offhand or armor menu slot to its player inventory index.
    static int inventorySlot(int menuSlot) {
        if (menuSlot >= HOTBAR_START && menuSlot < HOTBAR_START + 9) {
            return menuSlot - HOTBAR_START;
        }
        if (menuSlot == OFFHAND_INDEX) return Inventory.SLOT_OFFHAND;
        if (menuSlot >= ARMOR_START && menuSlot < ARMOR_START + ARMOR_COUNT) {
            return 36 + menuSlot - ARMOR_START;
        }
        throw new IllegalArgumentException("Not a player inventory slot: " + menuSlot);
    }

    /** A visible popup cell projecting one slot of the open container item. */
    final class PopupSlot extends Slot {
        private final int popupIndex;
        private boolean active;
        private PopupSlot(SimpleContainer container, int index) { super(container, index, 0, 0); popupIndex = index; }
        void setPopupActive(boolean active) { this.active = active; }
        @Override public boolean isActive() { return active; }
        /**
         * Placement requires an active cell, a non-empty stack and an open popup. popupIndex must
         * fall within the list of container slots currently shown, and the item kind comes from
         * the stack's item type, judged against the container slot at that position.
         */
        @Override public boolean mayPlace(ItemStack stack) {
            if (!active || stack == null || stack.isEmpty() || !isPopupOpen()) return false;
            ItemKind containerKind = popupController.sourceKind();
            ItemKind itemKind = VeiledItems.kind(stack.getItem());
            List<Integer> slots = popupContainerSlots();
            return containerKind != null && itemKind != null && popupIndex < slots.size()
                    && new ItemContainerService().accepts(
                            containerKind, slots.get(popupIndex), itemKind);
        }
        /**
         * Taking from a cell depends only on whether the cell is active.
         */
        @Override public boolean mayPickup(Player player) { return active; }
    }
}
