/*
 * Lets an administrator's operation run with that player recorded as the thread's acting player,
 * so code deeper in the call can ask, for a given level, whether an authorized administrator is
 * behind it.
 */
package net.dornerex.veiled.server.observer;

import java.util.function.Supplier;

import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class ObserverMaintenancePolicy {
    private static final ThreadLocal<ServerPlayer> actor = new ThreadLocal<>();

    private ObserverMaintenancePolicy() {
    }

    public static <T> T perform(ServerPlayer player, Supplier<T> operation) {
        GameManager manager = ServerRuntime.find(player.level().getServer());
        if (manager != null && ObserverInteractionPolicy.administrator(player, manager)) {
            // The previous actor is restored afterwards so nested calls unwind correctly; a
            // non-administrator's operation runs below without touching the slot.
            ServerPlayer previous = actor.get();
            actor.set(player);
            try {
                return operation.get();
            } finally {
                if (previous == null) {
                    actor.remove();
                } else {
                    actor.set(previous);
                }
            }
        }
        return operation.get();
    }

    public static ServerPlayer authorizedActor(ServerLevel level) {
        ServerPlayer player = actor.get();
        // The actor counts only in its own level and only while it still passes the administrator
        // check at lookup time.
        if (player == null || player.level() != level) {
            return null;
        }
        GameManager manager = ServerRuntime.find(level.getServer());
        return manager != null && ObserverInteractionPolicy.administrator(player, manager) ? player : null;
    }
}
