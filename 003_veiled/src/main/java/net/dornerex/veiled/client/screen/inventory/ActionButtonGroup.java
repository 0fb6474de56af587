/*
 * Builds the stack of buttons shown for one action-bar entry. It adds a primary USE or CONFIRM
 * button, then CHARGE, PASS or neither, and sometimes CLEAR. Each enabled flag combines the
 * entry's own interactivity with the interaction controller's pending submission and selection
 * state. The primary button may carry a selected/maximum progress count. activeEntry marks the
 * entry whose targets are being picked right now, and it changes both the labels and which count
 * is used.
 */
package net.dornerex.veiled.client.screen.inventory;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.client.screen.diagram.DiagramInteractionController;
import net.dornerex.veiled.game.mechanics.ability.policy.ChoiceRequirement;
import net.dornerex.veiled.game.mechanics.ability.target.TargetInputKind;
import net.dornerex.veiled.game.mechanics.action.night.NightDecisionState;
import net.dornerex.veiled.network.view.gameplay.participant.AbilityTargetData;
import net.minecraft.network.chat.Component;

record ActionButtonGroup(ActionBarEntry entry, List<ActionButtonSpec> buttons) {
	int height() {
		// Each button is 20 pixels tall, so a group of three buttons is 60 pixels tall.
		return buttons.size() * 20;
	}

	static ActionButtonGroup from(ActionBarEntry entry, DiagramInteractionController interaction, boolean activeEntry) {
		var kind = entry.targetSpec().kind();
		boolean playerList = kind == TargetInputKind.PLAYER_LIST || kind == TargetInputKind.GUESS_LIST;
		// While a submission is still pending, every button in the group is disabled, as it is for
		// an entry that is not interactive.
		boolean enabled = entry.interactive() && !interaction.pendingSubmission();
		// Only the active entry with a multi-player list turns its primary button into CONFIRM;
		// single-target kinds keep USE.
		boolean submit = activeEntry && playerList;
		List<ActionButtonSpec> buttons = new ArrayList<>();
		Component primaryLabel = entry.name();
		// The po_kill ability gets its own labels. When its spec allows zero to one players it
		// counts as chargeable and gets CHARGE instead of PASS.
		boolean po = entry instanceof AbilityActionBarEntry ability
			&& "po_kill".equals(ability.ability().id());
		boolean charge = po
			&& entry.targetSpec().minimumPlayers() == 0
			&& entry.targetSpec().maximumPlayers() == 1;
		boolean passed = entry.visualState() == ActionBarVisualState.PASSED;
		boolean selected = entry.visualState() == ActionBarVisualState.SELECTED;
		boolean clear = selected
			&& entry.interactive()
			&& entry instanceof AbilityActionBarEntry selectedAbility
			&& selectedAbility.ability().selectedTarget() != null;
		// If the chargeable ability's selected target has no players, it counts as already
		// charged. The primary button is then disabled, while CHARGE stays enabled even though the
		// entry is selected.
		boolean chargeSelected = charge
			&& entry instanceof AbilityActionBarEntry chargedAbility
			&& chargedAbility.ability().selectedTarget() != null
			&& chargedAbility.ability().selectedTarget().players().isEmpty();
		if (po) {
			primaryLabel = Component.translatable(charge ? "gui.veiled.po.kill" : "gui.veiled.po.charged_kill");
		}
		TargetProgress progress = null;
		// Progress appears only for abilities and prompts that take at least one player. The
		// active entry counts the live selection. An inactive ability counts its stored target:
		// guesses for GUESS_LIST, players otherwise. A passed inactive entry gets no progress.
		if ((entry instanceof AbilityActionBarEntry || entry instanceof PromptActionBarEntry) && entry.targetSpec().maximumPlayers() > 0) {
			int count = 0;
			if (activeEntry) {
				count = interaction.selectedCount();
			} else if (entry instanceof AbilityActionBarEntry ability && ability.ability().selectedTarget() != null) {
				AbilityTargetData target = ability.ability().selectedTarget();
				count = kind == TargetInputKind.GUESS_LIST ? target.guesses().size() : target.players().size();
			}
			if (activeEntry || entry.visualState() != ActionBarVisualState.PASSED) {
				progress = new TargetProgress(count, entry.targetSpec().maximumPlayers());
			}
		}
		// A passed entry that is not active appends the passed label after a middle dot.
		if (!activeEntry && entry.visualState() == ActionBarVisualState.PASSED) {
			primaryLabel = primaryLabel.copy().append(" · ").append(ActionStateText.label(ActionBarVisualState.PASSED));
		}
		// The primary button is disabled once the entry is passed or already charged. CONFIRM also
		// needs the controller to accept the current selection.
		buttons.add(new ActionButtonSpec(
			submit ? ActionButtonOperation.CONFIRM : ActionButtonOperation.USE,
			submit ? Component.translatable("gui.veiled.confirm") : primaryLabel,
			enabled && !passed && !chargeSelected && (!submit || interaction.canSubmit()),
			progress));
		if (charge) {
			// Charging is blocked while the entry is active or selected, unless it is already
			// charged.
			buttons.add(new ActionButtonSpec(
				ActionButtonOperation.CHARGE,
				Component.translatable("gui.veiled.charge"),
				enabled && (!activeEntry || chargeSelected) && (!selected || chargeSelected),
				null));
		} else {
			// Optional abilities offer a skip only while a night decision applies; optional
			// prompts always do. po_kill never gets a skip, and neither does an entry showing
			// CLEAR.
			boolean optional = (entry instanceof AbilityActionBarEntry ability
				&& ability.ability().choiceRequirement() == ChoiceRequirement.OPTIONAL
				&& ability.ability().nightDecisionState() != NightDecisionState.NOT_APPLICABLE)
				|| (entry instanceof PromptActionBarEntry prompt && prompt.prompt().choiceRequirement() == ChoiceRequirement.OPTIONAL);
			if (optional && !po && !clear) {
				Component skipLabel = Component.translatable("gui.veiled.skip_ability", entry.name());
				// A positive auto-pass countdown is appended in brackets, such as " [12]" with 12
				// seconds left.
				if (entry instanceof AbilityActionBarEntry ability && ability.ability().autoPassSecondsRemaining() > 0) {
					skipLabel = skipLabel.copy().append(" [" + ability.ability().autoPassSecondsRemaining() + "]");
				}
				buttons.add(new ActionButtonSpec(
					ActionButtonOperation.PASS,
					skipLabel,
					enabled && (!activeEntry || passed) && !selected,
					null));
			}
		}
		if (clear) {
			buttons.add(new ActionButtonSpec(ActionButtonOperation.CLEAR, Component.translatable("gui.veiled.clear"), enabled, null));
		}
		// Copied into an unmodifiable list, so the group cannot change once built.
		return new ActionButtonGroup(entry, List.copyOf(buttons));
	}
}
