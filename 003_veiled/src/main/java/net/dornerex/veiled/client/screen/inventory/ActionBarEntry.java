/*
 * Common contract for everything shown on the action bar. The sealed list fixes the four entry
 * kinds that the layout and button code handle.
 */
package net.dornerex.veiled.client.screen.inventory;

import java.util.Locale;

import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

sealed interface ActionBarEntry permits AbilityActionBarEntry, PromptActionBarEntry, NominationActionBarEntry, EarlyEndActionBarEntry {
	Component name();

	Component description();

	String presentationId();

	TargetSpec targetSpec();

	ActionBarVisualState visualState();

	String shortLabel();

	boolean interactive();

	/**
	 * Builds a label of at most two uppercase characters. A translation under
	 * gui.veiled.action_short.<id> wins when present; otherwise the displayed name is used, so a
	 * name "Protect" with no short key gives "PR".
	 */
	static String shortLabel(String id, Component name) {
		String key = "gui.veiled.action_short." + id;
		String label = Language.getInstance().has(key) ? Component.translatable(key).getString() : name.getString();
		return label.substring(0, Math.min(2, label.length())).toUpperCase(Locale.ROOT);
	}
}
