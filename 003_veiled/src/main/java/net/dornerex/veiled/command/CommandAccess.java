/*
 * Collects the requirement predicates that commands use to decide whether they are offered to a
 * source. Most begin with an administrator check and then ask the game manager, or its
 * administration availability for the calling player, about the current match, editor, preview or
 * map state. The match-mutating checks build on canMutateMatch and add phase, pause or resolution
 * conditions.
 */
package net.dornerex.veiled.command;

import java.util.function.Predicate;

import net.dornerex.veiled.game.mechanics.meeting.MeetingState;
import net.dornerex.veiled.game.mechanics.resolution.ResolutionStatus;
import net.dornerex.veiled.game.participant.admin.AdminRoleBoundary;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.admin.AdminAuthority;
import net.dornerex.veiled.server.runtime.AdministrationAvailability;
import net.dornerex.veiled.server.runtime.VeiledPermissions;
import net.dornerex.veiled.server.setup.SetupAuthority;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/**
 * Shared Brigadier requirement predicates, so that commands are offered only when the current
 * state allows them.
 */
public final class CommandAccess {
    private CommandAccess() {}

    public static boolean administrator(CommandSourceStack source) {
        return VeiledPermissions.canAdminister(source);
    }

    public static boolean player(CommandSourceStack source) {
        // Also requires the game runtime to be present on the server.
        return source.getEntity() instanceof ServerPlayer && ServerRuntime.find(source.getServer()) != null;
    }

    public static boolean administratorPlayer(CommandSourceStack source) {
        return administrator(source) && source.getEntity() instanceof ServerPlayer;
    }

    private static AdministrationAvailability availability(CommandSourceStack source) {
        GameManager manager = ServerRuntime.find(source.getServer());
        if (manager == null) return null;
        // Console sources have no player, so availability is asked for with a null id.
        ServerPlayer player = source.getPlayer();
        return manager.setupAccess().administrationAvailability(
            player == null ? null : player.getUUID());
    }

    /**
     * playerOnly picks between requiring an administrator who is a player and any administrator; a
     * missing game manager makes the answer false.
     */
    private static boolean allowed(
        CommandSourceStack source, boolean playerOnly,
        Predicate<AdministrationAvailability> capability
    ) {
        if (playerOnly ? !administratorPlayer(source) : !administrator(source)) return false;
        AdministrationAvailability availability = availability(source);
        return availability != null && capability.test(availability);
    }

    public static boolean canStartMatch(CommandSourceStack source) {
        AdministrationAvailability availability = availability(source);
        // Gated by setup configuration rights rather than the administrator check used elsewhere.
        return canConfigureWaiting(source) && availability != null && availability.canStartMatch();
    }

    public static boolean canStopMatch(CommandSourceStack source) {
        // Unlike the editor and preview checks below, this one also accepts non-player
        // administrators such as the console.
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
        return SetupAuthority.mayConfigure(source);
    }

    public static boolean canConfigureWaitingPlayer(CommandSourceStack source) {
        return source.getEntity() instanceof ServerPlayer && canConfigureWaiting(source);
    }

    public static boolean canRetryCleanup(CommandSourceStack source) {
        // Offered only while cleanup is still pending.
        return allowed(source, false, AdministrationAvailability::pendingCleanup);
    }

    public static boolean canForceNightProgress(CommandSourceStack source) {
        if (!administrator(source)) return false;
        GameManager manager = ServerRuntime.find(source.getServer());
        return manager != null && manager.matchAdministration().canForceNightProgress();
    }

    public static boolean canEditNextAssignments(CommandSourceStack source) {
        // Editing stops once the next match's role assignments are locked.
        return AdminAuthority.mayManageNextAssignments(source)
            && !ServerRuntime.get(source.getServer()).nextMatchRoles().nextRoleAssignmentsLocked();
    }

    public static boolean canMutateMatch(CommandSourceStack source) {
        GameManager manager = ServerRuntime.find(source.getServer());
        // Mutation requires the manager to report the current session as a healthy match.
        return administrator(source) && manager != null && manager.healthyMatch(manager.session());
    }

    public static boolean canSkipPhase(CommandSourceStack source) {
        // A paused match cannot skip its phase until it is resumed.
        return canMutateMatch(source)
            && !ServerRuntime.get(source.getServer()).session().paused()
            && ServerRuntime.get(source.getServer()).session().resolution().stable();
    }

    public static boolean canSkipNightPlayer(CommandSourceStack source) {
        if (!canMutateMatch(source)) return false;
        var session = ServerRuntime.get(source.getServer()).session();
        // Only during night selection, while inputs are not frozen and resolution is stable.
        return session.resolution().stable()
            && session.phase() == MatchPhase.NIGHT_SELECTION
            && !session.actions().inputsFrozen();
    }

    public static boolean canExtendDiscussion(CommandSourceStack source) {
        if (!canMutateMatch(source)) return false;
        var session = ServerRuntime.get(source.getServer()).session();
        // && binds tighter than ||, so this allows any free day, or a meeting only while it is in
        // discussion.
        return session.resolution().stable()
            && (session.phase() == MatchPhase.FREE_DAY || session.phase() == MatchPhase.MEETING
                && session.meeting().state() == MeetingState.DISCUSSION);
    }

    public static boolean canReturnPlayer(CommandSourceStack source) {
        GameManager manager = ServerRuntime.find(source.getServer());
        // Still offered while the match is running, but not once it has finished or is being
        // terminated.
        return administrator(source) && manager != null && manager.session() != null
            && !manager.session().finished() && !manager.matchTerminating();
    }

    public static boolean canTerminateFailedMatch(CommandSourceStack source) {
        GameManager manager = ServerRuntime.find(source.getServer());
        // Deliberately not based on canMutateMatch: it applies to a match whose resolution status
        // is FAILED.
        return administrator(source) && manager != null && manager.session() != null
            && manager.session().resolution().status()
                == ResolutionStatus.FAILED;
    }

    public static boolean canSetRole(CommandSourceStack source) {
        return canMutateMatch(source)
            && AdminRoleBoundary.rejection(ServerRuntime.get(source.getServer()).session()).isEmpty();
    }

    public static boolean canPauseMatch(CommandSourceStack source) {
        // Stays offered while paused, as well as whenever the session can currently be paused.
        return canMutateMatch(source) && (ServerRuntime.get(source.getServer()).session().paused()
            || ServerRuntime.get(source.getServer()).session().canPause());
    }

    public static boolean canResumeMatch(CommandSourceStack source) {
        // Refused only during the starting phase.
        return canMutateMatch(source)
            && ServerRuntime.get(source.getServer()).session().phase() != MatchPhase.STARTING;
    }

    public static boolean canCheckMatch(CommandSourceStack source) {
        GameManager manager = ServerRuntime.find(source.getServer());
        // Only when no session exists.
        return administrator(source) && manager != null && manager.session() == null;
    }

    public static boolean canReloadMaps(CommandSourceStack source) {
        if (!administrator(source)) return false;
        GameManager manager = ServerRuntime.find(source.getServer());
        return manager != null && manager.mapOperations().canReloadMaps();
    }

    public static boolean canDeleteMap(CommandSourceStack source) {
        if (!administrator(source)) return false;
        GameManager manager = ServerRuntime.find(source.getServer());
        return manager != null && manager.mapOperations().canDeleteMapNow();
    }
}
