package net.dornerex.veiled.client.screen;

import net.minecraft.network.chat.Component;

/// The action screen's immediate interaction instruction.
record ActionInstructionModel(
        Component title,
        Component instruction,
        Component progress,
        boolean awaitingServer
) {
}
