/*
 * Text for the instruction panel: title, instruction, progress line, and whether a submission
 * awaits the server.
 */
package net.dornerex.veiled.client.screen.inventory;

import net.minecraft.network.chat.Component;

record ActionInstructionModel(Component title, Component instruction, Component progress, boolean awaitingServer) {
}
