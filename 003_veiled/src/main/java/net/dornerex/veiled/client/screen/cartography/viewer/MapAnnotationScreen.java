/*
 * Keeps the note text in its own field, so it survives the widget rebuild that init performs on
 * each resize. init lays out an edit box and two buttons around the screen's middle. Done passes
 * the current text to the save callback and then calls onClose. Cancel and Escape call onClose
 * without saving.
 */
package net.dornerex.veiled.client.screen.cartography.viewer;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Edits the text of one map note; saving or cancelling returns to the map's screen. */
final class MapAnnotationScreen extends Screen {
    /** Notes keep at most this many characters. */
    private static final int MAX_LENGTH = 120;

    /**
     * The screen that onClose restores, whichever way this one is left.
     */
    private final Screen shell;
    /**
     * Called only from the Done button, with the text as it stands at that moment.
     */
    private final Consumer<String> save;
    private String text;
    private EditBox field;

    MapAnnotationScreen(Screen shell, String initialText, Consumer<String> save) {
        super(Component.translatable("screen.veiled.map.annotation"));
        this.shell = shell;
        this.save = save;
        this.text = initialText;
    }

    @Override
    protected void init() {
        // Field width is at most 300, leaves 12 px on each side, and is at least 1; a 200 px
        // screen gives 176.
        int w = Math.max(1, Math.min(300, width - 24));
        int left = (width - w) / 2;
        int top = height / 2 - 22;
        field = addRenderableWidget(new EditBox(font, left, top, w, 20, title));
        field.setMaxLength(MAX_LENGTH);
        field.setValue(text);
        // Kept outside the widget, so a resize rebuilds the field with what was typed.
        field.setResponder(value -> text = value);
        setFocused(field);
        // The two buttons share the field width with a 4 px gap; w = 176 gives half = 86, and the
        // second button starts at left + 90.
        int half = Math.max(1, (w - 4) / 2);
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), ignored -> {
            // Saving happens before the screen switch.
            save.accept(text);
            onClose();
        }).bounds(left, top + 24, half, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), ignored -> onClose())
                .bounds(left + half + 4, top + 24, half, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        // The title sits 18 px above the field.
        graphics.centeredText(font, title, width / 2, height / 2 - 40, 0xFFFFFFFF);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(shell);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
