/*
 * Client inventory screen for a match, layering a seating diagram, an ability action rail, a
 * server-driven item popup and a modal recipient picker over the hotbar inventory.
 * selectedPopupAction is the central switch: when it holds an action that needs a recipient,
 * rendering, widgets, clicks, scrolling and keys all go to the recipient picker alone. The
 * interaction controller holds ability targeting state, which the diagram, action rail and
 * role/direction pickers read and change. After most state changes the screen calls
 * rebuildWidgets, so widgets are always recreated from the fields rather than patched. Server
 * requests go through sendMenuRequest, which tags each payload with an outbox nonce and the menu
 * key for the current match.
 */
package net.dornerex.veiled.client.screen.inventory;

import java.util.Optional;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.client.VeiledKeyMappings;
import net.dornerex.veiled.client.VeiledScreenInputPolicy;
import net.dornerex.veiled.client.document.ClientPhysicalDocumentSession;
import net.dornerex.veiled.client.hud.ClientUiState;
import net.dornerex.veiled.client.network.ClientGameplayOutbox;
import net.dornerex.veiled.client.network.ClientItemRequestIds;
import net.dornerex.veiled.client.network.ClientParticipantRequests;
import net.dornerex.veiled.client.notebook.ClientNotebookSession;
import net.dornerex.veiled.client.onboarding.ClientOnboarding;
import net.dornerex.veiled.client.onboarding.OnboardingExposure;
import net.dornerex.veiled.client.presentation.ClientText;
import net.dornerex.veiled.client.presentation.VeiledRoleText;
import net.dornerex.veiled.client.screen.LiveVeiledScreen;
import net.dornerex.veiled.client.screen.book.reference.RoleBookText;
import net.dornerex.veiled.client.screen.book.workspace.BookAndLetterScreen;
import net.dornerex.veiled.client.screen.diagram.DiagramInputAdapter;
import net.dornerex.veiled.client.screen.diagram.DiagramInteractionController;
import net.dornerex.veiled.client.screen.diagram.DiagramViewport;
import net.dornerex.veiled.client.screen.diagram.PlayerDiagramRenderer;
import net.dornerex.veiled.client.screen.setup.roster.RolePickerSearch;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.client.session.ClientNightInput;
import net.dornerex.veiled.client.setup.ClientBookReferenceState;
import net.dornerex.veiled.game.items.item.model.ItemKind;
import net.dornerex.veiled.game.mechanics.ability.target.SeatDirection;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.item.VeiledItems;
import net.dornerex.veiled.network.payload.gameplay.feedback.RequestDeferredPayload;
import net.dornerex.veiled.network.payload.inventory.ChangeItemPopupPagePayload;
import net.dornerex.veiled.network.payload.inventory.CloseItemPopupPayload;
import net.dornerex.veiled.network.payload.inventory.InventoryMenuKey;
import net.dornerex.veiled.network.payload.inventory.InventoryOperationResultPayload;
import net.dornerex.veiled.network.payload.inventory.PopupActionPayload;
import net.dornerex.veiled.network.payload.inventory.SetActiveItemPopupPayload;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.publicview.RolePublicView;
import net.dornerex.veiled.network.view.reference.BookReferenceView;
import net.dornerex.veiled.server.item.inventory.VeiledInventoryMenu;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Acts as both a live screen that the client refreshes from new game views and an input policy
 * that decides whether movement and gameplay hotkeys pass through while it is open.
 */
public final class VeiledScreen extends HotbarInventoryScreen<VeiledInventoryMenu>
    implements LiveVeiledScreen, VeiledScreenInputPolicy {
    /**
     * Movement and gameplay hotkeys are blocked only while a recipient is being picked, so typing
     * in the picker's search box does not also move the player or fire hotkeys.
     */
    @Override public boolean allowMovement() { return !pickingRecipient(); }
    @Override public boolean allowGameplayHotkeys() { return !pickingRecipient(); }

    private static final Identifier BOOK_AND_LETTERS = Veiled.id("ui/book_letters");
    private static final Identifier BOOK_AND_LETTERS_HIGHLIGHTED =
        Veiled.id("ui/book_letters_highlighted");
    /**
     * Static type test other client code can use on any screen without holding a VeiledScreen
     * reference.
     */
    public static boolean isActionSelector(Screen screen) {
        return screen instanceof VeiledActionSelectorScreen;
    }

    /**
     * The renderer and the interaction controller are shared: diagramInput turns clicks into
     * controller changes using the renderer's geometry, and the action rail reads and drives the
     * same controller.
     */
    private final PlayerDiagramRenderer diagram = new PlayerDiagramRenderer();

    private final DiagramInteractionController interaction = new DiagramInteractionController();
    private final DiagramInputAdapter diagramInput = new DiagramInputAdapter(diagram, interaction);
    /**
     * The rail receives resetRolePickerState so that starting a new action clears the page and
     * search left over from the previous role picker.
     */
    private final VeiledActionRail actionRail = new VeiledActionRail(
        this,
        interaction,
        this::resetRolePickerState
    );
    /**
     * Kept in fields because every rebuild recreates the picker widgets; the page is clamped to
     * the valid range on each build.
     */
    private int rolePickerPage;
    private String rolePickerSearch = "";

    /**
     * Null when no popup action is chosen. A recipient action (see actionNeedsRecipient) switches
     * the screen into picker mode, and "inspect_item" waits for a right-click on another slot.
     */
    private String selectedPopupAction;
    /**
     * The picker sends the chosen recipient through sendPopupAction, which clears the selection
     * after sending. Its cancel callback clears the selection directly, and either way the screen
     * leaves picker mode.
     */
    private final RecipientPicker recipientPicker = new RecipientPicker(
        this,
        this::sendPopupAction,
        () -> selectedPopupAction = null
    );
    private final ItemPopupPresenter popup = new ItemPopupPresenter();

    /**
     * Keeps the selected action only while it is still an Action cell of the current popup
     * definition. A context change drops it regardless, resetting the picker too. A new generation
     * also clears the popup's feedback message.
     */
    public void popupStateChanged(boolean contextChanged, boolean generationChanged) {
        ItemPopupDefinition definition = popup.definition(menu);
        boolean selectionValid = selectedPopupAction != null && definition != null
            && definition.cells().stream().anyMatch(cell -> cell instanceof ItemPopupDefinition.PopupCell.Action action
            && action.actionId().equals(selectedPopupAction));
        if (contextChanged || !selectionValid) {
            selectedPopupAction = null;
            recipientPicker.reset();
        }
        if (generationChanged) popup.clearFeedback();
        rebuildWidgets();
    }

    /**
     * Rejections for an older popup session or generation are ignored, so a late reply cannot mark
     * the popup now on screen.
     */
    public void popupRejected(UUID sessionId, long generation, String translationKey) {
        if (!menu.matchesPopup(sessionId, generation)) return;
        popup.reject(translationKey);
    }

    public VeiledScreen(VeiledInventoryMenu menu, Player player, Component title) { super(menu, player, title); }

    /**
     * Draws the diagram, then reports onboarding anchors, then the popup and picker. Onboarding
     * exposure hooks fire here on every frame while their conditions hold.
     */
    @Override
    protected void extractVeiledBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        PlayerGameView view = ClientGameState.view();
        if (view != null) {
            diagram.extract(
                graphics,
                minecraft,
                view,
                screenLayout().diagram(),
                interaction.snapshot(),
                mouseX,
                mouseY
            );
            DiagramViewport viewport = screenLayout().diagram();
            UiRect seating = new UiRect(
                viewport.left(), viewport.top(), viewport.right(), viewport.bottom()
            );
            // The book anchor exists only when the book button can actually be used: no picker, no
            // open popup, and a reference view for this match.
            UiRect book = !pickingRecipient() && popup.definition(menu) == null
                && ClientBookReferenceState.viewForMatch(view.matchId()) != null
                ? screenLayout().bookAndLettersButton() : null;
            // No target anchor without an active ability; the seating area while choosing seats;
            // the role-picker area once a role or direction picker is open.
            UiRect target = interaction.activeAbilityId() == null ? null
                : !interaction.rolePickerOpen() && !interaction.directionPickerOpen()
                ? seating : screenLayout().rolePicker();
            ClientOnboarding.inventoryAnchors(this, seating, screenLayout().actionRail(), book, target);
        }
        popup.extract(graphics, font, menu, player, width, height, leftPos, topPos, mouseX, mouseY);
        if (!pickingRecipient() && popup.definition(menu) != null) {
            OnboardingExposure.itemActionsVisible();
        }
        // Drawn after the popup so the picker sits on top of it.
        if (pickingRecipient()) {
            recipientPicker.extract(graphics, width, height);
            if ("send_letter".equals(selectedPopupAction))
                OnboardingExposure.participantTopic(this, "document.mail", menu.popupSourceItemId());
        }
        // Hovering a cassette in any slot exposes the camera development topic for that item
        // instance.
        ItemStack hoveredStack = hoveredSlot == null ? ItemStack.EMPTY : hoveredSlot.getItem();
        if (VeiledItems.kind(hoveredStack.getItem()) == ItemKind.CASSETTE) {
            OnboardingExposure.participantTopic(
                this, "camera.development", hoveredStack.get(VeiledItems.ITEM_INSTANCE));
        }
    }

    /**
     * In picker mode only the recipient picker is built, and the rail is cleared so none of its
     * buttons stay clickable behind the modal.
     */
    @Override
    protected void initVeiledWidgets() {
        if (pickingRecipient()) {
            actionRail.clear();
            recipientPicker.init(selectedPopupAction, width, height);
            return;
        }
        PlayerGameView view = ClientGameState.view();
        // Reconciling before building lets the widgets reflect abilities or targets the latest
        // view has removed.
        if (view != null) interaction.reconcile(view);
        actionRail.clear();
        VeiledScreenLayout layout = screenLayout();
        UUID referenceMatchId = view == null ? null : view.matchId();
        if (ClientBookReferenceState.viewForMatch(referenceMatchId) != null) addBookAndLettersButton(layout);
        // Without a view only the book button can appear; the rail and pickers need match data.
        if (view == null) {
            return;
        }
        UiRect actionRail = layout.actionRail();
        this.actionRail.build(actionRail, view);
        // Two full-width buttons stacked 24 pixels apart (20 high plus a 4 pixel gap); choosing a
        // direction rebuilds so the controller's new state shows.
        if (interaction.directionPickerOpen()) {
            UiRect picker = screenLayout().rolePicker();
            Button clockwise = Button
                .builder(Component.translatable("gui.veiled.direction.clockwise"), ignored -> {
                    interaction.chooseDirection(SeatDirection.CLOCKWISE);
                    rebuildWidgets();
                })
                .bounds(picker.left(), picker.top(), picker.width(), 20)
                .build();
            clockwise.setTooltip(Tooltip.create(Component.translatable("tooltip.veiled.direction.clockwise")));
            addRenderableWidget(clockwise);
            Button counterclockwise = Button
                .builder(Component.translatable("gui.veiled.direction.counterclockwise"), ignored -> {
                    interaction.chooseDirection(SeatDirection.COUNTERCLOCKWISE);
                    rebuildWidgets();
                })
                .bounds(picker.left(), picker.top() + 24, picker.width(), 20)
                .build();
            counterclockwise.setTooltip(
                Tooltip.create(Component.translatable("tooltip.veiled.direction.counterclockwise")));
            addRenderableWidget(counterclockwise);
        }
        if (interaction.rolePickerOpen()) {
            // For the "heretic_name_role" ability, roles on the "BAD" team are removed from the
            // candidates below.
            boolean hereticSelection = view.abilities().stream()
                .anyMatch(ability -> ability.instanceId().equals(interaction.activeAbilityId())
                    && ability.id().equals("heretic_name_role"));
            var activeSpec = interaction.targetSpec();
            // A null allowed set means any role the book reference offers; a missing reference
            // yields no candidates.
            var allowedRoles = activeSpec == null ? null : activeSpec.allowedRoleIds();
            BookReferenceView reference = ClientBookReferenceState.viewForMatch(view.matchId());
            // Role ids the reference cannot resolve are dropped by the Optional flatMap rather
            // than shown blank.
            var availableRoles = (reference == null ? Stream.<String>empty() : reference.availableRoleIds().stream())
                .filter(roleId -> allowedRoles == null || allowedRoles.contains(roleId))
                .map(roleId -> ClientBookReferenceState.role(view.matchId(), roleId))
                .flatMap(Optional::stream)
                .filter(role -> !hereticSelection || !role.team().equals("BAD"))
                .toList();
            var candidates = RolePickerSearch.filter(
                availableRoles,
                rolePickerSearch,
                role -> Component.translatable(role.name()).getString()
            );
            UiRect picker = screenLayout().rolePicker();
            EditBox search = new EditBox(
                font,
                picker.left(),
                picker.top(),
                picker.width(),
                18,
                Component.translatable("gui.veiled.role_search")
            );
            search.setHint(Component.translatable("gui.veiled.role_search"));
            search.setValue(rolePickerSearch);
            addRenderableWidget(search);
            // Typing rebuilds the whole screen, which replaces this EditBox; the cursor is read
            // first and restored on the newly focused box, clamped to its text length. Unchanged
            // text returns early, so setValue on the fresh box cannot loop back into a rebuild.
            search.setResponder(value -> {
                if (value.equals(rolePickerSearch)) return;
                rolePickerSearch = value;
                rolePickerPage = 0;
                int cursor = search.getCursorPosition();
                rebuildWidgets();
                var focused = getFocused();
                if (focused instanceof EditBox box) box.setCursorPosition(
                    Math.min(cursor, box.getValue().length()));
            });
            int rowHeight = 20;
            int buttonHeight = 18;
            // 64 pixels are reserved for the search row, the remove-guess row and the footer.
            // Example: a 200-pixel picker gives (200-64)/20 = 6 rows; 13 candidates then give
            // (13+5)/6 = 3 pages, and the page is clamped to 0..2.
            int pageSize = Math.max(1, (picker.height() - 64) / rowHeight);
            int pages = Math.max(1, (candidates.size() + pageSize - 1) / pageSize);
            rolePickerPage = Math.max(0, Math.min(rolePickerPage, pages - 1));
            int start = rolePickerPage * pageSize;
            // Rows start 22 pixels down, under the 18-pixel search box.
            int y = picker.top() + 22;
            for (int roleIndex = start; roleIndex < Math.min(candidates.size(), start + pageSize); roleIndex++) {
                RolePublicView role = candidates.get(roleIndex);
                int roleY = y;
                UUID rolePlayer = interaction.rolePlayer();
                // The role already guessed for the player being targeted gets a check mark prefix.
                String selectedRole = rolePlayer == null ? null : interaction.guessedRole(rolePlayer);
                Component label = role.id().equals(selectedRole)
                    ? Component.literal("\u2713 ").append(VeiledRoleText.roleName(role))
                    : VeiledRoleText.roleName(role);
                Button roleButton = Button
                    .builder(label, ignored -> {
                        interaction.chooseRole(role.id());
                        rebuildWidgets();
                    })
                    .bounds(picker.left(), roleY, picker.width(), buttonHeight)
                    .build();
                // The tooltip stacks name, archetype and team, and ability text on three lines.
                roleButton.setTooltip(Tooltip.create(
                    VeiledRoleText.roleName(role).copy()
                        .append(Component.literal("\n")).append(VeiledRoleText.archetype(role))
                        .append(Component.literal(" · ")).append(VeiledRoleText.team(role))
                        .append(Component.literal("\n")).append(RoleBookText.translated(role.ability()))
                ));
                addRenderableWidget(roleButton);
                y += rowHeight;
            }
            UUID rolePlayer = interaction.rolePlayer();
            // Placed 40 pixels above the bottom so it sits above the 20-pixel footer with the page
            // buttons.
            if (rolePlayer != null && interaction.hasGuess(rolePlayer)) {
                addRenderableWidget(Button.builder(Component.translatable("gui.veiled.remove_guess"), ignored -> {
                    interaction.removeGuess(rolePlayer);
                    rebuildWidgets();
                }).bounds(picker.left(), picker.bottom() - 40, picker.width(), 18).build());
            }
            int footerY = picker.bottom() - 20;
            // Previous and next appear only when a page exists in that direction; each just moves
            // the page and rebuilds.
            if (rolePickerPage > 0)
                addRenderableWidget(Button
                    .builder(Component.translatable("gui.veiled.previous"),
                        ignored -> { rolePickerPage--; rebuildWidgets(); })
                    .bounds(picker.left(), footerY, 60, 18)
                    .build());
            if (rolePickerPage + 1 < pages)
                addRenderableWidget(Button
                    .builder(Component.translatable("gui.veiled.next"),
                        ignored -> { rolePickerPage++; rebuildWidgets(); })
                    .bounds(picker.right() - 60, footerY, 60, 18)
                    .build());
            // Focus goes to the new search box on every rebuild, so typing continues after each
            // keystroke's rebuild.
            setFocused(search);
        }
    }

    /**
     * Ticks the controller and popup after the base container tick, letting their timed state
     * advance once per client tick.
     */
    @Override
    protected void containerTick() {
        super.containerTick();
        interaction.tick();
        popup.tick();
    }

    /**
     * The button draws only a sprite, with the translated text used as its message and tooltip;
     * when hovered or focused it swaps to the highlighted sprite and grows one pixel above and
     * below.
     */
    private void addBookAndLettersButton(VeiledScreenLayout layout) {
        UiRect bounds = layout.bookAndLettersButton();
        Component tooltip = Component.translatable("screen.veiled.open_book_and_letters")
            .append("\n").append(Component.translatable("screen.veiled.book_and_letters_hotkey",
                VeiledKeyMappings.OPEN_BOOK_AND_LETTER.getTranslatedKeyMessage()));
        Button button = new Button(
            bounds.left(), bounds.top(), bounds.width(), bounds.height(),
            tooltip,
            ignored -> openBookAndLetters(), narration -> narration.get()
        ) {
            @Override
            public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
                boolean highlighted = isHoveredOrFocused();
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED,
                    highlighted ? BOOK_AND_LETTERS_HIGHLIGHTED : BOOK_AND_LETTERS,
                    getX(), getY() - (highlighted ? 1 : 0), getWidth(), getHeight() + (highlighted ? 2 : 0));
            }
        };
        button.setTooltip(Tooltip.create(tooltip));
        addRenderableWidget(button);
    }

    /**
     * Opens the book and letters screen only outside picker mode and when the match has a book
     * reference, passing this screen to it. Returns whether it opened, so a caller can tell a
     * handled request from an ignored one.
     */
    public boolean openBookAndLetters() {
        PlayerGameView view = ClientGameState.view();
        if (!pickingRecipient() && ClientBookReferenceState.viewForMatch(
            view == null ? null : view.matchId()) != null) {
            minecraft.gui.setScreen(
                new BookAndLetterScreen<>(player.containerMenu, player, this));
            return true;
        }
        return false;
    }

    /**
     * Called by the action rail.
     */
    private void resetRolePickerState() { rolePickerPage = 0; rolePickerSearch = ""; }

    /**
     * A new view reconciles targeting and lets the rail follow the active action. In picker mode
     * with the same candidates the rebuild is skipped so the picker stays as it is; otherwise
     * focus is put back on the search box if it held focus.
     */
    @Override
    public void refreshFromView() {
        PlayerGameView view = ClientGameState.view();
        if (view != null) interaction.reconcile(view);
        actionRail.followActiveAction();
        if (pickingRecipient() && recipientPicker.candidatesUnchanged()) return;
        boolean searching = pickingRecipient() && getFocused() == recipientPicker.searchBox();
        rebuildWidgets();
        if (searching) setFocused(recipientPicker.searchBox());
    }

    /**
     * The controller handles the rejected action and the widgets are rebuilt from its updated
     * state.
     */
    @Override
    public void actionRejected(String action) {
        interaction.actionRejected(action);
        rebuildWidgets();
    }

    /**
     * Recalculated on each call, because the layout depends on the current size and on whether a
     * role or direction picker is open.
     */
    private VeiledScreenLayout screenLayout() {
        return VeiledScreenLayout.calculate(
            width,
            height,
            interaction.rolePickerOpen() || interaction.directionPickerOpen()
        );
    }

    /**
     * Order of precedence: recipient picker (modal), open popup, action rail, diagram, then the
     * base inventory handling.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (pickingRecipient()) {
            // In picker mode every click is consumed even when no child takes it, so nothing
            // behind the modal reacts. Focus is set only if the child is still present, because
            // its handler may have rebuilt the widgets.
            for (var child : children()) {
                if (child.mouseClicked(event, doubleClick)) {
                    if (children().contains(child)) setFocused(child);
                    return true;
                }
            }
            return true;
        }
        ItemPopupDefinition definition = popup.definition(menu);
        if (definition != null) {
            ItemPopupLayout layout = popup.layout(menu, player, width, height, definition);
            if ("inspect_item".equals(selectedPopupAction) && event.button() == 1) {
                // Right-clicking another visible slot picks it as the item to inspect.
                Slot target = menu.slots.stream()
                    .filter(candidate -> candidate.isActive()
                        && candidate.index != menu.popupSourceMenuSlot()
                        && event.x() >= leftPos + candidate.x && event.x() < leftPos + candidate.x + 16
                        && event.y() >= topPos + candidate.y && event.y() < topPos + candidate.y + 16)
                    .findFirst().orElse(null);
                if (target != null) {
                    String instanceId = target.getItem().get(VeiledItems.ITEM_INSTANCE);
                    Long revision = target.getItem().get(VeiledItems.ITEM_REVISION);
                    // A missing or malformed instance id or revision skips the send, and the
                    // selection is then cleared below.
                    if (instanceId != null && revision != null) try {
                        sendPopupAction("inspect_item", null, UUID.fromString(instanceId), revision);
                        return true;
                    } catch (IllegalArgumentException ignored) {}
                }
                selectedPopupAction = null;
            }
            // A click in the popup cancels any pending physical document opening first.
            if (ItemPopupPresenter.containsPopup(layout, event.x(), event.y())) {
                ClientPhysicalDocumentSession.cancelOpening(this);
                int pageDirection = ItemPopupPresenter.popupPageDirection(layout, event.x(), event.y());
                // Page arrows react only to a right-click on a popup with more than one page;
                // out-of-range pages are not requested, but the click is still consumed.
                if (pageDirection != 0 && menu.popupPageCount() > 1 && event.button() == 1) {
                    int next = menu.popupPage() + pageDirection;
                    if (next >= 0 && next < menu.popupPageCount()) {
                        UUID operation = ClientItemRequestIds.create();
                        UUID popupSession = menu.popupSessionId();
                        long generation = menu.popupGeneration();
                        sendMenuRequest(
                            RequestDeferredPayload.Family.POPUP_PAGE,
                            operation,
                            (nonce, key) -> new ChangeItemPopupPagePayload(
                                nonce, operation, key, popupSession, generation, next
                            ),
                            result -> {}
                        );
                    }
                    return true;
                }
                int cell = ItemPopupPresenter.popupCellAt(layout, event.x(), event.y());
                // Actions without a recipient, other than inspect, are sent at once. Recipient
                // actions open the picker with focus in its search box, and inspect waits for the
                // next right-click on a slot.
                if (cell >= 0 && definition.cells().get(cell) instanceof ItemPopupDefinition.PopupCell.Action) {
                    String actionId =
                        ((ItemPopupDefinition.PopupCell.Action) definition.cells().get(cell)).actionId();
                    if (!actionNeedsRecipient(actionId) && !actionId.equals("inspect_item")) {
                        sendPopupAction(actionId, null);
                    } else {
                        selectedPopupAction = actionId;
                        if (actionNeedsRecipient(actionId)) {
                            recipientPicker.reset();
                            rebuildWidgets();
                            setFocused(recipientPicker.searchBox());
                        }
                    }
                    return true;
                }
                // Any other click inside the popup drops the pending selection and goes to the
                // base handler.
                selectedPopupAction = null;
                return super.mouseClicked(event, doubleClick);
            }
            selectedPopupAction = null;
        }
        if (screenLayout().actionRail().contains(event.x(), event.y()))
            return super.mouseClicked(event, doubleClick);
        if (diagramInput.click(event, screenLayout().isDiagramInteractionPoint(event.x(), event.y()),
            () -> rolePickerPage = 0, this::rebuildWidgets)) {
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Handles a right-click pickup on a player inventory slot holding an item kind that has a
     * popup definition; anything else returns false for normal handling.
     */
    @Override
    protected boolean handlePopupClick(Slot slot, int menuSlot, int mouseButton,
                                       ContainerInput input) {
        if (input == ContainerInput.PICKUP && mouseButton == 1 && slot != null
            && menu.isPlayerInventorySlot(menuSlot)) {
            ClientPhysicalDocumentSession.cancelOpening(this);
            var stack = slot.getItem();
            if (!stack.isEmpty() && ItemPopupDefinition.forKind(
                VeiledItems.kind(stack.getItem())) != null) {
                // An item without a parsable instance id is still consumed, so the right-click
                // neither sends a request nor falls through to a pickup.
                String rawId = stack.get(VeiledItems.ITEM_INSTANCE);
                if (rawId == null) return true;
                UUID itemId;
                try {
                    itemId = UUID.fromString(rawId);
                } catch (IllegalArgumentException malformedIdentity) {
                    return true;
                }
                UUID operation = ClientItemRequestIds.create();
                // The generation is read now, so the server can tell which popup state the request
                // was made against.
                long generation = menu.popupGeneration();
                // Right-clicking the item whose popup is open closes it; any other item opens its popup.
                if (menu.isPopupOpen()
                    && itemId.equals(menu.popupSourceItemId())) {
                    UUID popupSession = menu.popupSessionId();
                    sendMenuRequest(
                        RequestDeferredPayload.Family.POPUP_CLOSE,
                        operation,
                        (nonce, key) -> new CloseItemPopupPayload(
                            nonce, operation, key, popupSession, generation
                        ),
                        result -> {}
                    );
                } else {
                    sendMenuRequest(
                        RequestDeferredPayload.Family.POPUP_OPEN,
                        operation,
                        (nonce, key) -> new SetActiveItemPopupPayload(
                            nonce, operation, key, generation, itemId, menuSlot
                        ),
                        result -> {}
                    );
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Clicks on the popup are not counted as outside the container, so the base screen will not
     * treat them like a click outside its panel.
     */
    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int left, int top) {
        ItemPopupDefinition definition = popup.definition(menu);
        if (definition != null && ItemPopupPresenter.containsPopup(
            popup.layout(menu, player, width, height, definition), mouseX, mouseY)) {
            return false;
        }
        return super.hasClickedOutside(mouseX, mouseY, left, top);
    }

    private boolean pickingRecipient() {
        return selectedPopupAction != null && actionNeedsRecipient(selectedPopupAction);
    }

    /**
     * In picker mode the wheel scrolls the recipient list, then the picker is rebuilt at its new
     * offset.
     */
    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (!pickingRecipient()) return super.mouseScrolled(x, y, horizontal, vertical);
        recipientPicker.scroll(vertical);
        rebuildWidgets();
        return true;
    }

    /**
     * In picker mode Escape leaves the picker instead of closing the screen. Focus cycling keeps
     * its normal behaviour, and every other key goes only to the focused widget and is consumed.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!pickingRecipient()) return super.keyPressed(event);
        if (event.isEscape()) {
            selectedPopupAction = null;
            rebuildWidgets();
            return true;
        }
        if (event.isCycleFocus()) return super.keyPressed(event);
        if (getFocused() != null) getFocused().keyPressed(event);
        return true;
    }

    /**
     * These four actions open the recipient picker before anything is sent.
     */
    private static boolean actionNeedsRecipient(String actionId) {
        return actionId.equals("make_letter") || actionId.equals("make_contract")
            || actionId.equals("make_will") || actionId.equals("send_letter");
    }

    /**
     * A target revision of -1 goes with a null target item when the action has no item target.
     */
    private void sendPopupAction(String actionId, UUID recipient) {
        sendPopupAction(actionId, recipient, null, -1L);
    }

    /**
     * Requests are dropped when there is no popup session or the id is not a known payload action;
     * in those cases and when a document opening fails to start, the selection is left unchanged.
     */
    private void sendPopupAction(String actionId, UUID recipient, UUID targetItemId,
                                 long targetRevision) {
        PopupActionPayload.Action action = PopupActionPayload.Action.fromId(actionId);
        if (menu.popupSessionId() == null || action == null) return;
        UUID requestId = ClientItemRequestIds.create();
        ClientPhysicalDocumentSession.cancelOpening(this);
        // For "read_document", the document session must accept the opening under this request id,
        // or no request is sent.
        if (actionId.equals("read_document") && !ClientPhysicalDocumentSession.opening(
            requestId, menu.popupSourceItemId(), this
        )) {
            return;
        }
        if (actionId.equals("open_notebook") && menu.popupSourceItemId() != null) {
            ClientNotebookSession.opening(requestId, menu.popupSourceItemId(), this);
        }
        // The session and generation are captured at send time, so the result handler can tell
        // whether the same popup is still showing.
        UUID popupSession = menu.popupSessionId();
        long generation = menu.popupGeneration();
        sendMenuRequest(
            RequestDeferredPayload.Family.POPUP_ACTION,
            requestId,
            (nonce, key) -> new PopupActionPayload(
                nonce, key, popupSession, generation, requestId, action,
                recipient, targetItemId, targetRevision
            ),
            result -> {
                // Failure messages appear only while this screen is current: inline on the popup
                // when it is unchanged, otherwise as a 60-tick general popup message.
                if (result.messageKey() != null && result.status()
                    != InventoryOperationResultPayload.Status.COMPLETED
                    && Minecraft.getInstance().gui.screen() == this) {
                    if (menu.matchesPopup(popupSession, generation)) {
                        popup.reject(result.messageKey());
                    } else {
                        ClientUiState.showPopup(
                            Component.translatable(result.messageKey()), 60L);
                    }
                }
            }
        );
        selectedPopupAction = null;
    }

    /**
     * Sends nothing when there is no outbox nonce or no view to derive the menu key from. The
     * operation id given to the request also goes into the payload through the factory.
     */
    private void sendMenuRequest(
        RequestDeferredPayload.Family family,
        UUID operation,
        BiFunction<UUID, InventoryMenuKey, CustomPacketPayload> payload,
        Consumer<InventoryOperationResultPayload> completed
    ) {
        PlayerGameView view = ClientGameState.view();
        UUID nonce = ClientGameplayOutbox.nonce();
        InventoryMenuKey key = view == null ? null : menu.menuKey(view.matchId());
        if (nonce == null || key == null) return;
        ClientParticipantRequests.send(
            family,
            new RequestDeferredPayload.Context.Menu(key),
            operation,
            payload.apply(nonce, key),
            completed,
            () -> {}
        );
    }

    /**
     * Pending document and notebook openings tied to this screen are cancelled when it closes,
     * before the base cleanup.
     */
    @Override public void removed() {
        ClientPhysicalDocumentSession.cancelOpening(this);
        ClientNotebookSession.cancelOpening(this);
        super.removed();
    }

    /**
     * In picker mode only the base render runs; the rail, hints, summary and diagram tooltip are
     * hidden.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        if (pickingRecipient()) return;
        actionRail.render(graphics, mouseX, mouseY);
        if (interaction.pendingSubmission())
            OnboardingExposure.participantTopic(
                this, "ability.pending", interaction.activeAbilityId());
        // The selector button is an onboarding anchor only while no popup is open.
        ClientOnboarding.navigationAnchor(
            this, popup.definition(menu) == null ? actionRail.selectorButton() : null);
        ClientOnboarding.actionControlsVisible(
            interaction, actionRail.guidanceTopics(), actionRail.visibleAbility(),
            actionRail.visiblePrompt(), actionRail.limitedHandles());
        PlayerGameView view = ClientGameState.view();
        // During night selection, the number of decisions still due is centred 12 pixels from the
        // top when above zero.
        if (view != null && view.phase() == MatchPhase.NIGHT_SELECTION) {
            long remaining = ClientNightInput.from(view).total();
            if (remaining > 0) {
                Component label = Component.translatable("hud.veiled.decisions_remaining", remaining);
                graphics.text(font, label, width / 2 - font.width(label) / 2, 12, 0xFFFFFFAA, true);
            }
        }
        renderSummary(graphics);
        if (view != null) {
            diagram.extractTooltip(graphics, minecraft, view,
                interaction.snapshot(), mouseX, mouseY);
        }
    }

    <T extends AbstractWidget> T addRailWidget(T widget) { return addRenderableWidget(widget); }

    /**
     * Package-private accessors let VeiledActionRail build widgets and read layout, client and
     * font through this screen.
     */
    void rebuildRailWidgets() { rebuildWidgets(); }

    VeiledScreenLayout railLayout() { return screenLayout(); }

    Minecraft railMinecraft() { return minecraft; }

    Font railFont() { return font; }

    void focusPicker(GuiEventListener child) { setFocused(child); }

    /**
     * The alive or dead status sits 32 pixels above the bottom; a dead player also gets the
     * remaining ghost votes one line plus 3 pixels above it.
     */
    private void renderSummary(GuiGraphicsExtractor graphics) {
        PlayerGameView view = ClientGameState.view();
        if (view == null) return;
        int statusY = height - 32;
        if (!view.alive()) graphics.text(
                font, ClientText.count(view.deadYesVotesRemaining(),
                    "screen.veiled.ghost_votes_remaining"),
                12, statusY - font.lineHeight - 3, 0xFFAAAAAA, false);
        graphics.text(font, Component.translatable(view.alive() ? "status.veiled.alive" : "status.veiled.dead"),
            12, statusY, view.alive() ? 0xFF55FF55 : 0xFFFF5555, false);
    }
}
