/*
 * Static checks that restrict what observers may do, based on the game manager's observer registry
 * and observer lifecycle.
 */
package net.dornerex.veiled.server.observer;

import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.runtime.VeiledPermissions;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class ObserverInteractionPolicy {
    private ObserverInteractionPolicy() {
    }

    /**
     * Non-player entities and servers without a manager are not ordinary; a pending evacuation
     * counts as ordinary.
     */
    public static boolean ordinary(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            GameManager manager = ServerRuntime.find(player.level().getServer());
            return manager != null && (manager.observers().ordinaryObserver(player.getUUID())
                    || manager.observerLifecycle().pendingEvacuation(player.getUUID()));
        }
        return false;
    }

    /**
     * Denies waiting-restricted players, pending evacuations and normal observers; an admin
     * observer passes only through administrator(), and anyone else is allowed.
     */
    public static boolean mayInteract(ServerPlayer player, GameManager manager) {
        if (manager.privateWaitingRestricted(player)) {
            return false;
        }
        if (manager.observerLifecycle().pendingEvacuation(player.getUUID())) {
            return false;
        }
        if (manager.observers().ordinaryObserver(player.getUUID())) {
            return false;
        }
        return !manager.observers().adminObserver(player.getUUID()) || administrator(player, manager);
    }

    /**
     * All three must hold: standing in the active match level, registered as an admin observer and
     * having administrative permission.
     */
    public static boolean administrator(ServerPlayer player, GameManager manager) {
        return manager.isActiveMatchLevel(player.level())
                && manager.observers().adminObserver(player.getUUID())
                && VeiledPermissions.canAdminister(player.createCommandSourceStack());
    }
}
