/*
 * Carries out admin actions on the active match: pausing and resuming, role changes, admin
 * decision choose and recover, phase skips, forced night progress, extra discussion time and
 * returning a player to their position. Every collaborator is passed in as a supplier or
 * predicate, so each call reads the current session fresh. Most methods that return an AdminResult
 * first run the usingServerThread hook, fetch the session and turn an unhealthy match into a
 * FAILED result. skipPhase and forceNightProgress skip that hook and throw instead of returning
 * results. The pause guard is created lazily by the first real pause change and then shared by the
 * enforce, reanchor and clear methods.
 */
package net.dornerex.veiled.server.match;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.dornerex.veiled.config.model.VeiledTicks;
import net.dornerex.veiled.debug.AuditEntry;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.participant.admin.AdminActor;
import net.dornerex.veiled.game.participant.admin.AdminDecisionRef;
import net.dornerex.veiled.game.participant.admin.AdminDecisionService;
import net.dornerex.veiled.game.participant.admin.AdminResult;
import net.dornerex.veiled.game.participant.admin.TeamPolicy;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.error.GameRuleException;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.server.item.physical.MatchThrowService;
import net.dornerex.veiled.server.runtime.VeiledOperationException;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class MatchAdministrationServices {

    private final MinecraftServer server;
    private final Supplier<GameSession> session;
    private final Supplier<GameSession> requireSession;
    private final Predicate<GameSession> healthyMatch;
    private final BooleanSupplier matchTerminating;
    private final Runnable usingServerThread;
    private final MatchThrowService itemThrows;
    private final Predicate<ServerPlayer> inMatchLevel;
    /**
     * Null until pauseMatch first reaches a state change. Once created, it is kept and reused for
     * every later pause.
     */
    private PausedParticipantGuard pauseGuard;

    public MatchAdministrationServices(
            MinecraftServer server,
            Supplier<GameSession> session,
            Supplier<GameSession> requireSession,
            Predicate<GameSession> healthyMatch,
            BooleanSupplier matchTerminating,
            Runnable usingServerThread,
            MatchThrowService itemThrows,
            Predicate<ServerPlayer> inMatchLevel) {
        this.server = server;
        this.session = session;
        this.requireSession = requireSession;
        this.healthyMatch = healthyMatch;
        this.matchTerminating = matchTerminating;
        this.usingServerThread = usingServerThread;
        this.itemThrows = itemThrows;
        this.inMatchLevel = inMatchLevel;
    }

    /**
     * enforcePause dereferences the guard without a null check, so callers use this to test for it
     * first.
     */
    public boolean hasPauseGuard() {
        return pauseGuard != null;
    }

    public void clearPauseGuard() {
        if (pauseGuard != null) {
            pauseGuard.clear();
        }
    }

    /**
     * Throws NullPointerException if no pause change has happened yet; guard the call with
     * hasPauseGuard.
     */
    public void enforcePause(GameSession active) {
        pauseGuard.enforce(active);
    }

    public void reanchorPausedParticipant(UUID id) {
        if (pauseGuard != null) {
            pauseGuard.reanchor(id);
        }
    }

    public AdminResult pauseMatch(boolean paused, AdminActor actor) {
        usingServerThread.run();
        GameSession active = requireSession.get();
        if (!healthyMatch.test(active)) {
            return AdminResult.rejected(AdminResult.Code.FAILED, "match_faulted");
        }
        // A request for the state the match is already in goes straight to the session. The guard
        // is never touched, so the session alone decides how a repeated pause or resume is
        // reported.
        if (paused == active.paused()) {
            return active.setPaused(paused, server.getTickCount(), actor);
        }
        // A pause is only allowed where the session reports a pause boundary. Resuming has no such
        // restriction.
        if (paused && !active.canPause()) {
            return AdminResult.rejected(AdminResult.Code.LOCKED, "pause_boundary_required");
        }
        if (pauseGuard == null) {
            pauseGuard = new PausedParticipantGuard(server);
        }
        // Anchors are captured before the session flips to paused, so they record positions from
        // the moment just before the pause.
        if (paused) {
            pauseGuard.prepareAnchors(active);
        }
        AdminResult result = active.setPaused(paused, server.getTickCount(), actor);
        // The prepared anchors are only activated if the session actually changed state. Each
        // participant's pending thrown items are then discarded through MatchThrowService. If the
        // pause is refused, the prepared anchors stay in the guard.
        if (paused && result.changed()) {
            pauseGuard.enterPreparedPause();
            for (GamePlayer participant : active.players()) {
                itemThrows.discard(participant.id());
            }
        } else if (!paused) {
            pauseGuard.clear();
        }
        return result;
    }

    public AdminResult setPlayerRole(
            UUID player,
            String roleId,
            TeamPolicy policy,
            AdminActor actor,
            String reason) {
        usingServerThread.run();
        // Uses the nullable supplier so that a missing match becomes an UNAVAILABLE result rather
        // than going through requireSession.
        GameSession active = session.get();
        if (active == null) {
            return AdminResult.rejected(
                    AdminResult.Code.UNAVAILABLE,
                    "ACTIVE_MATCH_REQUIRED");
        }
        if (!healthyMatch.test(active)) {
            return AdminResult.rejected(AdminResult.Code.FAILED, "MATCH_UNHEALTHY");
        }
        return active.adminRoles().set(
                player,
                roleId,
                policy,
                actor,
                reason);
    }

    public AdminResult chooseAdminDecision(
            AdminActor actor,
            UUID owner,
            UUID token,
            Supplier<AbilityTarget> parser) {
        usingServerThread.run();
        GameSession active = requireSession.get();
        if (!healthyMatch.test(active)) {
            return AdminResult.rejected(AdminResult.Code.FAILED, "match_faulted");
        }
        // The parser supplier is handed on unevaluated, so the decision service decides whether
        // and when the target is parsed.
        return active.adminDecisions().choose(actor, owner, token, parser);
    }

    public AdminResult recoverAdminDecision(AdminActor actor, UUID owner, UUID token) {
        usingServerThread.run();
        GameSession active = requireSession.get();
        if (!healthyMatch.test(active)) {
            return AdminResult.rejected(AdminResult.Code.FAILED, "match_faulted");
        }
        return active.adminDecisions().recover(actor, owner, token);
    }

    /**
     * Reports whether forceNightProgress would have work to do. During NIGHT_SELECTION, resolution
     * must be stable and inputs not frozen. During NIGHT_RESOLUTION, a prompt must be pending. Any
     * other phase, a paused match or an unhealthy match gives false.
     */
    public boolean canForceNightProgress() {
        GameSession active = session.get();
        if (!healthyMatch.test(active) || active.paused()) {
            return false;
        }
        return switch (active.phase()) {
            case NIGHT_SELECTION ->
                active.resolution().stable() && !active.actions().inputsFrozen();
            case NIGHT_RESOLUTION -> active.prompts().hasPending();
            default -> false;
        };
    }

    public List<AuditEntry> auditEntries() {
        // Reads the supplier twice. A missing session yields an empty immutable list.
        return session.get() == null ? List.of() : session.get().auditEntries();
    }

    /**
     * The checks run in a fixed order (faulted, then paused, then unsettled resolution), so the
     * first one that fails decides which GameRuleException code is thrown.
     */
    public void skipPhase() {
        GameSession active = requireSession.get();
        if (!healthyMatch.test(active)) {
            throw new GameRuleException("MATCH_FAULTED");
        }
        if (active.paused()) {
            throw new GameRuleException("MATCH_PAUSED");
        }
        if (!active.resolution().stable()) {
            throw new GameRuleException("RESOLUTION_UNSETTLED");
        }
        active.skipPhase();
    }

    /**
     * In NIGHT_SELECTION this closes selection outright. In NIGHT_RESOLUTION it forces pending
     * prompts by their policy. Every other phase throws. Views are published to everyone only if
     * no branch threw.
     */
    public void forceNightProgress() {
        GameSession active = requireSession.get();
        if (!healthyMatch.test(active)) {
            throw new GameRuleException("MATCH_FAULTED");
        }
        if (active.paused()) {
            throw new GameRuleException("MATCH_PAUSED");
        }
        switch (active.phase()) {
            case NIGHT_SELECTION -> active.forceCloseNightSelection();
            case NIGHT_RESOLUTION -> {
                if (!active.prompts().hasPending()) {
                    throw VeiledOperationException.translated(
                            "error.veiled.game.night_not_awaiting_prompt");
                }
                int forced = active.prompts().forceResolveAccordingToPolicy();
                // A zero count means prompts were pending but none could be resolved without a
                // real choice. In that case the method throws and no audit entry is written.
                if (forced == 0) {
                    throw VeiledOperationException.translated(
                            "error.veiled.game.prompt_recovery_requires_choice");
                }
                // The audit detail is the forced count as text; for example, three forced prompts
                // are recorded as "3".
                active.audit("admin_force_night_prompts", Integer.toString(forced));
            }
            default -> throw VeiledOperationException.translated(
                    "error.veiled.game.not_waiting_for_night_input");
        }
        active.views().publishAll();
    }

    /**
     * Unlike the other result-returning methods, a wrong phase throws here instead of being
     * rejected. An unhealthy match or unsettled resolution is still returned as a FAILED or LOCKED
     * result.
     */
    public AdminResult forceNightPlayer(UUID playerId, AdminActor actor) {
        usingServerThread.run();
        GameSession active = requireSession.get();
        if (!healthyMatch.test(active)) {
            return AdminResult.rejected(AdminResult.Code.FAILED, "match_faulted");
        }
        if (active.phase() != MatchPhase.NIGHT_SELECTION) {
            throw VeiledOperationException.translated(
                    "error.veiled.game.not_waiting_for_night_input");
        }
        if (!active.resolution().stable()) {
            return AdminResult.rejected(AdminResult.Code.LOCKED, "resolution_unsettled");
        }
        // Only decisions whose reference is a night decision are skipped; the player's other
        // pending decisions are left alone.
        List<AdminDecisionService.Pending> pending = active.adminDecisions().pending(playerId)
                .stream()
                .filter(value -> value.descriptor().reference() instanceof AdminDecisionRef.Night)
                .toList();
        // A one-element array, because the lambda passed to mutate cannot assign a local counter.
        int[] changed = {0};
        // All skips run inside one views mutation rather than one mutation per decision.
        active.views().mutate(() -> {
            for (AdminDecisionService.Pending decision : pending) {
                if (active.adminDecisions().emergencySkip(
                        actor,
                        playerId,
                        decision.token()).changed()) {
                    changed[0]++;
                }
            }
        });
        // For example, if two of three pending night decisions report a change, the result is
        // "night_skipped". If none changed, or none were pending, it is "no_missing_decisions".
        return changed[0] == 0
                ? AdminResult.unchanged("no_missing_decisions")
                : AdminResult.applied("night_skipped");
    }

    public AdminResult forceNightPlayer(UUID playerId) {
        // Server-initiated overload that supplies an AdminActor built from null and the label
        // "server".
        return forceNightPlayer(playerId, new AdminActor(null, "server"));
    }

    public AdminResult addDiscussionTime(long seconds, AdminActor actor) {
        usingServerThread.run();
        GameSession active = requireSession.get();
        if (!healthyMatch.test(active)) {
            return AdminResult.rejected(AdminResult.Code.FAILED, "match_faulted");
        }
        long ticks;
        try {
            // 20 server ticks per second
            ticks = Math.multiplyExact(seconds, VeiledTicks.SECOND);
        } catch (ArithmeticException invalid) {
            return AdminResult.rejected(AdminResult.Code.INVALID, "invalid_duration");
        }
        return active.extendDiscussion(ticks, actor);
    }

    public AdminResult returnPlayer(UUID id) {
        usingServerThread.run();
        GameSession active = session.get();
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        // Every reason a player cannot be returned collapses into the same UNAVAILABLE
        // "position_unavailable" result. The reasons include no or finished match, a terminating
        // match, being offline, not taking part, being disconnected, having no assignment, or
        // being outside the match level.
        if (active == null
                || active.finished()
                || matchTerminating.getAsBoolean()
                || player == null
                || active.findPlayer(id) == null
                || !active.player(id).connected()
                || active.positionController().assignment(id) == null
                || !inMatchLevel.test(player)) {
            return AdminResult.rejected(AdminResult.Code.UNAVAILABLE, "position_unavailable");
        }
        active.positionController().forceIntoPosition(List.of(id));
        // After the teleport, the paused anchor is moved to the new position so pause enforcement
        // holds the player there and does not pull them back. Only that player's view is
        // republished.
        reanchorPausedParticipant(id);
        active.views().publish(id);
        return AdminResult.applied("player_returned");
    }
}
