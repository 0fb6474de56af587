/*
 * Builds and draws the action bar, with one button group for each manual ability, answerable
 * prompt, available nomination and callable early-end vote in the current PlayerGameView. build
 * turns the view into sorted entries and lays them out in a paged grid through VeiledActionLayout.
 * When the rail is compact or has no room for the grid, it collapses everything into one button
 * that opens VeiledActionSelectorScreen with controls computed on demand. Button presses go
 * through operate or activate into DiagramInteractionController and then ask the screen to rebuild
 * the rail widgets. clear resets the per-build output between rebuilds while the page index
 * survives, and render draws from the slots and tooltips that the last build recorded.
 */
package net.dornerex.veiled.client.screen.inventory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.dornerex.veiled.client.onboarding.OnboardingActionConcepts;
import net.dornerex.veiled.client.onboarding.OnboardingExposure;
import net.dornerex.veiled.client.presentation.ClientText;
import net.dornerex.veiled.client.screen.diagram.DiagramInteractionController;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.game.mechanics.ability.policy.ChoiceRequirement;
import net.dornerex.veiled.game.mechanics.action.night.NightDecisionState;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.participant.AbilityView;
import net.dornerex.veiled.network.view.gameplay.participant.PendingPromptView;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

final class VeiledActionRail {
    private final VeiledScreen screen;
    private final DiagramInteractionController interaction;
    private final Runnable resetRolePickerState;
    /**
     * One slot for each group on the current page, spanning the whole group height from its first
     * button; render uses them for blinking outlines and for placing the header.
     */
    private final List<ActionBarSlot> actionBarSlots = new ArrayList<>();
    /**
     * Pairs a USE button of an ability that has a non-negative uses count with that ability's
     * instance id, so render can report when the button's tooltip is showing.
     */
    private record LimitedTooltip(ActionButton button, UUID action) {
    }
    private final List<LimitedTooltip> limitedTooltips = new ArrayList<>();
    /**
     * Filled with the onboarding topics of every enabled button placed on the current page; the
     * LinkedHashSet drops duplicates across buttons.
     */
    private final Set<String> guidanceTopics = new LinkedHashSet<>();
    /**
     * Set when an interactive ability entry is reachable, either on the current page or, in
     * selector mode, anywhere in the entries.
     */
    private boolean visibleAbility;
    private boolean visiblePrompt;
    private Button selectorButton;
    /**
     * Current page index; clear leaves it untouched so the page survives rebuilds, and build
     * clamps it to the page count.
     */
    private int actionPage;
    /**
     * One-shot request for the next build that paginates to jump to the page holding the active
     * entry; that build then resets it.
     */
    private boolean followActiveAction;
    VeiledActionRail(VeiledScreen screen, DiagramInteractionController interaction,
                     Runnable resetRolePickerState) {
        this.screen = screen;
        this.interaction = interaction;
        this.resetRolePickerState = resetRolePickerState;
    }
    /**
     * Resets only the output of the last build; actionPage and followActiveAction are kept on
     * purpose so a rebuild stays on the same page.
     */
    void clear() {
        actionBarSlots.clear();
        limitedTooltips.clear();
        guidanceTopics.clear();
        visibleAbility = false;
        visiblePrompt = false;
        selectorButton = null;
    }
    /**
     * Returns an unmodifiable copy, so callers cannot change the rail's own set.
     */
    Set<String> guidanceTopics() {
        return Set.copyOf(guidanceTopics);
    }
    boolean visibleAbility() {
        return visibleAbility;
    }
    boolean visiblePrompt() {
        return visiblePrompt;
    }
    Button selectorButton() {
        return selectorButton;
    }
    /**
     * Distinct instance ids of the limited abilities whose USE buttons are on the current page.
     */
    Set<UUID> limitedHandles() {
        return limitedTooltips.stream().map(LimitedTooltip::action).collect(Collectors.toUnmodifiableSet());
    }
    void followActiveAction() {
        followActiveAction = true;
    }
    void build(UiRect rail, PlayerGameView view) {
        List<ActionBarEntry> entries = actionBarEntries(view);
        // In compact layout there is no grid; the selector button takes the whole rail, and it is
        // added only when there is an entry to pick or an active interaction to cancel.
        if (screen.railLayout().compact()) {
            exposeSelectorEntries(entries);
            if (!entries.isEmpty() || interaction.active()) {
                addSelectorButton(rail, true);
            }
            return;
        }
        // Context controls are the observed decisions plus a cancel control. They collapse into a
        // single slot when they don't fit, or when their top would sit under 26 px below the rail
        // top (for example 20 px, which leaves too little room for a grid row above).
        List<VeiledActionSelectorScreen.Control> context = contextControls();
        boolean compactContext = !VeiledActionLayout.contextFits(rail, context.size())
                || VeiledActionLayout.contextTop(rail, context.size()) - rail.top() < 26;
        // In the collapsed case one slot is reserved, because that slot will hold the selector
        // button.
        int count = compactContext && !context.isEmpty() ? 1 : context.size();
        var grid = VeiledActionLayout.calculateGrid(rail, count);
        // No grid page fits and even the context slots would start within 26 px of the top, so the
        // rail falls back to a 20 px selector button at the top, with y clamped to 0 or more.
        if (grid.pageSize() == 0 && count > 0 && VeiledActionLayout.contextTop(rail, count) < rail.top() + 26) {
            exposeSelectorEntries(entries);
            addSelectorButton(new UiRect(rail.left(), Math.max(0, rail.top()),
                    rail.right(), Math.max(0, rail.top()) + 20), true);
            return;
        }
        // includeContext is true here, so the selector screen lists the context controls that were
        // not placed on the rail.
        if (compactContext && !context.isEmpty()) {
            addSelectorButton(VeiledActionLayout.contextSlot(rail, 1, 0), true);
        } else for (int i = 0; i < context.size(); i++) {
            var control = context.get(i);
            var bounds = VeiledActionLayout.contextSlot(rail, count, i);
            Button button = screen.addRailWidget(Button.builder(control.label(),
                            ignored -> control.action().run())
                    .bounds(bounds.left(), bounds.top(), bounds.width(), bounds.height())
                    .build());
            // A context button is disabled when its control is, for example the cancel button
            // while a submission is pending.
            button.active = control.enabled();
            button.setTooltip(Tooltip.create(control.tooltip()));
        }
        if (entries.isEmpty()) return;
        // Each entry becomes an ActionButtonGroup and is told whether it is the interaction's
        // active entry, which can change the buttons it offers.
        List<ActionButtonGroup> groups = entries.stream()
                .map(entry -> ActionButtonGroup.from(entry, interaction, isActiveEntry(entry)))
                .toList();
        // Groups are split into pages whose summed group heights fit the grid height; a pageSize
        // of 0 means not even one group fits.
        List<List<ActionButtonGroup>> paginated = grid.pageSize() == 0 ? List.of()
                : VeiledActionLayout.paginate(groups, grid.bounds().height(),
                ActionButtonGroup::height);
        // The grid exists but holds no page, so one selector button covers the rail top; it passes
        // false because the context buttons may already be on the rail, and the selector then
        // shows only the observed decisions.
        if (paginated.isEmpty()) {
            exposeSelectorEntries(entries);
            addSelectorButton(new UiRect(rail.left(), rail.top(), rail.right(),
                    rail.top() + 20), false);
            return;
        }
        int pages = paginated.size();
        // The loop does not break, so if the active entry somehow appeared on several pages the
        // last one would win.
        if (followActiveAction) {
            for (int i = 0; i < pages; i++) {
                if (paginated.get(i).stream().anyMatch(group -> isActiveEntry(group.entry()))) actionPage = i;
            }
            followActiveAction = false;
        }
        // The clamp handles a page count that shrank since the last build: with actionPage 3 and
        // now 2 pages, the page becomes 1.
        actionPage = Math.clamp(actionPage, 0, pages - 1);
        List<ActionButtonGroup> visible = paginated.get(actionPage);
        for (int i = 0; i < visible.size(); i++) {
            var group = visible.get(i);
            // Only interactive entries count, and |= accumulates over every group on the page.
            if (group.entry().interactive()) {
                visibleAbility |= group.entry() instanceof AbilityActionBarEntry;
                visiblePrompt |= group.entry() instanceof PromptActionBarEntry;
            }
            for (int j = 0; j < group.buttons().size(); j++) {
                var spec = group.buttons().get(j);
                guidanceTopics.addAll(controlTopics(group.entry(), spec));
                // Button j of group i gets its slot from the grid bounds and the heights of the
                // groups above it on this page.
                var bounds = VeiledActionLayout.groupButtonSlot(grid.bounds(), visible, i, j);
                var button = screen.addRailWidget(new ActionButton(bounds, spec,
                        ignored -> operate(group.entry(), spec.operation())));
                button.setTooltip(Tooltip.create(buttonTooltip(group.entry(), spec)));
                // Only an enabled USE button of an ability with usesRemaining of 0 or more yields
                // a handle to track.
                UUID limited = limitedHandle(group.entry(), spec);
                if (limited != null) limitedTooltips.add(new LimitedTooltip(button, limited));
            }
            // The group's slot starts at its first button and extends by the group's full height,
            // so the outline covers all of its buttons.
            var first = VeiledActionLayout.groupButtonSlot(grid.bounds(), visible, i, 0);
            actionBarSlots.add(new ActionBarSlot(group.entry(),
                    new UiRect(first.left(), first.top(), first.right(),
                            first.top() + group.height())));
        }
        // Two half-width arrows sit just below the grid with a 2 px gap between them. Each press
        // shifts actionPage and rebuilds, and the arrows are disabled at either end. The shared
        // tooltip shows the page 1-based, for example 2 of 3.
        if (pages > 1) {
            int y = grid.bounds().bottom();
            Button previous = screen.addRailWidget(Button.builder(
                    Component.literal("‹"), ignored -> { actionPage--; screen.rebuildRailWidgets(); }
            ).bounds(rail.left(), y, rail.width() / 2 - 1, 20).build());
            previous.active = actionPage > 0;
            Button next = screen.addRailWidget(Button.builder(
                    Component.literal("›"), ignored -> { actionPage++; screen.rebuildRailWidgets(); }
            ).bounds(rail.left() + rail.width() / 2 + 1, y, rail.width() / 2 - 1, 20).build());
            next.active = actionPage + 1 < pages;
            Tooltip tooltip = Tooltip.create(Component.translatable(
                    "gui.veiled.action_page", actionPage + 1, pages));
            previous.setTooltip(tooltip);
            next.setTooltip(tooltip);
        }
    }

    /**
     * In selector mode nothing is paged, so the flags consider every interactive entry and not
     * just one page.
     */
    private void exposeSelectorEntries(List<ActionBarEntry> entries) {
        visibleAbility = entries.stream().anyMatch(entry ->
                entry instanceof AbilityActionBarEntry && entry.interactive());
        visiblePrompt = entries.stream().anyMatch(entry ->
                entry instanceof PromptActionBarEntry && entry.interactive());
    }

    /**
     * The selector receives a supplier, so its controls are computed whenever it asks, from the
     * current ClientGameState view rather than the view passed to build.
     */
    private void addSelectorButton(UiRect bounds, boolean includeContext) {
        selectorButton = screen.addRailWidget(Button.builder(
                Component.translatable("gui.veiled.actions"),
                ignored -> screen.railMinecraft().gui.setScreen(
                        new VeiledActionSelectorScreen(screen,
                                () -> selectorControls(includeContext)))
        ).bounds(bounds.left(), bounds.top(), bounds.width(), bounds.height()).build());
    }

    /**
     * Each inner list is one group: first the buttons of each entry, then each context or observed
     * control as a one-item list. It returns only the extra controls when there is no current
     * view.
     */
    private List<List<VeiledActionSelectorScreen.Control>> selectorControls(
            boolean includeContext) {
        var controls = new ArrayList<List<VeiledActionSelectorScreen.Control>>();
        var view = ClientGameState.view();
        if (view != null) for (var entry : actionBarEntries(view)) {
            controls.add(ActionButtonGroup.from(entry, interaction, isActiveEntry(entry))
                    .buttons().stream().map(spec -> new VeiledActionSelectorScreen.Control(
                    spec.narration(), buttonTooltip(entry, spec), spec.enabled(),
                    () -> operate(entry, spec.operation()),
                    controlTopics(entry, spec), subjectHandle(entry), spec.operation(),
                    limitedHandle(entry, spec) != null,
                    entry instanceof AbilityActionBarEntry,
                    entry instanceof PromptActionBarEntry)).toList());
        }
        // With includeContext true, contextControls already includes the observed decisions, so
        // observedControls is used only in the other case.
        if (includeContext) for (var control : contextControls()) controls.add(List.of(control));
        else if (view != null) for (var control : observedControls(view)) controls.add(List.of(control));
        return controls;
    }

    /**
     * Disabled buttons give no topics. An ability USE with target kind NONE adds the immediate
     * topic, since using it needs no target.
     */
    private Set<String> controlTopics(ActionBarEntry entry, ActionButtonSpec spec) {
        if (!spec.enabled()) return Set.of();
        var topics = new LinkedHashSet<String>();
        if (entry instanceof AbilityActionBarEntry ability) {
            topics.addAll(OnboardingActionConcepts.visible(
                    ability.ability(), isActiveEntry(entry)));
            if (spec.operation() == ActionButtonOperation.USE
                    && entry.targetSpec().kind() == net.dornerex.veiled.game.mechanics.ability.target.TargetInputKind.NONE) {
                topics.add("ability.immediate");
            }
            if (spec.operation() == ActionButtonOperation.PASS) topics.add("ability.skip");
            if (spec.operation() == ActionButtonOperation.CHARGE) topics.add("ability.charge");
            if (entry.visualState() == ActionBarVisualState.SELECTED) topics.add("ability.selected");
        } else if (entry instanceof PromptActionBarEntry prompt) {
            topics.addAll(OnboardingActionConcepts.visiblePrompt(prompt.prompt()));
        }
        return Set.copyOf(topics);
    }

    /**
     * Returns the instance id for an enabled USE of an ability with usesRemaining of 0 or more,
     * and null otherwise, including for prompts and any negative count.
     */
    private UUID limitedHandle(ActionBarEntry entry, ActionButtonSpec spec) {
        return spec.enabled() && spec.operation() == ActionButtonOperation.USE
                && entry instanceof AbilityActionBarEntry ability
                && ability.ability().usesRemaining() >= 0
                ? ability.ability().instanceId() : null;
    }

    /**
     * Gives the id the selector uses to tie a control to its ability or prompt; nomination and
     * early-end entries have none.
     */
    private UUID subjectHandle(ActionBarEntry entry) {
        return switch (entry) {
            case AbilityActionBarEntry ability -> ability.ability().instanceId();
            case PromptActionBarEntry prompt -> prompt.prompt().promptId();
            default -> null;
        };
    }

    /**
     * Each observed choice becomes a disabled, no-op control whose label and tooltip are both its
     * summary.
     */
    private List<VeiledActionSelectorScreen.Control> observedControls(PlayerGameView view) {
        var controls = new ArrayList<VeiledActionSelectorScreen.Control>();
        for (var choice : view.roleState().observedLunaticDecisions()) {
            Component summary = LunaticDecisionText.summary(view, choice);
            controls.add(new VeiledActionSelectorScreen.Control(summary, summary, false, () -> {}));
        }
        return controls;
    }

    /**
     * CLEAR gets a fixed tooltip; every other button shows its narration followed by the entry's
     * full tooltip.
     */
    private Component buttonTooltip(ActionBarEntry entry, ActionButtonSpec spec) {
        if (spec.operation() == ActionButtonOperation.CLEAR) {
            return Component.translatable("tooltip.veiled.action.clear");
        }
        return spec.narration().copy().append("\n").append(actionTooltip(entry));
    }

    /**
     * Ignored for non-interactive entries or while a submission is pending. USE is handed to
     * activate. Other operations first make the entry active without using it, resetting the role
     * picker, and entries that are neither abilities nor prompts stop there. Afterwards
     * followActiveAction makes the rebuild show the active page.
     */
    private void operate(ActionBarEntry entry, ActionButtonOperation operation) {
        if (!entry.interactive() || interaction.pendingSubmission()) return;
        if (operation == ActionButtonOperation.USE) {
            activate(entry);
            return;
        }
        if (!isActiveEntry(entry)) {
            resetRolePickerState.run();
            switch (entry) {
                case AbilityActionBarEntry ability -> interaction.activate(ability.ability(), false);
                case PromptActionBarEntry prompt -> interaction.activate(prompt.prompt(), false);
                default -> { return; }
            }
        }
        switch (operation) {
            case CONFIRM -> interaction.submitDraft();
            case PASS -> interaction.pass();
            case CHARGE -> interaction.charge();
            case CLEAR -> interaction.clear();
            default -> {}
        }
        followActiveAction = true;
        screen.rebuildRailWidgets();
    }

    /**
     * Returns an empty list when there is no view. The cancel control is added only while an
     * interaction is active, and it is disabled during a pending submission.
     */
    private List<VeiledActionSelectorScreen.Control> contextControls() {
        var controls = new ArrayList<VeiledActionSelectorScreen.Control>();
        var view = ClientGameState.view();
        if (view == null) return controls;
        controls.addAll(observedControls(view));
        if (!interaction.active()) return controls;
        controls.add(new VeiledActionSelectorScreen.Control(
                Component.translatable("gui.veiled.cancel"),
                Component.translatable("tooltip.veiled.action.cancel"),
                !interaction.pendingSubmission(), () -> {
            interaction.cancel(); screen.rebuildRailWidgets();
        }));
        return controls;
    }

    /**
     * Keeps manual abilities that are usable now, have a selected target, or have a passed or
     * unresolved night decision. It then adds answerable prompts, the nomination and the early-end
     * call.
     */
    private List<ActionBarEntry> actionBarEntries(PlayerGameView view) {
        List<ActionBarEntry> result = new ArrayList<>();
        view.abilities().stream().filter(AbilityView::manual)
                .filter(ability -> ability.availableNow()
                        || ability.selectedTarget() != null
                        || ability.nightDecisionState() == NightDecisionState.PASSED
                        || ability.nightDecisionState() == NightDecisionState.UNRESOLVED)
                .map(AbilityActionBarEntry::new).forEach(result::add);
        view.prompts().stream().filter(PendingPromptView::canAnswer)
                .map(PromptActionBarEntry::new).forEach(result::add);
        if (view.nomination().available()) result.add(new NominationActionBarEntry(view.nomination()));
        if (view.earlyEndVote().canCall()) result.add(new EarlyEndActionBarEntry());
        // List.sort is stable, so entries keep their source order within each state. Blocking
        // prompts come first and passed decisions come last.
        result.sort(java.util.Comparator.comparingInt(entry -> switch (entry.visualState()) {
            case BLOCKING_PROMPT -> 0; case UNRESOLVED -> 1; case AVAILABLE -> 2;
            case SELECTED -> 3; case PASSED -> 4;
        }));
        return List.copyOf(result);
    }

    /**
     * Entries whose USE leads to a target choice reset the role picker before starting it.
     * followActiveAction is set before the switch so the rebuild pages to the newly active entry.
     */
    private void activate(ActionBarEntry entry) {
        if (!entry.interactive() || interaction.pendingSubmission()) return;
        followActiveAction = true;
        switch (entry) {
            case AbilityActionBarEntry ability -> {
                resetRolePickerState.run(); interaction.useAbility(ability.ability());
            }
            case PromptActionBarEntry prompt -> {
                // A second USE on the prompt that is already active, when it has player-list or
                // guess-list targets, submits the current draft instead of restarting the prompt.
                if (isActiveEntry(entry) && (entry.targetSpec().kind()
                        == net.dornerex.veiled.game.mechanics.ability.target.TargetInputKind.PLAYER_LIST
                        || entry.targetSpec().kind()
                        == net.dornerex.veiled.game.mechanics.ability.target.TargetInputKind.GUESS_LIST)) {
                    interaction.submitDraft(); break;
                }
                resetRolePickerState.run();
                interaction.activate(prompt.prompt());
            }
            case NominationActionBarEntry nomination -> {
                resetRolePickerState.run();
                interaction.activateNomination(nomination.targetSpec());
            }
            case EarlyEndActionBarEntry ignored -> interaction.callEarlyEnd();
        }
        screen.rebuildRailWidgets();
    }

    private Component actionTooltip(ActionBarEntry entry) {
        // Lines are built in order: gold bold name, white description, grey state label, then
        // details for each entry type after a blank line.
        MutableComponent text = entry.name().copy().withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
        text.append(Component.literal("\n"));
        text.append(entry.description().copy().withStyle(ChatFormatting.WHITE));
        text.append("\n")
                .append(ActionStateText.label(entry.visualState()).copy().withStyle(ChatFormatting.GRAY));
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
                    text.append(Component.translatable(decisionTranslationKey(ability.nightDecisionState()))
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
                text.append(ClientText.count(nomination.nomination().remainingNominations(), "gui.veiled.nominations_remaining")
                        .withStyle(ChatFormatting.GRAY));
            }
            case EarlyEndActionBarEntry ignored -> {
            }
        }
        return text;
    }

    private static ChatFormatting decisionColor(NightDecisionState state) {
        return switch (state) {
            case UNRESOLVED -> ChatFormatting.YELLOW;
            case SELECTED -> ChatFormatting.GREEN;
            case PASSED, NOT_APPLICABLE -> ChatFormatting.GRAY;
        };
    }

    /**
     * Only called with visible states; NOT_APPLICABLE throws IllegalArgumentException.
     */
    private static String decisionTranslationKey(NightDecisionState state) {
        return switch (state) {
            case UNRESOLVED -> "gui.veiled.decision.unresolved";
            case SELECTED -> "gui.veiled.decision.selected";
            case PASSED -> "gui.veiled.decision.passed";
            case NOT_APPLICABLE -> throw new IllegalArgumentException("No visible decision state");
        };
    }

    /**
     * Draws nothing, not even the header, when the last build placed no slots, for example in
     * selector mode.
     */
    void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (actionBarSlots.isEmpty()) return;
        // Only the first locked ability among the shown slots reports the locked topic on each
        // frame.
        actionBarSlots.stream().map(ActionBarSlot::entry)
                .filter(AbilityActionBarEntry.class::isInstance)
                .map(AbilityActionBarEntry.class::cast)
                .map(AbilityActionBarEntry::ability)
                .filter(AbilityView::selectionLocked).findFirst()
                .ifPresent(ability -> OnboardingExposure.participantTopic(
                        screen, "ability.locked", ability.instanceId()));
        // Reports each limited ability whose button tooltip is showing this frame.
        for (LimitedTooltip limited : limitedTooltips) {
            if (OnboardingActionConcepts.tooltipVisible(limited.button())) {
                OnboardingExposure.limitedAbilityVisible(limited.action());
            }
        }
        // Blink an outline around pending decisions that are neither hovered nor active.
        if (screen.railMinecraft().level != null) for (ActionBarSlot slot : actionBarSlots) {
            ActionBarVisualState state = slot.entry().visualState();
            if (state != ActionBarVisualState.UNRESOLVED
                    && state != ActionBarVisualState.BLOCKING_PROMPT) continue;
            var bounds = slot.bounds();
            if (!bounds.contains(mouseX, mouseY) && !isActiveEntry(slot.entry())
                    && (screen.railMinecraft().level.getGameTime() % 20L) < 10L) {
                graphics.outline(bounds.left(), bounds.top(), bounds.width(), bounds.height(), 0xFFFFC44D);
            }
        }
        UiRect rail = screen.railLayout().actionRail();
        Component label = Component.translatable("gui.veiled.actions_header");
        // The header sits 13 px (9 + 4) above the first slot, but never above the rail top;
        // getFirst is reached only after the empty check above.
        int y = Math.max(rail.top(),
                actionBarSlots.getFirst().bounds().top() - 9 - 4);
        graphics.text(screen.railFont(), label,
                rail.left() + (rail.width() - screen.railFont().width(label)) / 2,
                y, 0xFFFFFFFF, true);
    }
    /**
     * A nomination entry counts as active whenever the interaction snapshot reports a nomination
     * in progress; an early-end entry is never active.
     */
    private boolean isActiveEntry(ActionBarEntry entry) {
        return entry instanceof AbilityActionBarEntry ability
                && ability.ability().instanceId().equals(interaction.activeAbilityId())
                || entry instanceof PromptActionBarEntry prompt
                && prompt.prompt().promptId().equals(interaction.activePromptId())
                || entry instanceof NominationActionBarEntry
                && interaction.snapshot().nomination();
    }
}
