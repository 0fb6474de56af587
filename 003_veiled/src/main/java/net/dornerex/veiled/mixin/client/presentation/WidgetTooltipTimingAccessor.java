/*
 * Reads three fields of a widget's tooltip holder through generated getters, letting mod code tell
 * whether the tooltip was displayed, its display start time and its delay.
 */
package net.dornerex.veiled.mixin.client.presentation;

import java.time.Duration;

import net.minecraft.client.gui.components.WidgetTooltipHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Read-only view of a tooltip holder's display timing state. */
@Mixin(WidgetTooltipHolder.class)
public interface WidgetTooltipTimingAccessor {
    @Accessor("wasDisplayed")
    boolean veiled$wasDisplayed();

    @Accessor("displayStartTime")
    long veiled$displayStartTime();

    @Accessor("delay")
    Duration veiled$delay();
}
