/*
 * Shows the closed letters as a column of buttons spaced 24 pixels apart, with a back button at
 * the bottom, and rebuilds every widget whenever the scroll offset or the letter list changes.
 * Clicking a letter returns to the parent screen and then passes the letter's id to the callback.
 */
package net.dornerex.veiled.client.screen.book.workspace;

import java.util.List;
import java.util.function.Consumer;

import net.dornerex.veiled.client.screen.letters.model.LetterModel;
import net.dornerex.veiled.client.screen.setup.room.RoomNavigation;
import net.dornerex.veiled.client.screen.widgets.VerticalScrollState;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Scrollable list of closed letters; picking one returns to the parent and reports its id. */
final class ClosedLetterSelectorScreen extends LetterSubScreen {
    private final BookAndLettersPanel panel;
    private final Consumer<String> select;
    private final VerticalScrollState scroll = new VerticalScrollState();
    private List<LetterModel> models;

    ClosedLetterSelectorScreen(Screen parent, BookAndLettersPanel panel, List<LetterModel> models, Consumer<String> select) {
        super(parent, Component.translatable("ui.veiled.letters"));
        this.panel = panel;
        RoomNavigation.child(parent, this);
        // Takes an unmodifiable copy of the caller's list; refreshFromView later replaces it with
        // the panel's current closed models.
        this.models = List.copyOf(models);
        this.select = select;
    }

    /**
     * Rows get the screen height minus 64 pixels of top and bottom chrome, floored at zero so a
     * very short window gives an empty viewport.
     */
    private int viewportHeight() { return Math.max(0, height - 64); }

    @Override
    protected void init() {
        // Re-clamps before placing rows because the window or the list may have shrunk since the
        // last scroll; the content height is 24 pixels per letter.
        scroll.clamp(models.size() * 24, viewportHeight());
        int width = Math.max(1, Math.min(240, this.width - 8));
        for (int i = 0; i < models.size(); i++) {
            LetterModel model = models.get(i);
            int y = 28 + i * 24 - scroll.offset();
            // Rows that would start above y=28 or end below height-36 are skipped, not clipped;
            // with height 200, only rows whose y is 28 to 144 get a button.
            if (y < 28 || y + 20 > height - 36) continue;
            addRenderableWidget(Button.builder(model.title(), button -> {
                // Leaves this screen before reporting the id, so the callback runs after the
                // parent is back.
                goBack();
                select.accept(model.id());
            }).bounds((this.width - width) / 2, y, width, 20).build());
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.veiled.back"), button -> goBack())
                .bounds((this.width - width) / 2, Math.max(0, height - 24), width, Math.min(20, height)).build());
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // When the scroll state reports no movement, for example at an end, the event goes to the
        // default handling; otherwise rows are rebuilt at the new offset and the event is
        // consumed.
        if (!scroll.scroll(scrollY, models.size() * 24, viewportHeight())) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        rebuildWidgets();
        return true;
    }

    /**
     * Refreshes the owning panel first so closedModels reflects the latest view, then rebuilds the
     * rows from it.
     */
    @Override public void refreshFromView() {
        panel.refreshFromView();
        models = panel.closedModels();
        rebuildWidgets();
    }
}
