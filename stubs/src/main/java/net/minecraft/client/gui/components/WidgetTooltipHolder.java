// Stand-in for the Minecraft client's WidgetTooltipHolder (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.gui.components;

import java.time.Duration;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** A widget's tooltip and when it began to show; shown once the delay has passed. */
public class WidgetTooltipHolder {
    private Tooltip tooltip;
    private final Duration delay = Duration.ZERO;
    private boolean wasDisplayed;
    private long displayStartTime;

    public void set(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    void refreshTooltipForNextFrame(boolean hovered, boolean focused, GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (tooltip == null || !(hovered || focused)) {
            wasDisplayed = false;
            return;
        }
        if (!wasDisplayed) {
            wasDisplayed = true;
            displayStartTime = System.currentTimeMillis();
        }
        if (System.currentTimeMillis() - displayStartTime >= delay.toMillis()) {
            graphics.setTooltipForNextFrame(Minecraft.getInstance().font, tooltip.message(), mouseX, mouseY);
        }
    }
}
