/*
 * Shows one stored error notice at a time as wrapped, scrollable text, with next and previous
 * buttons that cycle through the notice list, plus dismiss and back buttons. The selection is held
 * as a notice id rather than an index, so it survives changes to the list. rebuild resolves that
 * id against the current list and falls back to the first notice. Each tick compares the list size
 * and the selected id with the shared client state and rebuilds when either is stale. Dismissing
 * the last notice returns to the parent screen.
 */
package net.dornerex.veiled.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import net.dornerex.veiled.client.hud.ClientUiState;
import net.dornerex.veiled.client.hud.VeiledErrorRenderer;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Paged error inspector. */
public final class VeiledErrorScreen extends Screen {
    private final Screen parent;
    /**
     * Zero when there is no notice at construction, and replaced in rebuild by whatever notice is
     * actually shown.
     */
    private long selectedId;
    /**
     * Pixel scroll offset of the text, reset to zero whenever another notice is selected or one is
     * dismissed.
     */
    private int offset;
    /**
     * List size at the last rebuild, compared in tick to detect added or removed notices.
     */
    private int knownCount;
    private final List<FormattedCharSequence> lines = new ArrayList<>();

    public VeiledErrorScreen(Screen parent) {
        super(Component.translatable("hud.veiled.notification.open"));
        this.parent = parent;
        ClientUiState.ErrorNotice latest = ClientUiState.lastError();
        this.selectedId = latest == null ? 0L : latest.id();
    }

    public long selectedNoticeId() {
        return selectedId;
    }

    @Override
    protected void init() {
        rebuild();
    }

    /**
     * Clears widgets and wrapped lines first because it is called repeatedly, not just from init.
     */
    private void rebuild() {
        clearWidgets();
        lines.clear();
        List<ClientUiState.ErrorNotice> errors = ClientUiState.errors();
        knownCount = errors.size();
        // If the selected id is gone, for example after a dismissal, the first notice is shown
        // instead; an empty list leaves only the back button.
        ClientUiState.ErrorNotice selected = errors.stream()
                .filter(error -> error.id() == selectedId).findFirst()
                .orElse(errors.isEmpty() ? null : errors.getFirst());
        // Wrap width leaves 16 pixels on each side and is kept at least 1 for very narrow windows.
        int width = Math.max(1, this.width - 32);
        if (selected != null) {
            selectedId = selected.id();
            lines.addAll(VeiledErrorRenderer.lines(font, selected, width));
            long dismissedId = selected.id();
            // After a dismissal, the screen closes when no notices remain and otherwise rebuilds,
            // which picks the first notice if this one was removed.
            addRenderableWidget(VeiledErrorRenderer.dismissButton(dismissedId,
                    this.width / 2 + 2, this.height - 28, Math.max(1, Math.min(140, this.width / 2 - 10)), () -> {
                        offset = 0;
                        if (ClientUiState.errorCount() == 0) onClose();
                        else rebuild();
                    }));
            // The index and the errors list are captured at rebuild time, and the navigation
            // lambdas use that snapshot.
            int index = errors.indexOf(selected);
            addRenderableWidget(Button.builder(
                            Component.translatable("hud.veiled.notification.next"), ignored -> {
                                // Wraps forward: with 3 notices, index 2 gives (2 + 1) % 3 = 0,
                                // the first notice.
                                selectedId = errors.get((index + 1) % errors.size()).id();
                                offset = 0; rebuild();
                            })
                    .bounds(8, this.height - 52, Math.min(140, this.width / 2 - 10), 20).build());
            addRenderableWidget(Button.builder(
                            Component.translatable("hud.veiled.notification.previous"), ignored -> {
                                // floorMod wraps backward without a negative index: with 3
                                // notices, index 0 gives floorMod(-1, 3) = 2.
                                selectedId = errors.get(Math.floorMod(index - 1, errors.size())).id();
                                offset = 0; rebuild();
                            })
                    .bounds(this.width / 2 + 2, this.height - 52, Math.min(140, this.width / 2 - 10), 20).build());
        }
        addRenderableWidget(Button.builder(
                        Component.translatable("gui.veiled.back"), ignored -> onClose())
                .bounds(8, this.height - 28, Math.min(140, this.width / 2 - 10), 20).build());
    }

    @Override
    public void tick() {
        // Rebuilds when notices were added or removed elsewhere, or when the selected one
        // disappeared while the count stayed the same.
        if (knownCount != ClientUiState.errorCount() || ClientUiState.errors().stream()
                .noneMatch(error -> error.id() == selectedId)) rebuild();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float deltaTracker) {
        super.extractRenderState(graphics, mouseX, mouseY, deltaTracker);
        graphics.fill(8, 8, width - 8, height - 60, 0xF0501616);
        // The clip band runs from y 16 to height - 88, which is the height - 104 viewport used by
        // mouseScrolled.
        graphics.enableScissor(16, 16, width - 16, height - 88);
        int y = 16 - offset;
        for (FormattedCharSequence line : lines) {
            graphics.text(font, line, 16, y, 0xFFFFFFFF, false);
            y += font.lineHeight + 2;
        }
        graphics.disableScissor();
        List<ClientUiState.ErrorNotice> errors = ClientUiState.errors();
        // Falls back to index 0 when the selected id is missing, so the label shows 1 of n until
        // the next tick rebuilds.
        int index = IntStream.range(0, errors.size())
                .filter(i -> errors.get(i).id() == selectedId).findFirst().orElse(0);
        graphics.text(font, Component.translatable("hud.veiled.notification.position",
                index + 1, errors.size()), 16, height - 76, 0xFFFFFFFF, false);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        int lineHeight = font.lineHeight + 2;
        // The maximum offset is the text height minus the clipped viewport. For example, 20 lines
        // at a line height of 11 in a 150-pixel viewport gives 220 - 150 = 70.
        int maximum = Math.max(0, lines.size() * lineHeight - (height - 104));
        // One wheel unit moves 20 pixels, and fractional amounts are truncated, so 0.5 moves 10.
        // The event is always reported as handled.
        offset = Math.max(0, Math.min(maximum, offset - (int) (verticalAmount * 20)));
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }
}
