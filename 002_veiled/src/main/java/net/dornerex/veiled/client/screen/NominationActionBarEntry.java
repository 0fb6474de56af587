/*
 * Adapts a nomination view into an action bar entry. Name, description, presentation id and the
 * short label N are fixed, and the entry is always available and interactive; only the target spec
 * comes from the wrapped nomination.
 */
package net.dornerex.veiled.client.screen;

import net.dornerex.veiled.game.ability.TargetSpec;
import net.dornerex.veiled.network.view.NominationView;
import net.minecraft.network.chat.Component;

record NominationActionBarEntry(NominationView nomination) implements ActionBarEntry {
	@Override public Component name() {
		return Component.translatable("gui.veiled.nominate");
	}

	@Override public Component description() {
		return Component.translatable("gui.veiled.nominate.description");
	}

	@Override public String presentationId() {
		return "nominate";
	}

	@Override public TargetSpec targetSpec() {
		return nomination.targetSpec();
	}

	@Override public ActionBarVisualState visualState() {
		return ActionBarVisualState.AVAILABLE;
	}

	@Override public String shortLabel() {
		return "N";
	}

	@Override public boolean interactive() {
		return true;
	}
}
