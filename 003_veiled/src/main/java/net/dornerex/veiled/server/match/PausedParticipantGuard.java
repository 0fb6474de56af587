/*
 * Holds connected participants in place while a match is paused. prepareAnchors records each
 * connected, online participant's level, position and rotation. enterPreparedPause then switches
 * enforcement on, and it fails unless the prepared session is paused. enforce runs repeatedly: it
 * clears everything when the session changes or is no longer paused. Otherwise it stops each held
 * player's motion and teleports them back when they drift or change level. Players who go offline
 * lose their anchor and are anchored afresh where they reappear.
 */
package net.dornerex.veiled.server.match;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps connected participants stationary while a match is paused.
 */
public final class PausedParticipantGuard {
    private final MinecraftServer server;
    private record Anchor(ServerLevel level, Vec3 position, float yaw, float pitch) {}
    private final Map<UUID, Anchor> anchors = new HashMap<>();
    private GameSession session;
    private boolean entered;

    public PausedParticipantGuard(MinecraftServer server) { this.server = server; }

    public void prepareAnchors(GameSession active) {
        // Anchors are built in a separate map and swapped in afterwards, and entered is reset, so
        // enforcement waits for enterPreparedPause again.
        var prepared = new HashMap<UUID, Anchor>();
        for (GamePlayer participant : active.players()) {
            var player = server.getPlayerList().getPlayer(participant.id());
            if (player != null && participant.connected()) {
                prepared.put(participant.id(), new Anchor(player.level(), player.position(),
                        player.getYRot(), player.getXRot()));
            }
        }
        anchors.clear(); anchors.putAll(prepared); session = active; entered = false;
    }

    public void enterPreparedPause() {
        // Requires a prepared session that is still paused; otherwise entering fails with
        // IllegalStateException.
        if (session == null || !session.paused()) throw new IllegalStateException("No prepared paused match");
        entered = true;
    }

    /** Holds connected players at their anchors, purges absent players, and clears when inactive. */
    public void enforce(GameSession active) {
        // Any other session instance, or a session that has resumed, drops all anchors, so
        // enforcement needs a new prepareAnchors.
        if (session != active || !active.paused()) { clear(); return; }
        // Before the pause is entered, anchors exist but players may still move.
        if (!entered) return;
        for (GamePlayer participant : active.players()) {
            var player = server.getPlayerList().getPlayer(participant.id());
            // Dropping the anchor of an absent or disconnected player means that on return they
            // are anchored where they reappear, not at their old spot.
            if (player == null || !participant.connected()) { anchors.remove(participant.id()); continue; }
            // reanchor only stores an anchor while the session is paused and the id is a
            // participant, which both hold here.
            if (!anchors.containsKey(participant.id())) reanchor(participant.id());
            var anchor = anchors.get(participant.id());
            // Motion is zeroed on every pass, even when no teleport is needed.
            player.setDeltaMovement(Vec3.ZERO);
            // A squared distance of 1.0E-6 equals a drift of 0.001 blocks, so tiny float
            // differences do not cause a teleport on every pass.
            if (player.level() != anchor.level() || player.position().distanceToSqr(anchor.position()) > 1.0E-6) {
                player.teleportTo(anchor.level(), anchor.position().x, anchor.position().y, anchor.position().z,
                        Set.of(), anchor.yaw(), anchor.pitch(), true);
            }
        }
    }

    /** Records the player's current position and rotation as their anchor while paused. */
    public void reanchor(UUID id) {
        // Does not check entered, so anchors can be replaced between preparation and entering the
        // pause.
        if (session == null || !session.paused() || session.findPlayer(id) == null) return;
        var player = server.getPlayerList().getPlayer(id);
        if (player != null) {
            anchors.put(id, new Anchor(player.level(), player.position(), player.getYRot(), player.getXRot()));
        }
    }

    public void clear() { anchors.clear(); session = null; entered = false; }
}
