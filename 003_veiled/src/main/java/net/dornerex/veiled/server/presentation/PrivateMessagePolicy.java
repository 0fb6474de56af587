package net.dornerex.veiled.server.presentation;

import java.util.Collection;

import net.dornerex.veiled.server.runtime.VeiledPermissions;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/**
 * Restricts private messages from non-administrative players to administrative receivers.
 */
public final class PrivateMessagePolicy {
    private PrivateMessagePolicy() {
    }

    /**
     * Returns whether the command may send to every requested receiver.
     *
     * @param source originating command source
     * @param receivers resolved notification targets
     * @return {@code true} when the source is not a player, is administrative, or every other receiver is administrative
     */
    public static boolean allowed(CommandSourceStack source, Collection<ServerPlayer> receivers) {
        ServerPlayer sender = source.getPlayer();
        // Non-player sources and administrators may message any receiver.
        if (sender == null || VeiledPermissions.canAdminister(source)) return true;
        // The sender's own entry is ignored, so including oneself never blocks a message. An empty
        // receiver collection yields true.
        return receivers.stream()
                .filter(receiver -> !receiver.getUUID().equals(sender.getUUID()))
                .allMatch(receiver -> VeiledPermissions.canAdminister(receiver.createCommandSourceStack()));
    }
}
