package net.dornerex.veiled.server.presentation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.payload.setup.room.LobbySetupAccessPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Delivers lobby metadata and the setup/inventory access flags with a bounded retry cadence.
 */
public final class LobbySetupAccessPublisher {
    /**
     * 100 ticks is about five seconds at the standard 20 ticks per second. Unchanged flags are
     * resent at this interval.
     */
    private static final long ACCESS_REFRESH_TICKS = 100L;
    private static final long ACCESS_RETRY_TICKS = 20L;

    private final Map<UUID, ClientAccessDelivery> lobbySetupAccess = new HashMap<>();
    private final Map<UUID, Long> lobbyAccessRetryAfter = new HashMap<>();
    private final MinecraftServer server;
    private final Consumer<ServerPlayer> publishRoom;
    private final Predicate<ServerPlayer> canOpenLobbySetup;
    private final Predicate<ServerPlayer> inventoryRestricted;
    private final MatchPacketSender send;

    /**
     * Creates a publisher for one server's players.
     *
     * @param server active server supplying the player list and tick clock
     * @param publishRoom room metadata sender
     * @param canOpenLobbySetup check for the setup eligibility flag
     * @param inventoryRestricted check for the inventory restriction flag
     * @param send custom-payload sender
     */
    public LobbySetupAccessPublisher(MinecraftServer server, Consumer<ServerPlayer> publishRoom,
                                     Predicate<ServerPlayer> canOpenLobbySetup,
                                     Predicate<ServerPlayer> inventoryRestricted, MatchPacketSender send) {
        this.server = server;
        this.publishRoom = publishRoom;
        this.canOpenLobbySetup = canOpenLobbySetup;
        this.inventoryRestricted = inventoryRestricted;
        this.send = send;
    }

    /**
     * Publishes room data and resends the access flags when they changed or the refresh interval elapsed.
     */
    public void publish() {
        long now = server.getTickCount();
        HashSet<UUID> online = new HashSet<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            UUID id = p.getUUID();
            online.add(id);
            // If room publishing throws, the failure is logged and this player's access flags are
            // still processed. Their stored state stays because the id is already marked online.
            try {
                publishRoom.accept(p);
            } catch (RuntimeException exception) {
                Veiled.LOGGER.warn("Could not publish room data to player {}", id, exception);
            }
            ClientAccess state = new ClientAccess(
                    canOpenLobbySetup.test(p),
                    inventoryRestricted.test(p));
            ClientAccessDelivery delivery = lobbySetupAccess.get(id);
            boolean changed = delivery == null || !state.equals(delivery.state());
            // Example: flags first sent at tick 40 are resent at tick 140 even if unchanged.
            boolean refresh = delivery == null || now - delivery.sentTick() >= ACCESS_REFRESH_TICKS;
            // A pending retry blocks sending until its tick, even when the flags changed or a
            // refresh is due. Long.MIN_VALUE as the default means no block.
            if ((!changed && !refresh) || now < lobbyAccessRetryAfter.getOrDefault(id, Long.MIN_VALUE)) {
                continue;
            }
            try {
                send.send(p, new LobbySetupAccessPayload(
                        state.setupAllowed(), state.inventoryRestricted()));
                // Delivery is recorded only after a successful send, so a failed send stays
                // changed or due and is retried.
                lobbySetupAccess.put(id, new ClientAccessDelivery(state, now));
                lobbyAccessRetryAfter.remove(id);
            } catch (RuntimeException exception) {
                // Example: a failure at tick 500 allows the next attempt at tick 520.
                lobbyAccessRetryAfter.put(id, now + ACCESS_RETRY_TICKS);
                Veiled.LOGGER.warn("Could not publish lobby setup access to player {}", id, exception);
            }
        }
        // Forgets delivery and retry state for players no longer online, so a rejoin resends
        // immediately.
        lobbySetupAccess.keySet().retainAll(online);
        lobbyAccessRetryAfter.keySet().retainAll(online);
    }

    /**
     * Forgets transient delivery state for a disconnected player.
     */
    public void disconnected(UUID player) {
        lobbySetupAccess.remove(player);
        lobbyAccessRetryAfter.remove(player);
    }

    private record ClientAccess(boolean setupAllowed, boolean inventoryRestricted) {
    }

    private record ClientAccessDelivery(ClientAccess state, long sentTick) {
    }
}
