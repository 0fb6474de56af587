/*
 * Builds the translated label "screen.veiled.role.<metric>" with value as its argument, and
 * attaches a hover tooltip taken from the matching "tooltip.veiled.role.<metric>" key.
 */
package net.dornerex.veiled.client.screen.setup.roster;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

/** Short score wording with descriptor tooltips. */
public final class RoleScoreText {
    private RoleScoreText() {}

    public static MutableComponent metric(String metric, Object value) {
        return Component.translatable("screen.veiled.role." + metric, value)
                .withStyle(style -> style.withHoverEvent(new HoverEvent.ShowText(
                        Component.translatable("tooltip.veiled.role." + metric))));
    }
}
