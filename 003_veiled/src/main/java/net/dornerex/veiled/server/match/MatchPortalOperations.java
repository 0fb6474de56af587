/*
 * Decides whether a player may use a match portal block and carries out knocks, portal operations
 * and door-tool uses, looking up the current ActiveMatch through the supplier on each call instead
 * of holding it. Whether the session accepts player input, and whether a player is observing, come
 * from injected predicates. portalInteractionDecision is the rule chain that mayUseMatchPortal
 * folds into a boolean, while the knock, operate and door-tool paths run their own guards before
 * delegating to the match's portal states, portal access or DoorToolService.
 */
package net.dornerex.veiled.server.match;

import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.infrastructure.acoustic.access.PortalInteractionDecision;
import net.dornerex.veiled.server.item.physical.DoorToolService;
import net.dornerex.veiled.server.lifecycle.ActiveMatch;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Resolves and executes portal interactions for the currently active match. */
public final class MatchPortalOperations {
    private final Supplier<ActiveMatch> activeMatch;
    private final Predicate<GameSession> playerInputsAllowed;
    private final Predicate<UUID> observing;
    public MatchPortalOperations(Supplier<ActiveMatch> activeMatch, Predicate<GameSession> playerInputsAllowed, Predicate<UUID> observing) {
        this.activeMatch = activeMatch; this.playerInputsAllowed = playerInputsAllowed; this.observing = observing;
    }
    /**
     * Uses the player's current position as the interaction origin.
     */
    public boolean mayUseMatchPortal(ServerPlayer player, ServerLevel level, BlockPos position) { return mayUseMatchPortal(player, level, position, player.position()); }
    public boolean mayUseMatchPortal(ServerPlayer player, ServerLevel level, BlockPos position, Vec3 origin) {
        var decision = portalInteractionDecision(player, level, position, origin);
        // ALLOW and UNRESTRICTED both let the player through; NIGHT_LOCKED and ACCESS_DENIED
        // refuse.
        return decision == PortalInteractionDecision.ALLOW || decision == PortalInteractionDecision.UNRESTRICTED;
    }
    public PortalInteractionDecision portalInteractionDecision(ServerPlayer player, ServerLevel level, BlockPos position) { return portalInteractionDecision(player, level, position, player.position()); }
    /**
     * Checks run in a fixed order and the first hit wins: no match, another level or no portal
     * access gives UNRESTRICTED; blocked input gives ACCESS_DENIED even for unprotected blocks; a
     * night lock beats the phase rules; outside FREE_DAY and RETURN_HOME, or off a protected
     * boundary, the block is UNRESTRICTED. For example, a protected door in FREE_DAY with input
     * allowed and no lock ends in ALLOW or ACCESS_DENIED depending on mayOperate.
     */
    public PortalInteractionDecision portalInteractionDecision(ServerPlayer player, ServerLevel level, BlockPos position, Vec3 origin) {
        ActiveMatch active = activeMatch.get();
        if (active == null || active.runtime().world().level() != level || active.portalAccess() == null) return PortalInteractionDecision.UNRESTRICTED;
        if (!playerInputsAllowed.test(active.session())) return PortalInteractionDecision.ACCESS_DENIED;
        if (active.portalStates() != null && active.portalStates().isNightLocked(position)) return PortalInteractionDecision.NIGHT_LOCKED;
        MatchPhase phase = active.session().phase();
        if (phase != MatchPhase.FREE_DAY && phase != MatchPhase.RETURN_HOME) return PortalInteractionDecision.UNRESTRICTED;
        if (!active.portalAccess().isProtectedBoundary(position)) return PortalInteractionDecision.UNRESTRICTED;
        // When portal states exist they decide, given the portal access; otherwise the portal
        // access alone decides.
        boolean ordinary = active.portalStates() == null
            ? active.portalAccess().mayOperate(player, position, origin)
            : active.portalStates().mayOperate(player, position, origin, active.portalAccess());
        return ordinary ? PortalInteractionDecision.ALLOW : PortalInteractionDecision.ACCESS_DENIED;
    }
    public boolean knockOnMatchDoor(ServerPlayer player, BlockPos position) {
        // Observers can never knock; this is tested before any match lookup.
        if (observing.test(player.getUUID())) return false;
        ActiveMatch active = activeMatch.get();
        // The short-circuit chain reaches knock only when input is allowed, portal access exists,
        // the player is in the match level and the block is within interaction range with no added
        // margin.
        return active != null && playerInputsAllowed.test(active.session()) && active.portalAccess() != null && active.runtime().world().level() == player.level() && player.isWithinBlockInteractionRange(position, 0.0) && active.portalAccess().knock(player, position);
    }
    public InteractionResult operateMatchPortal(ServerPlayer player, ServerLevel level, BlockHitResult hit) {
        ActiveMatch active = activeMatch.get();
        // Returns PASS rather than FAIL when any precondition is missing, leaving the interaction
        // to other handlers.
        if (active == null || !playerInputsAllowed.test(active.session()) || active.runtimeMap().level() != level || active.portalStates() == null || active.portalAccess() == null) return InteractionResult.PASS;
        return active.portalStates().operate(player, hit, active.portalAccess());
    }
    public InteractionResult useMatchDoorTool(ServerPlayer player, ServerLevel level, InteractionHand hand, BlockHitResult hit) {
        ActiveMatch active = activeMatch.get();
        // FAIL only when the hit is in the match level while input is blocked; with no match, or
        // in another level, the tool is still passed to DoorToolService.
        if (active != null && active.runtimeMap().level() == level && !playerInputsAllowed.test(active.session())) return InteractionResult.FAIL;
        // Each match-dependent argument is null when no match is active.
        return DoorToolService.use(player, level, hand, hit, active == null ? null : active.session(), active == null ? null : active.portalStates(), active == null ? null : active.portalAccess(), active == null ? null : active.runtimeMap().level());
    }
}
