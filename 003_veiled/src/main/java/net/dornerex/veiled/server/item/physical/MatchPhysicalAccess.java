/*
 * Static checks on whether a server player may act on match items in the world at this moment.
 * participant is the base check: non-null arguments, no private-waiting restriction, match
 * mutations allowed, the active match level, not a spectator, allowed by observer policy, and
 * listed in the session. The other predicates build on it by also requiring player inputs and a
 * phase condition.
 */
package net.dornerex.veiled.server.item.physical;

import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.observer.ObserverInteractionPolicy;
import net.minecraft.server.level.ServerPlayer;

/** Live-state predicates for physical world interaction. */
public final class MatchPhysicalAccess {
    /**
     * Holds static predicates only, so it is never instantiated.
     */
    private MatchPhysicalAccess(){}

    public static boolean participant(GameManager manager, GameSession session, ServerPlayer player){
        // The null checks come first because every later condition dereferences these arguments.
        return manager != null && session != null && player != null && !manager.privateWaitingRestricted(player)
            && manager.matchMutationsAllowed(session) && manager.isActiveMatchLevel(player.level())
            && !player.isSpectator() && ObserverInteractionPolicy.mayInteract(player, manager)
            && session.findPlayer(player.getUUID()) != null;
    }

    /** Participation while player inputs are allowed. */
    public static boolean mutation(GameManager manager, GameSession session, ServerPlayer player){
        return participant(manager, session, player) && manager.playerInputsAllowed(session);
    }

    /** Participation with player inputs allowed during the free-day phase. */
    public static boolean duringFreeDay(GameManager manager, GameSession session, ServerPlayer player){
        // Unlike mutation, this holds only in the FREE_DAY phase.
        return participant(manager, session, player) && manager.playerInputsAllowed(session) && session.phase() == MatchPhase.FREE_DAY;
    }

    /** Shop inventory access is stricter than ordinary match participation. */
    public static boolean canShop(GameManager manager, GameSession session, ServerPlayer player){
        // Every phase except STARTING and GAME_END passes, so shopping is not limited to the free
        // day.
        return participant(manager, session, player) && manager.playerInputsAllowed(session)
            && session.phase() != MatchPhase.STARTING && session.phase() != MatchPhase.GAME_END;
    }
}
