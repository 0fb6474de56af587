/*
 * A slider that edits a 0 to 255 opacity. It shows the value as a percentage and reports the
 * rounded 0 to 255 value on each change.
 */
package net.dornerex.veiled.client.screen.cartography.support;

import java.util.function.IntConsumer;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;

public final class CartographyGridOpacitySlider extends AbstractSliderButton {
    private final IntConsumer onChange;

    public CartographyGridOpacitySlider(int x, int y, int width, int height, int value, IntConsumer onChange) {
        // The starting value is scaled to the slider's 0 to 1 range. For example, 128 becomes
        // about 0.502 and is shown as 50%.
        super(x, y, width, height, Component.empty(), value / 255.0D);
        this.onChange = onChange;
        updateMessage();
    }

    @Override
    protected void updateMessage() {
        setMessage(Component.translatable(
                "screen.veiled.cartography.grid_opacity",
                Math.round(value * 100.0D)
        ));
    }

    @Override
    protected void applyValue() {
        onChange.accept((int) Math.round(value * 255.0D));
    }
}
