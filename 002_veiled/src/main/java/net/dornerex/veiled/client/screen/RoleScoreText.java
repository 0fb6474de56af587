package net.dornerex.veiled.client.screen;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

/** Compact role metric text with explanatory hover. */
final class RoleScoreText {
  private RoleScoreText() {}

  /** The metric label and value with its scale explanation on hover. */
  static MutableComponent metric(String metric, Object value) {
    // Each metric name needs both "screen.veiled.role.<metric>", which takes the value as its
    // argument, and "tooltip.veiled.role.<metric>" for the hover text.
    return Component.translatable("screen.veiled.role." + metric, value)
        .withStyle(
            style ->
                style.withHoverEvent(
                    new HoverEvent.ShowText(
                        Component.translatable("tooltip.veiled.role." + metric))));
  }
}
