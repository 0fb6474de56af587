/*
 * Captures, on the server thread, what observer rules need to judge one player: the room epoch,
 * the active session, the player's audience entry, connection and level checks, evacuation and
 * termination state, and administrator permission. Each piece comes from a supplier or predicate
 * given at construction, so this class holds no match state of its own and every capture reads
 * current values. The portal feedback helper it owns reads its frames back through this same
 * source.
 */
package net.dornerex.veiled.server.observer;

import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.mixin.hosting.HostingCommonConnectionAccess;
import net.dornerex.veiled.server.audience.MatchAudienceService;
import net.dornerex.veiled.server.audience.ObserverEntry;
import net.dornerex.veiled.server.runtime.VeiledPermissions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class ObserverInteractionServices implements ObserverAccessSource {
    private final MinecraftServer server;
    private final Supplier<UUID> roomEpoch;
    private final Supplier<GameSession> session;
    private final MatchAudienceService observers;
    private final Predicate<Level> currentMatchLevel;
    private final Predicate<UUID> evacuationPending;
    private final Predicate<GameSession> matchTerminating;
    /**
     * Built with this instance as its access source, so portal feedback judges players with
     * exactly the frames capture produces.
     */
    private final ObserverPortalFeedback portalFeedback = new ObserverPortalFeedback(this);

    public ObserverInteractionServices(
            MinecraftServer server,
            Supplier<UUID> roomEpoch,
            Supplier<GameSession> session,
            MatchAudienceService observers,
            Predicate<Level> currentMatchLevel,
            Predicate<UUID> evacuationPending,
            Predicate<GameSession> matchTerminating) {
        this.server = server;
        this.roomEpoch = roomEpoch;
        this.session = session;
        this.observers = observers;
        this.currentMatchLevel = currentMatchLevel;
        this.evacuationPending = evacuationPending;
        this.matchTerminating = matchTerminating;
    }

    @Override
    public ObserverAccessFrame capture(ServerPlayer player) {
        // Callers on other threads must schedule onto the server thread first; otherwise this
        // throws rather than reading session state off-thread.
        if (!server.isSameThread()) {
            throw new IllegalStateException("Observer access must be captured on the server thread");
        }
        UUID id = player.getUUID();
        GameSession active = session.get();
        ObserverEntry entry = observers.find(id).orElse(null);
        // The connection flag holds only when the player is the very instance the player list
        // registers for this UUID and its underlying connection is still open, so a stale player
        // object reads as disconnected. Termination is tested only when a session exists.
        return new ObserverAccessFrame(
                roomEpoch.get(),
                active,
                entry,
                server.getPlayerList().getPlayer(id) == player
                        && player.connection != null
                        && ((HostingCommonConnectionAccess) player.connection).veiled$connection()
                                .isConnected(),
                currentMatchLevel.test(player.level()),
                evacuationPending.test(id),
                active != null && matchTerminating.test(active),
                VeiledPermissions.canAdminister(player.createCommandSourceStack()));
    }

    public ObserverPortalFeedback portalFeedback() {
        return portalFeedback;
    }
}
