package net.dornerex.veiled.server.presentation;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.payload.match.MatchClientLifecycle;
import net.dornerex.veiled.network.payload.match.MatchLifecyclePayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Broadcasts and replays the client gameplay lifecycle with duplicate state changes suppressed
 * while periodically refreshing all players.
 */
public final class MatchClientLifecyclePublisher {
    private static final long LIFECYCLE_REFRESH_TICKS = 100L;

    private final MinecraftServer server;
    private final MatchPacketSender send;
    private final Consumer<UUID> retainResultReference;
    /**
     * Incremented on every change of lifecycle or match id. Payloads for different states
     * therefore carry different revisions.
     */
    private long lifecycleRevision;
    /**
     * Long.MIN_VALUE means nothing has been broadcast yet, or a rebroadcast is forced. Either way
     * the next publish sends.
     */
    private long lastLifecycleBroadcastTick = Long.MIN_VALUE;
    private MatchClientLifecycle publishedLifecycle = MatchClientLifecycle.WAITING;
    private UUID lifecycleMatchId;

    /**
     * Creates a publisher for the active server's players.
     *
     * @param server server supplying players and tick clock
     * @param send packet sender
     * @param retainResultReference consumer retaining the ended match identifier
     */
    public MatchClientLifecyclePublisher(MinecraftServer server, MatchPacketSender send,
                                         Consumer<UUID> retainResultReference) {
        this.server = server;
        this.send = send;
        this.retainResultReference = retainResultReference;
    }

    /**
     * Publishes a state change immediately and repeats the current state on the configured cadence.
     */
    public void publish(MatchClientLifecycle lifecycle, UUID matchId) {
        // Objects.equals allows a null match id, so a lifecycle without a match compares
        // correctly.
        boolean changed = publishedLifecycle != lifecycle
                || !Objects.equals(lifecycleMatchId, matchId);
        if (changed) {
            publishedLifecycle = lifecycle;
            lifecycleMatchId = matchId;
            lifecycleRevision++;
        }
        long now = server.getTickCount();
        // Example: last broadcast at tick 200. An unchanged call at tick 299 is skipped, and one
        // at tick 300 rebroadcasts.
        boolean refresh = lastLifecycleBroadcastTick == Long.MIN_VALUE
                || now - lastLifecycleBroadcastTick >= LIFECYCLE_REFRESH_TICKS;
        if (!changed && !refresh) return;

        MatchLifecyclePayload payload = new MatchLifecyclePayload(
                matchId, lifecycleRevision, lifecycle);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // A failure for one player is logged and does not stop delivery to the others. That
            // player waits for the next change or refresh.
            try {
                send.send(player, payload);
            } catch (RuntimeException failure) {
                Veiled.LOGGER.warn(
                        "Lifecycle revision {} could not be sent to {}", lifecycleRevision, player.getUUID(), failure);
            }
        }
        // The broadcast tick advances even when some sends failed.
        lastLifecycleBroadcastTick = now;
    }

    /**
     * Sends the current lifecycle to one player.
     */
    public void send(ServerPlayer player) {
        // Failures here are not caught and reach the caller.
        ServerPlayNetworking.send(player,
                new MatchLifecyclePayload(lifecycleMatchId, lifecycleRevision, publishedLifecycle));
    }

    /**
     * Returns the current lifecycle match identifier.
     */
    public UUID matchId() {
        return lifecycleMatchId;
    }

    /**
     * Retains the ended match's result reference and marks its lifecycle for refresh.
     */
    public void recordEndedMatch(UUID matchId) {
        retainResultReference.accept(matchId);
        // The revision changes only when the match id differs. The published lifecycle state is
        // left as it was.
        if (!Objects.equals(lifecycleMatchId, matchId)) {
            lifecycleMatchId = matchId;
            lifecycleRevision++;
        }
        // Forces the next publish call to broadcast even if nothing else changed.
        lastLifecycleBroadcastTick = Long.MIN_VALUE;
    }
}
