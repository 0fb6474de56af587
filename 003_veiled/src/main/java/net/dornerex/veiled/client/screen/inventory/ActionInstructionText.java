/*
 * Picks the instruction and progress text for the entry being acted on, from the state of the
 * diagram interaction controller.
 */
package net.dornerex.veiled.client.screen.inventory;

import net.dornerex.veiled.client.screen.diagram.DiagramInteractionController;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.minecraft.network.chat.Component;

final class ActionInstructionText {
	private ActionInstructionText() {
	}

	static ActionInstructionModel from(Component title, DiagramInteractionController interaction) {
		// Checked in priority order: a pending submission, then an open direction picker, then an
		// open role picker. Only when none applies does the target kind choose the text. Only the
		// pending case sets awaitingServer.
		if (interaction.pendingSubmission()) {
			return new ActionInstructionModel(title, Component.translatable("gui.veiled.submitting"), Component.empty(), true);
		}
		if (interaction.directionPickerOpen()) {
			return new ActionInstructionModel(title, Component.translatable("gui.veiled.select_direction"), Component.empty(), false);
		}
		if (interaction.rolePickerOpen()) {
			return new ActionInstructionModel(title, Component.translatable("gui.veiled.select_role"), Component.empty(), false);
		}
		TargetSpec spec = interaction.targetSpec();
		String key = switch (spec.kind()) {
			case NONE -> "gui.veiled.action.no_target";
			case PLAYER -> "gui.veiled.action.click_submit";
			case PLAYER_LIST, PLAYER_DIRECTION, PLAYER_ROLE_GUESS, GUESS_LIST -> "gui.veiled.select_player";
			case ROLE -> "gui.veiled.action.role_submit";
			case TEXT -> "gui.veiled.action.text_input";
		};
		Component instruction = Component.translatable(key);
		// Only multi-select kinds show progress, passing selected, minimum and maximum; two picks
		// out of one-to-three players gives 2, 1, 3.
		Component progress = switch (spec.kind()) {
			case PLAYER_LIST, GUESS_LIST -> Component.translatable(
				"gui.veiled.selection_range",
				interaction.selectedCount(),
				spec.minimumPlayers(),
				spec.maximumPlayers());
			default -> Component.empty();
		};
		return new ActionInstructionModel(title, instruction, progress, false);
	}
}
