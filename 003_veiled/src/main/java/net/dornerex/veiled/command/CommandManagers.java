/*
 * Gives commands the server's game manager, obtained through ServerRuntime.get.
 */
package net.dornerex.veiled.command;

import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.minecraft.commands.CommandSourceStack;

public final class CommandManagers {
    private CommandManagers() {}

    public static GameManager require(CommandSourceStack source) {
        return ServerRuntime.get(source.getServer());
    }
}
