/*
 * Wraps an AbilityView sent from the server so the action bar can treat an ability like any other
 * ActionBarEntry. Each method reads from the wrapped view: name and description keys become
 * translated components, and the ability's night decision state maps onto a bar visual state.
 */
package net.dornerex.veiled.client.screen.inventory;

import net.dornerex.veiled.client.screen.book.reference.RoleBookText;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.network.view.gameplay.participant.AbilityView;
import net.minecraft.network.chat.Component;

record AbilityActionBarEntry(AbilityView ability) implements ActionBarEntry {
	@Override
	public Component name() {
		return Component.translatable(ability.name());
	}

	@Override
	public Component description() {
		return RoleBookText.translated(ability.description());
	}

	@Override
	public String presentationId() {
		return ability.presentationId();
	}

	@Override
	public TargetSpec targetSpec() {
		return ability.targetSpec();
	}

	@Override
	public ActionBarVisualState visualState() {
		// An ability with no night decision to make shows as plainly available, not as one of the
		// decision states.
		return switch (ability.nightDecisionState()) {
			case UNRESOLVED -> ActionBarVisualState.UNRESOLVED;
			case SELECTED -> ActionBarVisualState.SELECTED;
			case PASSED -> ActionBarVisualState.PASSED;
			case NOT_APPLICABLE -> ActionBarVisualState.AVAILABLE;
		};
	}

	@Override
	public String shortLabel() {
		return ActionBarEntry.shortLabel(ability.id(), name());
	}

	@Override
	public boolean interactive() {
		// Clickable only while the ability is usable now and its choice is not locked.
		return ability.availableNow() && !ability.selectionLocked();
	}
}
