/*
 * Static check on whether a command source may send a private message to the given receivers.
 */
package net.dornerex.veiled.server;

import java.util.Collection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public final class PrivateMessagePolicy {

    private PrivateMessagePolicy() {
    }

    // Players without administrator rights may only privately message administrators (or themselves).
    public static boolean allowed(CommandSourceStack source, Collection<ServerPlayer> receivers) {
        ServerPlayer sender = source.getPlayer();
        // A source with no player, such as the console, and any administrator may message anyone.
        if (sender == null || VeiledPermissions.canAdminister(source)) {
            return true;
        }
        // The sender is filtered out first, so an empty receiver list or one holding only the
        // sender passes.
        return receivers.stream()
                .filter(receiver -> !receiver.getUUID().equals(sender.getUUID()))
                .allMatch(receiver -> VeiledPermissions.canAdminister(receiver.createCommandSourceStack()));
    }
}
