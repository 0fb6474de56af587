/*
 * Tells an observer, through a short on-screen hint, that they can sneak through the portal at the
 * given position. It captures an access frame through the shared source and sends nothing unless
 * every check passes.
 */
package net.dornerex.veiled.server.observer;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.config.model.VeiledTicks;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.network.payload.gameplay.feedback.InteractionFeedbackPayload;
import net.dornerex.veiled.server.audience.ObserverEntry;
import net.dornerex.veiled.world.spatial.ObserverPortalCollisionPolicy;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

public final class ObserverPortalFeedback {
    private final ObserverAccessSource access;

    ObserverPortalFeedback(ObserverAccessSource access) {
        this.access = access;
    }

    public void sendIfApplicable(ServerPlayer player, BlockPos position) {
        ObserverAccessFrame frame = access.capture(player);
        GameSession session = frame.session();
        ObserverEntry entry = frame.entry();
        // Silent for players without an open registered connection, without a session or entry,
        // with an administrative entry or one tied to another match, with evacuation pending,
        // outside the match level, while the match ends, or where the block is not a passable
        // portal.
        if (!frame.currentConnection()
                || session == null
                || entry == null
                || entry.administrative()
                || !entry.matchId().equals(session.matchId())
                || frame.evacuationPending()
                || !frame.currentMatchLevel()
                || frame.matchTerminating()
                || !ObserverPortalCollisionPolicy.isPassablePortal(player.level().getBlockState(position))) {
            return;
        }
        // The hint is a translation key shown for three seconds, tagged with the current match id.
        ServerPlayNetworking.send(
                player,
                new InteractionFeedbackPayload(
                        session.matchId().value(),
                        "message.veiled.observe.sneak_through",
                        VeiledTicks.seconds(3L)));
    }
}
