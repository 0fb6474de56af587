/*
 * Shows the parent's action controls as full-width buttons spread over pages, with previous, next
 * and back buttons along the bottom. Controls come from a supplier queried on every init, so each
 * rebuild reflects current state. The page index survives rebuilds and is clamped to the new page
 * count. Choosing an action returns to the parent before running it. Refresh and rejection
 * callbacks go to the parent first and then rebuild this screen.
 */
package net.dornerex.veiled.client.screen;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class VeiledActionSelectorScreen extends Screen
        implements LiveVeiledScreen {
    /**
     * When enabled is false the button stays visible but inactive, and its tooltip is still
     * attached.
     */
    record Control(Component label, Component tooltip, boolean enabled, Runnable action) {}

    private final VeiledScreen parent;
    /**
     * The outer list holds groups, and pages are lists of whole groups, so a group is never split
     * across pages.
     */
    private final Supplier<List<List<Control>>> controls;
    /**
     * Zero-based page index, kept across rebuilds and re-clamped in init.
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
        List<List<Control>> groups = controls.get();
        // The height budget is the screen height less 90, never below 40, leaving room between the
        // first button at y 36 and the navigation row at height - 48. A group of three controls
        // counts as 3 × ACTION_HEIGHT.
        List<List<List<Control>>> pages = VeiledActionLayout.paginate(
                groups, Math.max(40, height - 90), group -> group.size() * VeiledActionLayout.ACTION_HEIGHT);
        // With no pages the count is still one, so the title reads 1 of 1 and the clamp below has
        // a valid range.
        pageCount = Math.max(1, pages.size());
        page = Math.clamp(page, 0, pageCount - 1);
        int buttonWidth = Math.min(300, width - 16);
        int left = (width - buttonWidth) / 2;
        int y = 36;
        // An empty page list adds no action buttons, but navigation and back are still built.
        for (List<Control> group : pages.isEmpty() ? List.<List<Control>>of() : pages.get(page)) {
            for (Control control : group) {
                // The parent is made current first, so any screen the action opens replaces it
                // instead of being replaced by it.
                Button button = addRenderableWidget(Button.builder(control.label(), ignored -> {
                    minecraft.gui.setScreen(parent);
                    control.action().run();
                }).bounds(left, y, buttonWidth, VeiledActionLayout.ACTION_HEIGHT).build());
                button.active = control.enabled();
                button.setTooltip(Tooltip.create(control.tooltip()));
                y += VeiledActionLayout.ACTION_HEIGHT;
            }
            y += VeiledActionLayout.ACTION_GAP;
        }
        if (page > 0) {
            addRenderableWidget(Button.builder(Component.translatable("gui.veiled.previous"), ignored -> {
                // rebuildWidgets re-runs init, which queries the supplier again and lays out the
                // new page.
                page--;
                rebuildWidgets();
            }).bounds(left, height - 48, 70, 20).build());
        }
        if (page + 1 < pageCount) {
            addRenderableWidget(Button.builder(Component.translatable("gui.veiled.next"), ignored -> {
                page++;
                rebuildWidgets();
            }).bounds(left + buttonWidth - 70, height - 48, 70, 20).build());
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.back"),
                        ignored -> onClose())
                .bounds(left, height - 24, buttonWidth, 20).build());
    }

    @Override
    public void refreshFromView() {
        // The parent refreshes before this screen rebuilds, so both update from the same view
        // change.
        parent.refreshFromView();
        rebuildWidgets();
    }

    @Override
    public void actionRejected(String reason) {
        parent.actionRejected(reason);
        rebuildWidgets();
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                   float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        VeiledScreenText.title(graphics, font,
                Component.translatable("gui.veiled.action_page", page + 1, pageCount), width);
    }
}
