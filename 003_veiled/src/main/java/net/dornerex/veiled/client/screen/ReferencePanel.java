package net.dornerex.veiled.client.screen;

import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Non-pausing panel screen that only takes mouse input above its input bottom edge. */
public abstract class ReferencePanel extends Screen implements NarratableEntry {
    /**
     * By default the whole height counts.
     */
    private int inputBottom = Integer.MAX_VALUE;

    protected ReferencePanel(Component title) {
        super(title);
    }

    /** Sets the exclusive bottom edge of the area that counts as over this panel. */
    public void inputBottom(int bottom) {
        inputBottom = bottom;
    }

    @Override
    public boolean isMouseOver(double x, double y) {
        // Points at or below the input bottom fall outside the panel, even within its height.
        return x >= 0.0D && x < width && y >= 0.0D && y < Math.min(height, inputBottom);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public NarrationPriority narrationPriority() {
        // The panel is narrated only while focused.
        return isFocused() ? NarrationPriority.FOCUSED : NarrationPriority.NONE;
    }

    @Override
    public void updateNarration(NarrationElementOutput output) {
        updateNarrationState(output);
    }
}
