/*
 * Chooses the instruction line for the action screen. A pending submission comes first, then an
 * open direction picker, then an open role picker. Otherwise the instruction follows the target
 * kind, and only list kinds get a count line.
 */
package net.dornerex.veiled.client.screen;

import net.minecraft.network.chat.Component;

final class ActionInstructionText {
    private ActionInstructionText() {
    }

    static ActionInstructionModel from(Component title, DiagramInteractionController interaction) {
        // This is the only case that marks the model as awaiting the server.
        if (interaction.pendingSubmission()) {
            return new ActionInstructionModel(title, Component.translatable("gui.veiled.submitting"),
                    Component.empty(), true);
        }
        if (interaction.directionPickerOpen()) {
            return new ActionInstructionModel(title, Component.translatable("gui.veiled.select_direction"),
                    Component.empty(), false);
        }
        if (interaction.rolePickerOpen()) {
            return new ActionInstructionModel(title, Component.translatable("gui.veiled.select_role"),
                    Component.empty(), false);
        }
        var spec = interaction.targetSpec();
        // The switch covers every target kind, so adding a kind fails to compile until it gets a
        // key.
        var instructionKey = switch (spec.kind()) {
            case PLAYER -> "gui.veiled.action.click_submit";
            case PLAYER_LIST, PLAYER_DIRECTION, PLAYER_ROLE_GUESS, GUESS_LIST ->
                    "gui.veiled.select_player";
            case ROLE -> "gui.veiled.action.role_submit";
            case NONE -> "gui.veiled.action.no_target";
            case TEXT -> "gui.veiled.action.text_input";
        };
        var instruction = Component.translatable(instructionKey);
        var progress = switch (spec.kind()) {
            // The arguments are the live count, the minimum and the maximum; for example 2, 1, 3
            // for two picked out of one to three.
            case PLAYER_LIST, GUESS_LIST -> Component.translatable("gui.veiled.selection_range",
                    interaction.selectedCount(), spec.minimumPlayers(), spec.maximumPlayers());
            case PLAYER, PLAYER_DIRECTION, PLAYER_ROLE_GUESS, ROLE, NONE,
                    TEXT -> Component.empty();
        };
        return new ActionInstructionModel(title, instruction, progress, false);
    }
}
