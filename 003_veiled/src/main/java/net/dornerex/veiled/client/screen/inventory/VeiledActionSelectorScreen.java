/*
 * A paged menu of action buttons shown over the parent inventory screen. Each layout pass pulls
 * groups of controls from a supplier, splits them into pages that fit the screen height, and shows
 * one page of buttons plus previous, next and back buttons. Choosing an action returns to the
 * parent screen before the action runs. On every render frame it also reports the topics, flags
 * and bounding box of the visible, enabled buttons to the onboarding hooks.
 */
package net.dornerex.veiled.client.screen.inventory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.dornerex.veiled.client.onboarding.OnboardingActionConcepts;
import net.dornerex.veiled.client.onboarding.OnboardingExposure;
import net.dornerex.veiled.client.screen.LiveVeiledScreen;
import net.dornerex.veiled.client.screen.VeiledScreenText;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class VeiledActionSelectorScreen extends Screen implements LiveVeiledScreen {
    /**
     * One button. The topics, subject handle and the limited, ability and prompt flags are read
     * while rendering, to drive the onboarding reports.
     */
    record Control(
            Component label,
            Component tooltip,
            boolean enabled,
            Runnable action,
            Set<String> topics,
            UUID subjectHandle,
            ActionButtonOperation operation,
            boolean limited,
            boolean ability,
            boolean prompt) {
        /**
         * Builds a plain button with no onboarding data: no topics, a null handle and operation,
         * and all three flags false.
         */
        Control(Component label, Component tooltip, boolean enabled, Runnable action) {
            this(label, tooltip, enabled, action, Set.of(), null, null, false, false, false);
        }

        Control {
            // Set.copyOf makes the topics immutable and throws on a null set or a null element, so
            // the render loop can merge them without checks.
            topics = Set.copyOf(topics);
        }
    }

    private record Displayed(Button button, Control control) {}

    private final VeiledScreen parent;
    /**
     * Read again on every init, so a rebuild after a view refresh picks up actions that have
     * appeared or become disabled.
     */
    private final Supplier<List<List<Control>>> controls;
    private final List<Displayed> displayed = new ArrayList<>();
    /**
     * Kept across rebuilds, and init clamps it when the number of pages shrinks.
     */
    private int page;
    private int pageCount;

    VeiledActionSelectorScreen(VeiledScreen parent, Supplier<List<List<Control>>> controls) {
        super(Component.translatable("gui.veiled.actions"));
        this.parent = parent;
        this.controls = controls;
    }

    @Override
    protected void init() {
        displayed.clear();
        List<List<Control>> entries = controls.get();
        // The page budget is the screen height minus header and footer room, never below 40, and
        // each group costs 20 per button. At height 250 the budget is 160, which fits eight
        // buttons.
        List<List<List<Control>>> paginated = VeiledActionLayout.paginate(
                entries,
                Math.max(40, height - 90),
                group -> group.size() * 20);
        // Even with no controls there is one page, so the title reads 1 of 1 and the clamp has a
        // valid range.
        int pages = Math.max(1, paginated.size());
        pageCount = pages;
        page = Math.clamp(page, 0, pages - 1);
        int buttonWidth = Math.min(300, width - 16);
        int x = (width - buttonWidth) / 2;
        int y = 36;
        if (!paginated.isEmpty()) {
            for (List<Control> group : paginated.get(page)) {
                for (Control entry : group) {
                    // The parent screen is set before the action runs, so the action runs with the
                    // parent as the current screen.
                    Button button = addRenderableWidget(Button.builder(entry.label(), ignored -> {
                        minecraft.gui.setScreen(parent);
                        entry.action().run();
                    }).bounds(x, y, buttonWidth, 20).build());
                    // Disabled controls are still shown, greyed out, and they keep their tooltip.
                    button.active = entry.enabled();
                    button.setTooltip(Tooltip.create(entry.tooltip()));
                    displayed.add(new Displayed(button, entry));
                    y += 20;
                }
                // Adds an extra 4-pixel gap between groups.
                y += 4;
            }
        }
        // Changing the page calls rebuildWidgets, which clears the widgets and runs init again
        // with the new page index.
        if (page > 0) {
            addRenderableWidget(Button.builder(Component.translatable("gui.veiled.previous"), ignored -> {
                page--;
                rebuildWidgets();
            }).bounds(x, height - 48, 70, 20).build());
        }
        if (page + 1 < pages) {
            addRenderableWidget(Button.builder(Component.translatable("gui.veiled.next"), ignored -> {
                page++;
                rebuildWidgets();
            }).bounds(x + buttonWidth - 70, height - 48, 70, 20).build());
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), ignored -> onClose())
                .bounds(x, height - 24, buttonWidth, 20).build());
    }

    @Override
    public void refreshFromView() {
        // The parent refreshes first. This screen then rebuilds, so its buttons match the new
        // view.
        parent.refreshFromView();
        rebuildWidgets();
    }

    @Override
    public void actionRejected(String action) {
        parent.actionRejected(action);
        rebuildWidgets();
    }

    @Override
    public void onClose() {
        // Closing goes back to the parent screen instead of leaving the GUI.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        VeiledScreenText.title(graphics, font, Component.translatable(
                "gui.veiled.action_page", page + 1, pageCount), width);
        // These are gathered only from visible, active buttons. Insertion order keeps the topics
        // in button order.
        LinkedHashSet<String> topics = new LinkedHashSet<>();
        HashSet<UUID> limitedHandles = new HashSet<>();
        boolean ability = false;
        boolean prompt = false;
        PlayerGameView view = ClientGameState.view();
        for (Displayed item : displayed) {
            if (!item.button().visible) continue;
            // The locked-ability check runs before the active filter. A disabled ability button
            // whose ability is selection-locked therefore still reports the locked topic.
            if (view != null && item.control().ability()) {
                UUID handle = item.control().subjectHandle();
                if (view.abilities().stream().anyMatch(choice ->
                        choice.instanceId().equals(handle) && choice.selectionLocked())) {
                    OnboardingExposure.participantTopic(this, "ability.locked", handle);
                }
            }
            if (!item.button().active) continue;
            topics.addAll(item.control().topics());
            ability |= item.control().ability();
            prompt |= item.control().prompt();
            if (item.control().limited() && item.control().subjectHandle() != null) {
                limitedHandles.add(item.control().subjectHandle());
            }
            // A limited ability counts as seen only while this button's tooltip is showing.
            if (item.control().limited() && item.control().subjectHandle() != null
                    && OnboardingActionConcepts.tooltipVisible(item.button())) {
                OnboardingExposure.limitedAbilityVisible(item.control().subjectHandle());
            }
        }
        if (!displayed.isEmpty()) {
            // The bounding box covers every displayed button, including disabled ones. The orElse
            // fallbacks are never used because the list is not empty here.
            int left = displayed.stream().mapToInt(item -> item.button().getX()).min().orElse(0);
            int top = displayed.stream().mapToInt(item -> item.button().getY()).min().orElse(0);
            int right = displayed.stream().mapToInt(item -> item.button().getRight()).max().orElse(left);
            int bottom = displayed.stream().mapToInt(item -> item.button().getBottom()).max().orElse(top);
            OnboardingActionConcepts.selectorVisible(
                    this, topics, ability, prompt, limitedHandles, new UiRect(left, top, right, bottom));
        }
    }
}
