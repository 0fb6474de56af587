/*
 * Builds the main in-game screen: a player diagram drawn behind the widgets, an action rail of
 * buttons for abilities, prompts, nomination and early-end votes, and pickers for a seat direction
 * or a guessed role. Each rebuild reads the current game view from ClientGameState and recreates
 * every widget, so paging and search state live in fields rather than in the widgets. Clicks on
 * the diagram and on action buttons go to a DiagramInteractionController, which holds the draft
 * selection and the active action; afterwards rebuildWidgets() redraws from its new state.
 * refreshFromView() and actionRejected() let outside code push a new view or a rejection into the
 * controller and rebuild.
 */
package net.dornerex.veiled.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import net.dornerex.veiled.client.ClientBookReferenceState;
import net.dornerex.veiled.client.ClientGameState;
import net.dornerex.veiled.client.ClientNightInput;
import net.dornerex.veiled.client.ClientText;
import net.dornerex.veiled.client.VeiledKeyMappings;
import net.dornerex.veiled.client.VeiledRoleText;
import net.dornerex.veiled.client.VeiledScreenInputPolicy;
import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.game.ability.ChoiceRequirement;
import net.dornerex.veiled.game.ability.SeatDirection;
import net.dornerex.veiled.game.ability.TargetInputKind;
import net.dornerex.veiled.game.action.NightDecisionState;
import net.dornerex.veiled.network.view.AbilityView;
import net.dornerex.veiled.network.view.BookReferenceView;
import net.dornerex.veiled.network.view.PendingPromptView;
import net.dornerex.veiled.network.view.PlayerGameView;
import net.dornerex.veiled.network.view.RolePublicView;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

public final class VeiledScreen extends HotbarInventoryScreen
        implements LiveVeiledScreen, VeiledScreenInputPolicy {
    /**
     * Both input-policy answers are true, so this screen reports movement and gameplay hotkeys as
     * allowed while it is open.
     */
    @Override
    public boolean allowMovement() {
        return true;
    }

    @Override
    public boolean allowGameplayHotkeys() {
        return true;
    }

    /**
     * Two sprites for the book-and-letters button: the plain one, and one drawn while the button
     * is hovered or focused.
     */
    private static final Identifier BOOK_AND_LETTERS = Identifier
            .fromNamespaceAndPath("veiled", "ui/book_letters");
    private static final Identifier BOOK_AND_LETTERS_HIGHLIGHTED = Identifier
            .fromNamespaceAndPath("veiled", "ui/book_letters_highlighted");
    /**
     * Keeps the seat positions from its last extract call, which handleDiagramClick later queries
     * with playerAt.
     */
    private final PlayerDiagramRenderer diagram = new PlayerDiagramRenderer();
    /**
     * Holds the selection draft, the active ability or prompt and the open pickers; it outlives
     * each widget rebuild.
     */
    private final DiagramInteractionController interaction = new DiagramInteractionController();
    /**
     * Filled during buildActionRail with one rectangle per visible action group;
     * renderActionStates reads it to draw outlines and to place the header, so it must be cleared
     * on every rebuild.
     */
    private final List<ActionBarSlot> actionBarSlots = new ArrayList<>();
    /**
     * Zero-based page of the role picker; clamped on each rebuild and reset to 0 when the search
     * text changes or another action is started.
     */
    private int rolePickerPage;
    /**
     * Zero-based page of the action rail; buildActionRail clamps it to the pages that actually
     * exist.
     */
    private int actionPage;
    /**
     * One-shot flag set after an action, a new view or a state change; the next buildActionRail
     * moves actionPage to the page holding the active entry and then clears it, so manual paging
     * is left alone.
     */
    private boolean followActiveAction;
    /**
     * Search text kept across rebuilds, because the EditBox is recreated each time and gets its
     * value back from this field.
     */
    private String rolePickerSearch = "";

    public VeiledScreen(Player player) {
        super(player, Component.translatable("screen.veiled.main"));
    }

    @Override
    protected void extractVeiledBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        PlayerGameView view = ClientGameState.view();
        if (view != null) {
            diagram.extract(graphics, minecraft, view, screenLayout().diagram(), interaction.snapshot(), mouseX,
                    mouseY);
        }
    }

    @Override
    protected void initVeiledWidgets() {
        PlayerGameView view = ClientGameState.view();
        actionBarSlots.clear();
        VeiledScreenLayout layout = screenLayout();
        if (ClientBookReferenceState.view() != null) {
            addBookAndLettersButton(layout);
        }
        if (view == null) {
            return;
        }
        UiRect actionRail = layout.actionRail();
        List<ActionBarEntry> entries = actionBarEntries(view);
        buildActionRail(actionRail, entries);
        // The two direction buttons sit at the top of the picker rectangle, 24 pixels apart; each
        // choice rebuilds because it may close the picker and change the layout.
        if (interaction.directionPickerOpen()) {
            UiRect picker = screenLayout().rolePicker();
            Button clockwise = Button
                    .builder(Component.translatable("gui.veiled.direction.clockwise"), b -> {
                        interaction.chooseDirection(SeatDirection.CLOCKWISE);
                        rebuildWidgets();
                    }).bounds(picker.left(), picker.top(), picker.width(), 20)
                    .build();
            clockwise.setTooltip(Tooltip.create(Component.translatable("tooltip.veiled.direction.clockwise")));
            addRenderableWidget(clockwise);
            Button counterclockwise = Button
                    .builder(Component.translatable("gui.veiled.direction.counterclockwise"), b -> {
                        interaction.chooseDirection(SeatDirection.COUNTERCLOCKWISE);
                        rebuildWidgets();
                    }).bounds(picker.left(), picker.top() + 24, picker.width(), 20)
                    .build();
            counterclockwise.setTooltip(
                    Tooltip.create(Component.translatable("tooltip.veiled.direction.counterclockwise")));
            addRenderableWidget(counterclockwise);
        }
        if (interaction.rolePickerOpen()) {
            // While the active ability is "heretic_name_role", roles whose team is "BAD" are left
            // out of the picker.
            boolean hereticSelection = view.abilities().stream()
                    .anyMatch(a -> a.instanceId().equals(interaction.activeAbilityId())
                            && a.id().equals("heretic_name_role"));
            BookReferenceView reference = ClientBookReferenceState.view();
            // Candidate roles come from the ids in the book reference; ids with no known role are
            // dropped by flatMap(Optional::stream), and a missing reference gives an empty list.
            List<RolePublicView> availableRoles = (reference == null ? Stream.<String>empty()
                    : reference.availableRoleIds().stream())
                    .map(ClientBookReferenceState::role)
                    .flatMap(Optional::stream)
                    .filter(role -> !hereticSelection || !role.team().equals("BAD"))
                    .toList();
            List<RolePublicView> candidates = RolePickerSearch.filter(
                    availableRoles,
                    rolePickerSearch,
                    role -> Component.translatable(role.name()).getString());
            UiRect picker = screenLayout().rolePicker();
            EditBox search = new EditBox(font, picker.left(), picker.top(), picker.width(), 18,
                    Component.translatable("gui.veiled.role_search"));
            search.setHint(Component.translatable("gui.veiled.role_search"));
            search.setValue(rolePickerSearch);
            addRenderableWidget(search);
            // The responder returns early on unchanged text, so a callback with the same value
            // does not rebuild or reset the page.
            search.setResponder(value -> {
                if (value.equals(rolePickerSearch)) {
                    return;
                }
                rolePickerSearch = value;
                rolePickerPage = 0;
                // rebuildWidgets throws this EditBox away, so the cursor is saved first. The new
                // box gets focus from setFocused(search) at the end of the rebuild, and the saved
                // cursor is put back, capped at the new text length.
                int cursor = search.getCursorPosition();
                rebuildWidgets();
                GuiEventListener focused = getFocused();
                if (focused instanceof EditBox box){
                    box.setCursorPosition(Math.min(cursor, box.getValue().length()));
                }
            });
            // Role buttons are 18 pixels tall on a 20-pixel pitch, which leaves a 2-pixel gap
            // between rows.
            int rowHeight = 20;
            int buttonHeight = 18;
            // Rows per page use the picker height minus 64 pixels kept for the search field above
            // and the remove-guess and page rows below, with at least one row. Example: height 224
            // gives (224 - 64) / 20 = 8 rows; 17 candidates give (17 + 7) / 8 = 3 pages.
            int pageSize = Math.max(1, (picker.height() - 64) / rowHeight);
            int pages = Math.max(1, (candidates.size() + pageSize - 1) / pageSize);
            // The page is clamped because filtering or a new view can shrink the list; with no
            // candidates, pages is 1 and the page becomes 0.
            rolePickerPage = Math.max(0, Math.min(rolePickerPage, pages - 1));
            int start = rolePickerPage * pageSize;
            // The first role row starts 22 pixels below the picker top, just under the 18-pixel
            // search field.
            int y = picker.top() + 22;
            for (int index = start; index < Math.min(candidates.size(), start + pageSize); index++) {
                RolePublicView role = candidates.get(index);
                int row = y;
                UUID rolePlayer = interaction.rolePlayer();
                // The role already guessed for the player now being assigned gets a check mark;
                // with no such player, nothing is marked.
                String selectedRole = rolePlayer == null ? null : interaction.guessedRole(rolePlayer);
                Component label = role.id().equals(selectedRole)
                        ? Component.literal("✓ ").append(VeiledRoleText.roleName(role))
                        : VeiledRoleText.roleName(role);
                Button roleButton = Button.builder(label, b -> {
                    interaction.chooseRole(role.id());
                    rebuildWidgets();
                }).bounds(picker.left(), row, picker.width(), buttonHeight).build();
                // The tooltip shows the role name, then archetype and team on one line, then the
                // translated ability text.
                roleButton.setTooltip(Tooltip.create(
                        VeiledRoleText.roleName(role).copy()
                                .append(Component.literal("\n"))
                                .append(VeiledRoleText.archetype(role))
                                .append(Component.literal(" · "))
                                .append(VeiledRoleText.team(role))
                                .append(Component.literal("\n"))
                                .append(RoleBookText.translated(role.ability()))));
                addRenderableWidget(roleButton);
                y += rowHeight;

            }
            UUID rolePlayer = interaction.rolePlayer();
            // Remove guess is offered only when the picker is tied to a player who already has a
            // guess; it sits just above the footer row.
            if (rolePlayer != null && interaction.hasGuess(rolePlayer)) {
                addRenderableWidget(Button.builder(Component.translatable("gui.veiled.remove_guess"), b -> {
                            interaction.removeGuess(rolePlayer);
                            rebuildWidgets();
                        }).bounds(picker.left(), picker.bottom() - 40, picker.width(), 18)
                        .build());
            }
            // Previous and next share the bottom row, at the left and right edges, and each
            // appears only when that direction has a page to go to.
            int footerY = picker.bottom() - 20;
            if (rolePickerPage > 0) {
                addRenderableWidget(Button.builder(Component.translatable("gui.veiled.previous"), b -> {
                            rolePickerPage--;
                            rebuildWidgets();
                        }).bounds(picker.left(), footerY, 60, 18).build());

            }
            if (rolePickerPage + 1 < pages) {
                addRenderableWidget(Button.builder(Component.translatable("gui.veiled.next"), b -> {
                            rolePickerPage++;
                            rebuildWidgets();
                        }).bounds(picker.right() - 60, footerY, 60, 18).build());

            }
            // Focus goes to the search field so typing reaches it at once, and so the responder
            // finds the new box through getFocused().
            setFocused(search);
        }
    }

    /**
     * The book-and-letters button replaces the normal button look with a sprite that grows one
     * pixel up and one down while hovered or focused; a click opens BookAndLetterScreen with this
     * screen as its parent.
     */
    private void addBookAndLettersButton(VeiledScreenLayout layout) {
        UiRect bounds = layout.bookAndLettersButton();
        Component tooltip = Component.translatable("screen.veiled.open_book_and_letters")
                .append("\n")
                .append(Component.translatable(
                        "screen.veiled.book_and_letters_hotkey",
                        VeiledKeyMappings.OPEN_BOOK_AND_LETTER.getTranslatedKeyMessage()));
        Button button = new Button(
                bounds.left(),
                bounds.top(),
                bounds.width(),
                bounds.height(),
                tooltip,
                b -> minecraft.gui.setScreen(new BookAndLetterScreen(player, this)),
                narration -> narration.get()) {
            @Override
            public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
                boolean highlighted = isHoveredOrFocused();
                graphics.blitSprite(
                        RenderPipelines.GUI_TEXTURED,
                        highlighted ? BOOK_AND_LETTERS_HIGHLIGHTED : BOOK_AND_LETTERS,
                        getX(),
                        getY() - (highlighted ? 1 : 0),
                        getWidth(),
                        getHeight() + (highlighted ? 2 : 0));
            }
        };
        button.setTooltip(Tooltip.create(tooltip));
        addRenderableWidget(button);
    }

    /**
     * Lays out the action rail in a fixed order: context controls first, then the paged action
     * groups, then the page arrows. A compact screen layout folds everything into one selector
     * button, shown only when there are entries or an active interaction.
     */
    private void buildActionRail(UiRect rail, List<ActionBarEntry> entries) {
        if (screenLayout().compact()) {
            if (!entries.isEmpty() || interaction.active()) {
                addSelectorButton(rail, true);
            }
            return;
        }

        List<VeiledActionSelectorScreen.Control> context = contextControls();
        // Context controls are shrunk into a single slot when they do not fit the rail, or when
        // they would start less than 26 pixels below its top.
        boolean compactContext = !VeiledActionLayout.contextFits(rail, context.size())
                || VeiledActionLayout.contextTop(rail, context.size()) - rail.top() < 26;
        int count = compactContext && !context.isEmpty() ? 1 : context.size();
        VeiledActionLayout.ActionGrid grid = VeiledActionLayout.calculateGrid(rail, count);

        // When the grid has no room for actions and even the context area starts within 26 pixels
        // of the rail top, one 20-pixel selector button at the rail top (kept at y 0 or below)
        // stands in for everything, context included.
        if (grid.pageSize() == 0 && count > 0
                && VeiledActionLayout.contextTop(rail, count) < rail.top() + 26) {
            addSelectorButton(
                    new UiRect(rail.left(), Math.max(0, rail.top()), rail.right(), Math.max(0, rail.top()) + 20),
                    true);
            return;
        }

        // The single compact slot holds a selector button that also carries the context controls,
        // in place of the individual buttons.
        if (compactContext && !context.isEmpty()) {
            addSelectorButton(VeiledActionLayout.contextSlot(rail, 1, 0), true);
        } else {
            for (int i = 0; i < context.size(); i++) {
                VeiledActionSelectorScreen.Control control = context.get(i);
                UiRect bounds = VeiledActionLayout.contextSlot(rail, count, i);
                Button button = addRenderableWidget(Button
                        .builder(control.label(), b -> control.action().run())
                        .bounds(bounds.left(), bounds.top(), bounds.width(), bounds.height())
                        .build());
                button.active = control.enabled();
                button.setTooltip(Tooltip.create(control.tooltip()));
            }
        }

        if (entries.isEmpty()) {
            return;
        }
        // With no room for the action grid, the context controls stay as placed above and a
        // 20-pixel selector button without context takes the top of the rail.
        if (grid.pageSize() == 0) {
            addSelectorButton(new UiRect(rail.left(), rail.top(), rail.right(), rail.top() + 20), false);
            return;
        }

        // Each entry becomes a group of buttons; groups are split into pages that fill the grid
        // height, using each group's own height.
        List<ActionButtonGroup> groups = entries.stream().map(e -> ActionButtonGroup.from(e, interaction, isActiveEntry(e))).toList();
        List<List<ActionButtonGroup>> pages = VeiledActionLayout.paginate(groups, grid.bounds().height(), ActionButtonGroup::height);

        if (pages.isEmpty()) {
            addSelectorButton(new UiRect(rail.left(), rail.top(), rail.right(), rail.top() + 20), false);
            return;
        }
        int pageCount = pages.size();
        if (followActiveAction) {
            for (int i = 0; i < pageCount; i++) {
                // The loop does not stop at the first match, so if the active entry shows up on
                // several pages, the last such page is chosen.
                if (pages.get(i).stream().anyMatch(g -> isActiveEntry(g.entry()))) {
                    actionPage = i;
                }
            }
            followActiveAction = false;
        }
        // Clamping handles a page index left over from a longer list, for example after an action
        // disappears.
        actionPage = Math.clamp(actionPage, 0, pageCount - 1);
        List<ActionButtonGroup> visible = pages.get(actionPage);

        for (int i = 0; i < visible.size(); i++) {
            ActionButtonGroup group = visible.get(i);
            for (int j = 0; j < group.buttons().size(); j++) {
                ActionButtonSpec spec = group.buttons().get(j);
                // Each button is placed by its group and index within the page, and the whole
                // group's rectangle is stored as one slot for the outline and the header.
                UiRect bounds = VeiledActionLayout.groupButtonSlot(grid.bounds(), visible, i, j);
                ActionButton button = addRenderableWidget(new ActionButton(
                        bounds,
                        spec,
                        b -> operate(group.entry(), spec.operation())));
                button.setTooltip(Tooltip.create(buttonTooltip(group.entry(), spec)));
            }
            UiRect first = VeiledActionLayout.groupButtonSlot(grid.bounds(), visible, i, 0);
            actionBarSlots.add(new ActionBarSlot(
                    group.entry(),
                    new UiRect(first.left(), first.top(), first.right(), first.top() + group.height())));
        }

        // The page arrows split the rail width in half with a 2-pixel gap, sit just below the grid
        // and share a tooltip showing the page number and the total.
        if (pageCount > 1) {
            int y = grid.bounds().bottom();
            Button previous = addRenderableWidget(Button
                    .builder(Component.literal("‹"), b -> {
                        actionPage--;
                        rebuildWidgets();
                    })
                    .bounds(rail.left(), y, rail.width() / 2 - 1, 20)
                    .build());
            previous.active = actionPage > 0;
            Button next = addRenderableWidget(Button
                    .builder(Component.literal("›"), b -> {
                        actionPage++;
                        rebuildWidgets();
                    })
                    .bounds(rail.left() + rail.width() / 2 + 1, y, rail.width() / 2 - 1, 20)
                    .build());
            next.active = actionPage + 1 < pageCount;
            Tooltip tooltip = Tooltip.create(Component.translatable(
                    "gui.veiled.action_page", actionPage + 1, pageCount));
            previous.setTooltip(tooltip);
            next.setTooltip(tooltip);
        }
    }

    /**
     * Opens VeiledActionSelectorScreen with a supplier rather than a list, so each call builds the
     * controls again from the latest view and controller state.
     */
    private void addSelectorButton(UiRect bounds, boolean includeContext) {
        addRenderableWidget(Button
                .builder(Component.translatable("gui.veiled.actions"),
                        b -> minecraft.gui.setScreen(new VeiledActionSelectorScreen(
                                this,
                                () -> selectorControls(includeContext))))
                .bounds(bounds.left(), bounds.top(), bounds.width(), bounds.height())
                .build());
    }

    /**
     * Returns one inner list per action entry, holding that entry's buttons as controls, followed
     * by one single-element list per context control when includeContext is set.
     */
    private List<List<VeiledActionSelectorScreen.Control>> selectorControls(boolean includeContext) {
        ArrayList<List<VeiledActionSelectorScreen.Control>> controls = new ArrayList<>();
        PlayerGameView view = ClientGameState.view();
        if (view != null) {
            for (ActionBarEntry entry : actionBarEntries(view)) {
                controls.add(ActionButtonGroup.from(entry, interaction, isActiveEntry(entry)).buttons()
                        .stream()
                        .map(spec -> new VeiledActionSelectorScreen.Control(
                                spec.narration(),
                                buttonTooltip(entry, spec),
                                spec.enabled(),
                                () -> operate(entry, spec.operation())))
                        .toList());
            }
        }
        if (includeContext) {
            for (VeiledActionSelectorScreen.Control control : contextControls()) {
                controls.add(List.of(control));
            }
        }
        return controls;
    }

    /**
     * Shows the button's narration first, followed by the entry's full action tooltip.
     */
    private Component buttonTooltip(ActionBarEntry entry, ActionButtonSpec spec) {
        return spec.narration().copy().append("\n").append(actionTooltip(entry));
    }

    /**
     * Runs a rail or selector button. USE goes to activate. Other operations first make the entry
     * active if it is not yet; nomination and early-end entries stop there, since only abilities
     * and prompts can be activated this way. Nothing happens for a non-interactive entry or while
     * a submission is pending.
     */
    private void operate(ActionBarEntry entry, ActionButtonOperation operation) {
        if (!entry.interactive() || interaction.pendingSubmission()) {
            return;
        }
        if (operation == ActionButtonOperation.USE) {
            activate(entry);
            return;
        }
        if (!isActiveEntry(entry)) {
            resetRolePickerState();
            switch (entry) {
                case AbilityActionBarEntry ability -> interaction.activate(ability.ability(), false);
                case PromptActionBarEntry prompt -> interaction.activate(prompt.prompt(), false);
                default -> {
                    return;
                }
            }
        }
        switch (operation) {
            case CONFIRM -> interaction.submitDraft();
            case PASS -> interaction.pass();
            case CHARGE -> interaction.charge();
            // Empty because USE has already returned above; it exists only so the switch covers
            // every operation.
            case USE -> {
            }
        }
        followActiveAction = true;
        rebuildWidgets();
    }

    /**
     * The only context control is Cancel, offered while an interaction is active and a view
     * exists, and disabled while a submission is pending; otherwise the list is empty.
     */
    private List<VeiledActionSelectorScreen.Control> contextControls() {
        ArrayList<VeiledActionSelectorScreen.Control> controls = new ArrayList<>();
        PlayerGameView view = ClientGameState.view();
        if (interaction.active() && view != null) {
            controls.add(new VeiledActionSelectorScreen.Control(
                    Component.translatable("gui.veiled.cancel"),
                    Component.translatable("tooltip.veiled.action.cancel"),
                    !interaction.pendingSubmission(),
                    () -> {
                        interaction.cancel();
                        rebuildWidgets();
                    }));
            return controls;
        }
        return controls;
    }

    private List<ActionBarEntry> actionBarEntries(PlayerGameView view) {
        List<ActionBarEntry> result = new ArrayList<>();
        // Manual abilities are listed when usable now, already targeted, or in a PASSED or
        // UNRESOLVED night decision, so decided or pending night choices stay visible.
        view.abilities().stream()
                .filter(AbilityView::manual)
                .filter(a -> a.availableNow()
                        || a.selectedTarget() != null ||
                        a.nightDecisionState() == NightDecisionState.PASSED ||
                        a.nightDecisionState() == NightDecisionState.UNRESOLVED)
                .map(AbilityActionBarEntry::new)
                .forEach(result::add);
        view.prompts().stream().filter(PendingPromptView::canAnswer).map(PromptActionBarEntry::new)
                .forEach(result::add);
        if (view.nomination().available()) {
            result.add(new NominationActionBarEntry(view.nomination()));
        }
        if (view.earlyEndVote().canCall()) {
            result.add(new EarlyEndActionBarEntry());
        }
        // Entries are ordered by visual state: blocking prompts first, then unresolved, available,
        // selected, and passed last. List.sort is stable, so entries in the same state keep their
        // insertion order (abilities, prompts, nomination, early end).
        result.sort(Comparator
                .comparingInt((ActionBarEntry entry) -> switch (entry.visualState()) {
                    case BLOCKING_PROMPT -> 0;
                    case UNRESOLVED -> 1;
                    case AVAILABLE -> 2;
                    case SELECTED -> 3;
                    case PASSED -> 4;
                }));
        // An unmodifiable copy is returned, so callers cannot change it.
        return List.copyOf(result);
    }

    /**
     * Handles the main click on an entry. Abilities, prompts and nominations reset the role picker
     * before starting; early end is called straight away. Any change rebuilds the widgets and sets
     * the follow flag.
     */
    private void activate(ActionBarEntry entry) {
        if (!entry.interactive() || interaction.pendingSubmission()) {
            return;
        }
        followActiveAction = true;
        switch (entry) {
            case AbilityActionBarEntry ability -> {
                resetRolePickerState();
                interaction.useAbility(ability.ability());
            }
            case PromptActionBarEntry prompt -> {
                // A second use of a prompt that is already active and takes a player or guess list
                // submits the current draft instead of starting the prompt again.
                if (isActiveEntry(entry)
                        && (entry.targetSpec().kind() == TargetInputKind.PLAYER_LIST
                                || entry.targetSpec().kind() == TargetInputKind.GUESS_LIST)) {
                    interaction.submitDraft();
                    break;
                }
                resetRolePickerState();
                interaction.activate(prompt.prompt());
            }
            case NominationActionBarEntry nomination -> {
                resetRolePickerState();
                interaction.activateNomination(nomination.targetSpec());
            }
            case EarlyEndActionBarEntry ignored -> interaction.callEarlyEnd();
        }

        rebuildWidgets();
    }

    private void resetRolePickerState() {
        rolePickerPage = 0;
        rolePickerSearch = "";
    }

    /**
     * Builds the tooltip: the gold bold name, the white description and the grey state label, then
     * details by entry type (uses left, required or optional, night decision, or nominations
     * left).
     */
    private Component actionTooltip(ActionBarEntry entry) {
        MutableComponent text = entry.name().copy()
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
        text.append(Component.literal("\n"));
        text.append(entry.description().copy().withStyle(ChatFormatting.WHITE));
        text.append("\n").append(ActionStateText.label(entry.visualState()).copy()
                .withStyle(ChatFormatting.GRAY));
        switch (entry) {
            case AbilityActionBarEntry abilityEntry -> {
                AbilityView ability = abilityEntry.ability();
                text.append(Component.literal("\n\n"));
                text.append(ClientText.count(ability.usesRemaining(), "gui.veiled.uses_remaining")
                        .withStyle(ChatFormatting.GRAY));
                text.append(Component.literal("\n"));
                boolean required = ability.choiceRequirement() == ChoiceRequirement.REQUIRED;
                text.append(Component.translatable(required ? "gui.veiled.required" : "gui.veiled.optional")
                        .withStyle(required ? ChatFormatting.YELLOW : ChatFormatting.GRAY));
                // NOT_APPLICABLE is skipped here because decisionTranslationKey throws for it.
                if (ability.nightDecisionState() != NightDecisionState.NOT_APPLICABLE) {
                    text.append(Component.literal("\n"));
                    text.append(Component
                            .translatable(decisionTranslationKey(ability.nightDecisionState()))
                            .withStyle(decisionColor(ability.nightDecisionState())));
                }
            }
            case PromptActionBarEntry promptEntry -> {
                boolean required = promptEntry.prompt().choiceRequirement() == ChoiceRequirement.REQUIRED;
                text.append(Component.literal("\n\n"));
                text.append(Component.translatable(required ? "gui.veiled.required" : "gui.veiled.optional")
                        .withStyle(required ? ChatFormatting.YELLOW : ChatFormatting.GRAY));
            }
            case NominationActionBarEntry nomination -> {
                text.append(Component.literal("\n\n"));
                text.append(ClientText
                        .count(nomination.nomination().remainingNominations(), "gui.veiled.nominations_remaining")
                        .withStyle(ChatFormatting.GRAY));
            }
            case EarlyEndActionBarEntry ignored -> {
            }
        }
        return text;
    }

    /**
     * Colours a night decision in tooltips: yellow still to decide, green chosen, grey passed.
     */
    private static ChatFormatting decisionColor(NightDecisionState state) {
        return switch (state) {
            case UNRESOLVED -> ChatFormatting.YELLOW;
            case SELECTED -> ChatFormatting.GREEN;
            case PASSED, NOT_APPLICABLE -> ChatFormatting.GRAY;
        };
    }

    /**
     * Callers must filter out NOT_APPLICABLE first, since it has no key and throws
     * IllegalArgumentException.
     */
    private static String decisionTranslationKey(NightDecisionState state) {
        return switch (state) {
            case UNRESOLVED -> "gui.veiled.decision.unresolved";
            case SELECTED -> "gui.veiled.decision.selected";
            case PASSED -> "gui.veiled.decision.passed";
            case NOT_APPLICABLE -> throw new IllegalArgumentException("No visible decision state");
        };
    }

    @Override
    public void refreshFromView() {
        PlayerGameView view = ClientGameState.view();
        if (view != null) {
            interaction.reconcile(view);
        }
        followActiveAction = true;
        rebuildWidgets();
    }

    @Override
    public void actionRejected(String message) {
        interaction.actionRejected(message);
        rebuildWidgets();
    }

    /**
     * The layout is calculated afresh on each call from the window size and whether a picker is
     * open, so the picker area takes space only while a picker shows.
     */
    private VeiledScreenLayout screenLayout() {
        return VeiledScreenLayout.calculate(
                width,
                height,
                interaction.rolePickerOpen() || interaction.directionPickerOpen());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (screenLayout().actionRail().contains(event.x(), event.y())) {
            return super.mouseClicked(event, doubleClick);
        }
        if (handleDiagramClick(event)) {
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    private boolean handleDiagramClick(MouseButtonEvent event) {
        // Only mouse button 1 (the right button in GLFW numbering) selects on the diagram, and
        // only while an interaction is active with no submission pending.
        if (event.button() != 1 || !interaction.active() || interaction.pendingSubmission()) {
            return false;
        }
        VeiledScreenLayout layout = screenLayout();
        if (!layout.isDiagramInteractionPoint(event.x(), event.y())) {
            return false;
        }
        // From here on, a click inside the diagram is consumed even when it hits no valid player,
        // so it never reaches widgets behind the diagram.
        var target = diagram.playerAt(event.x(), event.y());
        if (target == null) {
            return true;
        }
        PlayerGameView view = ClientGameState.view();
        if (view == null) {
            return true;
        }
        var player = view.players().stream()
                .filter(candidate -> candidate.id().equals(target.player().id()))
                .findFirst()
                .orElse(null);
        if (player == null) {
            return true;
        }
        // A player who is already selected can always be clicked; anyone else must pass the
        // eligibility check for the current snapshot.
        if (!interaction.snapshot().selected(player.id())
                && !ClientTargetEligibility.evaluate(view, interaction.snapshot(), player).selectable()) {
            return true;
        }
        interaction.clickPlayer(target.player().id());
        // If this click opened the role picker, it starts on its first page.
        if (interaction.rolePickerOpen()) {
            rolePickerPage = 0;
        }
        rebuildWidgets();
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        renderActionStates(graphics, mouseX, mouseY);
        PlayerGameView view = ClientGameState.view();
        if (view != null && view.phase() == MatchPhase.NIGHT_SELECTION) {
            // During night selection, the number of undecided choices is centred 12 pixels from
            // the top, and only while it is above zero.
            long remaining = ClientNightInput.from(view).total();
            if (remaining > 0) {
                Component label = Component.translatable("hud.veiled.decisions_remaining", remaining);
                graphics.text(font, label, width / 2 - font.width(label) / 2, 12, 0xFFFFFFAA, true);
            }
        }
        renderSummary(graphics);
        if (view != null) {
            diagram.extractTooltip(graphics, minecraft, view, interaction.snapshot(), mouseX, mouseY);
        }
    }

    private void renderActionStates(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // With no slots, nothing is drawn, not even the header; this also keeps getFirst() below
        // from running on an empty list.
        if (actionBarSlots.isEmpty()) {
            return;
        }
        if (minecraft.level != null) {
            for (ActionBarSlot slot : actionBarSlots) {
                ActionBarVisualState state = slot.entry().visualState();
                // Only unresolved entries and blocking prompts get the amber outline.
                if (state != ActionBarVisualState.UNRESOLVED && state != ActionBarVisualState.BLOCKING_PROMPT) {
                    continue;
                }
                UiRect bounds = slot.bounds();
                boolean hovered = bounds.contains(mouseX, mouseY);
                // Outline blinks every half second unless the slot is hovered
                if (hovered || minecraft.level.getGameTime() % 20L < 10L) {
                    graphics.outline(
                            bounds.left(),
                            bounds.top(),
                            bounds.width(),
                            bounds.height(),
                            0xFFFFC44D);
                }
            }
        }
        UiRect rail = screenLayout().actionRail();
        Component label = Component.translatable("gui.veiled.actions_header");
        // The header sits one line plus 4 pixels above the first slot, but never above the rail
        // top.
        int labelY = Math.max(rail.top(), actionBarSlots.getFirst().bounds().top() - font.lineHeight - 4);
        graphics.text(
                font,
                label,
                rail.left() + (rail.width() - font.width(label)) / 2,
                labelY,
                0xFFFFFFFF,
                true);
    }

    /**
     * Abilities and prompts count as active when their id matches the controller's active id, a
     * nomination entry when the snapshot is in nomination mode; early-end entries never count as
     * active.
     */
    private boolean isActiveEntry(ActionBarEntry entry) {
        return (entry instanceof AbilityActionBarEntry ability
                && ability.ability().instanceId().equals(interaction.activeAbilityId()))
                || (entry instanceof PromptActionBarEntry prompt
                        && prompt.prompt().promptId().equals(interaction.activePromptId()))
                || entry instanceof NominationActionBarEntry && interaction.snapshot().nomination();
    }

    /**
     * Draws alive or dead status 32 pixels above the bottom-left; for a dead player, the remaining
     * yes votes go on the line above it.
     */
    private void renderSummary(GuiGraphicsExtractor graphics) {
        PlayerGameView view = ClientGameState.view();
        if (view == null) {
            return;
        }
        int statusY = height - 32;
        if (!view.alive()) {
            graphics.text(
                    font,
                    ClientText.count(
                            view.deadYesVotesRemaining(),
                            "screen.veiled.ghost_votes_remaining"),
                    12,
                    statusY - font.lineHeight - 3,
                    0xFFAAAAAA,
                    false);
        }
        graphics.text(
                font,
                Component.translatable(view.alive() ? "status.veiled.alive" : "status.veiled.dead"),
                12,
                statusY,
                view.alive() ? 0xFF55FF55 : 0xFFFF5555,
                false);
    }

}
