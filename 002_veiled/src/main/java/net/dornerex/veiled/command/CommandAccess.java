/*
 * Supplies the predicates that command nodes use in requires clauses. Apart from player, every
 * check starts from the administrator permission; most then ask the game manager's
 * AdministrationAvailability, built for the caller's UUID, whether an action fits the current
 * state, while the map and night-progress checks ask the manager directly. With no manager
 * running, every check except administrator and administratorPlayer fails.
 */
package net.dornerex.veiled.command;

import java.util.function.Predicate;

import net.dornerex.veiled.server.AdministrationAvailability;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.VeiledPermissions;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public final class CommandAccess {
    private CommandAccess() {}

    public static boolean administrator(CommandSourceStack source) {
        return VeiledPermissions.canAdminister(source);
    }

    /**
     * No permission test here: any player entity passes, but only once a game manager exists for
     * the server.
     */
    public static boolean player(CommandSourceStack source) {
        return source.getEntity() instanceof ServerPlayer
            && ServerRuntime.find(source.getServer()) != null;
    }

    /**
     * Administrator permission plus a player entity, so non-player sources fail it.
     */
    public static boolean administratorPlayer(CommandSourceStack source) {
        return administrator(source) && source.getEntity() instanceof ServerPlayer;
    }

    /**
     * Null when no manager is running; a non-player source hands the manager a null UUID.
     */
    private static AdministrationAvailability availability(CommandSourceStack source) {
        GameManager manager = ServerRuntime.find(source.getServer());
        if (manager == null) {
            return null;
        }
        ServerPlayer player = source.getPlayer();
        return manager.administrationAvailability(player == null ? null : player.getUUID());
    }

    private static boolean allowed(
        CommandSourceStack source,
        boolean playerOnly,
        Predicate<AdministrationAvailability> capability
    ) {
        // playerOnly picks the gate: editor and preview actions need a player source, while match,
        // waiting and cleanup actions also accept non-player administrators.
        if (playerOnly ? !administratorPlayer(source) : !administrator(source)) {
            return false;
        }
        AdministrationAvailability availability = availability(source);
        // A null availability, meaning no manager, denies the action before the capability is
        // consulted.
        return availability != null && capability.test(availability);
    }

    public static boolean canStartMatch(CommandSourceStack source) {
        return allowed(source, false, AdministrationAvailability::canStartMatch);
    }

    public static boolean canStopMatch(CommandSourceStack source) {
        return allowed(source, false, AdministrationAvailability::canStopMatch);
    }

    public static boolean canOpenEditor(CommandSourceStack source) {
        return allowed(source, true, AdministrationAvailability::canOpenEditor);
    }

    public static boolean canModifyEditor(CommandSourceStack source) {
        return allowed(source, true, AdministrationAvailability::canModifyEditor);
    }

    public static boolean canInspectEditor(CommandSourceStack source) {
        return allowed(source, true, AdministrationAvailability::canInspectEditor);
    }

    public static boolean canCancelEditor(CommandSourceStack source) {
        return allowed(source, true, AdministrationAvailability::canCancelEditor);
    }

    public static boolean canOpenPreview(CommandSourceStack source) {
        return allowed(source, true, AdministrationAvailability::canOpenPreview);
    }

    public static boolean canExitPreview(CommandSourceStack source) {
        return allowed(source, true, AdministrationAvailability::canExitPreview);
    }

    public static boolean canConfigureWaiting(CommandSourceStack source) {
        return allowed(source, false, AdministrationAvailability::canConfigureWaiting);
    }

    /**
     * Same capability as canConfigureWaiting, but the source must also be a player.
     */
    public static boolean canConfigureWaitingPlayer(CommandSourceStack source) {
        return allowed(source, true, AdministrationAvailability::canConfigureWaiting);
    }

    /**
     * Cleanup retry is offered only while the availability reports pending cleanup.
     */
    public static boolean canRetryCleanup(CommandSourceStack source) {
        return allowed(source, false, AdministrationAvailability::pendingCleanup);
    }

    /**
     * This and the next two checks skip AdministrationAvailability and ask the manager directly,
     * still denying when none is running.
     */
    public static boolean canForceNightProgress(CommandSourceStack source) {
        if (!administrator(source)) return false;
        GameManager manager = ServerRuntime.find(source.getServer());
        return manager != null && manager.canForceNightProgress();
    }

    public static boolean canReloadMaps(CommandSourceStack source) {
        if (!administrator(source)) return false;
        GameManager manager = ServerRuntime.find(source.getServer());
        return manager != null && manager.canReloadMaps();
    }

    public static boolean canDeleteMap(CommandSourceStack source) {
        if (!administrator(source)) return false;
        GameManager manager = ServerRuntime.find(source.getServer());
        return manager != null && manager.canDeleteMapNow();
    }
}
