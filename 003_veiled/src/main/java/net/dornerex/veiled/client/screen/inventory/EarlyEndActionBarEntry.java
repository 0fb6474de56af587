/*
 * Fixed action-bar entry for calling an early end. It has no targets and is always available and
 * interactive. ActionButtonGroup therefore gives it a single USE button, enabled unless a
 * submission is pending.
 */
package net.dornerex.veiled.client.screen.inventory;

import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.minecraft.network.chat.Component;

record EarlyEndActionBarEntry() implements ActionBarEntry {
	@Override
	public Component name() {
		return Component.translatable("gui.veiled.call_early_end");
	}

	@Override
	public Component description() {
		return Component.translatable("gui.veiled.call_early_end.description");
	}

	@Override
	public String presentationId() {
		return "early_end";
	}

	@Override
	public TargetSpec targetSpec() {
		return TargetSpec.none();
	}

	@Override
	public ActionBarVisualState visualState() {
		return ActionBarVisualState.AVAILABLE;
	}

	@Override
	public String shortLabel() {
		// A fixed one-letter label, unlike the labels derived by ActionBarEntry.shortLabel.
		return "E";
	}

	@Override
	public boolean interactive() {
		return true;
	}
}
