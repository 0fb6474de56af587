/*
 * Shows one button per letter in a scrollable column; picking a button calls goBack and then hands
 * that letter's id to the select callback. Buttons are placed at fixed positions from the scroll
 * offset during init, so every scroll change and view refresh rebuilds the widgets.
 */
package net.dornerex.veiled.client.screen;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

final class ClosedLetterSelectorScreen extends VeiledSubScreen {
    private final BookAndLetterScreen parent;
    private final Consumer<String> select;
    private final VerticalScrollState scroll = new VerticalScrollState();
    /**
     * The constructor stores a copy, and each view refresh replaces it with the parent's current
     * list.
     */
    private List<LetterModel> models;

    ClosedLetterSelectorScreen(
            BookAndLetterScreen parent, List<LetterModel> models, Consumer<String> select) {
        super(parent, Component.translatable("ui.veiled.letters"));
        this.parent = parent;
        this.models = List.copyOf(models);
        this.select = select;
    }

    @Override
    protected void init() {
        int viewportHeight = viewportHeight();
        // Rows are 24 pixels apart (a 20-pixel button and a 4-pixel gap), so the content height is
        // the model count times 24.
        scroll.clamp(models.size() * 24, viewportHeight);
        int buttonWidth = Math.max(1, Math.min(240, width - 8));
        for (int index = 0; index < models.size(); index++) {
            LetterModel model = models.get(index);
            // Rows that fall even partly outside the band from y 28 to height minus 36 are skipped
            // rather than clipped. With height 200 and offset 0, rows at 28 through 124 fit, and
            // the row at 148 is dropped because its bottom of 168 exceeds 164.
            int top = 28 + index * 24 - scroll.offset();
            if (top < 28 || top + 20 > height - 36) {
                continue;
            }
            addRenderableWidget(Button.builder(
                            Component.translatable("letter.veiled.envelope."
                                    + model.kind().name().toLowerCase(Locale.ROOT)),
                            ignored -> {
                                goBack();
                                select.accept(model.id());
                            })
                    .bounds((width - buttonWidth) / 2, top, buttonWidth, 20)
                    .build());
        }
        addRenderableWidget(Button.builder(
                        Component.translatable("gui.veiled.back"),
                        ignored -> goBack())
                .bounds(
                        (width - buttonWidth) / 2, Math.max(0, height - 24),
                        buttonWidth, Math.min(20, height))
                .build());
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // When scroll returns false the event falls through to the superclass; otherwise the
        // buttons must be rebuilt at their new offsets.
        if (!scroll.scroll(vertical, models.size() * 24, viewportHeight())) {
            return super.mouseScrolled(x, y, horizontal, vertical);
        }
        rebuildWidgets();
        return true;
    }

    @Override
    public void refreshFromView() {
        // The parent refreshes first so that closedModels reads the updated data.
        parent.refreshFromView();
        models = parent.closedModels();
        rebuildWidgets();
    }

    private int viewportHeight() {
        // Screen height minus the 28-pixel top margin and the 36-pixel bottom band that init uses.
        return Math.max(0, height - 64);
    }
}
