/*
 * Lets mod code read the tooltip holder field of any widget, the object
 * WidgetTooltipTimingAccessor reads timing state from.
 */
package net.dornerex.veiled.mixin.client.presentation;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.WidgetTooltipHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes a widget's tooltip holder. */
@Mixin(AbstractWidget.class)
public interface WidgetTooltipAccessor {
    @Accessor("tooltip")
    WidgetTooltipHolder veiled$tooltip();
}
