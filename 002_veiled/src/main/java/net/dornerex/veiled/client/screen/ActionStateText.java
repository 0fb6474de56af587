/*
 * Gives two texts for a row's visual state: a one-symbol marker for compact display and a
 * translated full label.
 */
package net.dornerex.veiled.client.screen;

import java.util.Locale;

import net.minecraft.network.chat.Component;

final class ActionStateText {
    private ActionStateText() {
    }

    static Component compact(ActionBarVisualState state) {
        return switch (state) {
            // Blocking prompts and unresolved decisions share the same marker; AVAILABLE shows
            // nothing.
            case BLOCKING_PROMPT, UNRESOLVED -> Component.literal("!");
            case SELECTED -> Component.literal("✓");
            case PASSED -> Component.literal("−");
            case AVAILABLE -> Component.empty();
        };
    }

    static Component label(ActionBarVisualState state) {
        // The key comes from the lowercased enum name; for example, BLOCKING_PROMPT gives
        // gui.veiled.action_state.blocking_prompt.
        return Component.translatable("gui.veiled.action_state." + state.name().toLowerCase(Locale.ROOT));
    }
}
