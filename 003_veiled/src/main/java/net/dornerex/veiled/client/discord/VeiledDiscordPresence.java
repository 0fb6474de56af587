/*
 * Keeps Discord rich presence in step with the client's state. Game callbacks compute a desired
 * PresenceSnapshot on the calling thread. A single daemon thread polls once a second, connects on
 * demand and sends a snapshot only when it differs from the last one published. After a failure it
 * drops the connection and backs off exponentially. close sets a stop flag and hands the
 * connection teardown to that same thread.
 */
package net.dornerex.veiled.client.discord;

import fun.crashsystem.jdrpc.DiscordIPC;
import fun.crashsystem.jdrpc.DiscordIPCConfig;
import fun.crashsystem.jdrpc.activity.Activity;
import fun.crashsystem.jdrpc.activity.ActivityType;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;

public final class VeiledDiscordPresence {
    private static final long DISCORD_APPLICATION_ID = 0L;
    private static final long INITIAL_RETRY_NANOS = TimeUnit.SECONDS.toNanos(5);
    private static final long MAXIMUM_RETRY_NANOS = TimeUnit.SECONDS.toNanos(60);
    private static final long COMMAND_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(5);

    private static ScheduledExecutorService executor;
    /**
     * Volatile because callbacks write it while publish reads it on the executor thread; null
     * means the activity should be cleared.
     */
    private static volatile PresenceSnapshot desired = PresenceFormatter.menu();
    private static volatile boolean stopping;
    /**
     * Set once lobby or game data arrives, after which client ticks stop overriding the desired
     * presence until onDisconnect.
     */
    private static boolean veiledConnected;
    private static int waitingPlayers;
    private static UUID activeMatch;
    private static LastMatchPresence lastMatch;
    private static DiscordIPC discord;
    /**
     * Last snapshot actually sent; reset to null whenever the connection is opened or closed so
     * the next pass sends again.
     */
    private static PresenceSnapshot published;
    private static long nextAttemptNanos;
    /**
     * Current backoff, doubled after each failure and reset after any pass without an exception.
     */
    private static long retryDelayNanos = INITIAL_RETRY_NANOS;

    private VeiledDiscordPresence() { }

    public static void initialize() {
        executor = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "Veiled-Discord");
            thread.setDaemon(true);
            return thread;
        });
        // A fixed one-second delay between runs; real sends are throttled further by
        // nextAttemptNanos.
        executor.scheduleWithFixedDelay(VeiledDiscordPresence::publish, 0, 1, TimeUnit.SECONDS);
    }

    public static void onClientTick(Minecraft client) {
        if (veiledConnected) return;
        // Without lobby or game data, the menu presence shows at the title screen or with no level
        // loaded; any other state clears the activity through a null snapshot.
        desired = client.level == null || client.gui.screen() instanceof TitleScreen
                ? PresenceFormatter.menu() : null;
    }

    public static void onLobbyCount(int waiting) {
        veiledConnected = true;
        waitingPlayers = Math.max(0, waiting);
        if (activeMatch == null) desired = PresenceFormatter.lobby(waitingPlayers, lastMatch);
    }

    public static void onGameView(PlayerGameView view) {
        veiledConnected = true;
        // A different match id discards the previous last-match summary before the new match is
        // tracked.
        if (!view.matchId().equals(activeMatch)) lastMatch = null;
        activeMatch = view.matchId();
        if (view.result() != null) {
            lastMatch = PresenceFormatter.result(view);
            // A finished match is shown as lobby presence that carries its result.
            desired = PresenceFormatter.lobby(waitingPlayers, lastMatch);
        } else {
            desired = PresenceFormatter.game(view);
        }
    }

    public static void onSessionEnded(UUID matchId) {
        // End notices for any match other than the active one are ignored.
        if (!matchId.equals(activeMatch)) return;
        activeMatch = null;
        desired = PresenceFormatter.lobby(waitingPlayers, lastMatch);
    }

    public static void onDisconnect() {
        veiledConnected = false;
        waitingPlayers = 0;
        activeMatch = null;
        lastMatch = null;
        desired = PresenceFormatter.menu();
    }

    private static void publish() {
        // Skips while stopping, or while a command interval or a retry backoff is still running.
        if (stopping || System.nanoTime() < nextAttemptNanos) return;
        try {
            // The library's own reconnect is off; after a failure the connection is discarded here
            // and recreated on the next attempt.
            if (discord == null) discord = DiscordIPC.create(DiscordIPCConfig.builder()
                    .clientId(DISCORD_APPLICATION_ID).reconnect(false).build());
            if (!discord.isConnected()) {
                // Clearing published forces the current snapshot to be resent once connected.
                published = null;
                discord.connect();
            }
            // desired is read once, so the comparison, the send and published all refer to the
            // same snapshot.
            PresenceSnapshot snapshot = desired;
            if (!Objects.equals(snapshot, published)) {
                if (snapshot == null) {
                    discord.clearActivity();
                } else {
                    discord.setActivity(new Activity.Builder()
                            .setType(ActivityType.PLAYING)
                            .setDetails(snapshot.details())
                            .setState(snapshot.state())
                            .setLargeImage(snapshot.imageKey(), "Veiled")
                            .addButton("Get the game", "https://get-the-game.example")
                            .build());
                }
                published = snapshot;
                // Waits before sending the next activity update.
                nextAttemptNanos = System.nanoTime() + COMMAND_INTERVAL_NANOS;
            }
            // Any pass without an exception, including one that sent nothing, resets the backoff.
            retryDelayNanos = INITIAL_RETRY_NANOS;
        } catch (Exception e) {
            Veiled.LOGGER.debug("Discord presence unavailable; retrying in {} seconds",
                    retryDelayNanos / 1_000_000_000, e);
            // Drops the connection so the next attempt creates a fresh one.
            closeConnection();
            nextAttemptNanos = System.nanoTime() + retryDelayNanos;
            // Successive failures wait 5, 10, 20 and 40 seconds, then stay capped at 60.
            retryDelayNanos = Math.min(retryDelayNanos * 2, MAXIMUM_RETRY_NANOS);
        }
    }

    private static void closeConnection() {
        if (discord != null) {
            try { discord.close(); } catch (RuntimeException e) {
                Veiled.LOGGER.debug("Could not close Discord presence connection", e);
            }
            discord = null;
        }
        published = null;
    }

    public static void close() {
        stopping = true;
        if (executor == null) return;
        // Teardown is queued on the executor thread, the only thread publish uses to reach
        // discord; shutdown still lets this queued task run.
        executor.execute(VeiledDiscordPresence::closeConnection);
        executor.shutdown();
    }
}
