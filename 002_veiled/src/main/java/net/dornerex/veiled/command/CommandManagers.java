/*
 * Gives command handlers one shared lookup of the server's game manager through ServerRuntime.get.
 */
package net.dornerex.veiled.command;

import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.minecraft.commands.CommandSourceStack;

final class CommandManagers {
    private CommandManagers() {}

    static GameManager require(CommandSourceStack source) {
        return ServerRuntime.get(source.getServer());
    }
}
