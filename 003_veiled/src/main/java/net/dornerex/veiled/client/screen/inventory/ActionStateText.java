/*
 * Turns a visual state into a one-character marker for compact display or into a translated label.
 */
package net.dornerex.veiled.client.screen.inventory;

import java.util.Locale;

import net.minecraft.network.chat.Component;

final class ActionStateText {
	private ActionStateText() {
	}

	static Component compact(ActionBarVisualState state) {
		return switch (state) {
			case AVAILABLE -> Component.empty();
			case SELECTED -> Component.literal("✓");
			case PASSED -> Component.literal("−");
			case UNRESOLVED, BLOCKING_PROMPT -> Component.literal("!");
		};
	}

	static Component label(ActionBarVisualState state) {
		// The key comes from the lowercased enum name, so PASSED reads
		// gui.veiled.action_state.passed.
		return Component.translatable("gui.veiled.action_state." + state.name().toLowerCase(Locale.ROOT));
	}
}
