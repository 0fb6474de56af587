/*
 * Keeps track of what the Discord presence should show and publishes it from a single daemon
 * thread. Client ticks and server events only write the volatile desired snapshot. publish, run
 * once a second, opens the IPC connection if needed and sends the snapshot only when it differs
 * from published. After a failure it closes the connection and backs off from 5 up to 60 seconds.
 * discord, published, nextAttempt and retrySeconds are touched only on the executor thread. close
 * has an effect only after initialize.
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
import net.dornerex.veiled.network.view.PlayerGameView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;

public final class VeiledDiscordPresence {
	private static final long CLIENT_ID = 0L;
	private static ScheduledExecutorService executor;
	/**
	 * A null value means the activity should be cleared; written by the event methods and read by
	 * publish.
	 */
	private static volatile PresenceSnapshot desired = PresenceFormatter.menu();
	private static volatile boolean stopping;
	private static boolean connectedToVeiled;
	private static int waitingPlayers;
	private static UUID activeMatch;
	private static LastMatchPresence lastMatch;
	private static DiscordIPC discord;
	/**
	 * The last snapshot actually sent. It is reset to null whenever the connection is (re)opened
	 * or closed, so the current snapshot is sent again.
	 */
	private static PresenceSnapshot published;
	/**
	 * A System.nanoTime deadline before which publish does nothing.
	 */
	private static long nextAttempt;
	private static long retrySeconds = 5;

	private VeiledDiscordPresence() {}

	public static void initialize() {
		executor = Executors.newSingleThreadScheduledExecutor(task -> {
			Thread thread = new Thread(task, "Veiled-Discord");
			thread.setDaemon(true);
			return thread;
		});
		executor.scheduleWithFixedDelay(VeiledDiscordPresence::publish, 0, 1, TimeUnit.SECONDS);
	}

	public static void onClientTick(Minecraft client) {
		// Once Veiled server events have arrived they drive the presence. Otherwise the presence
		// is the menu with no level or on the title screen, and null (clear) anywhere else.
		if (connectedToVeiled) {
			return;
		}
		desired = client.level == null || client.gui.screen() instanceof TitleScreen
				? PresenceFormatter.menu() : null;
	}

	public static void onLobbyCount(int count) {
		connectedToVeiled = true;
		// Negative counts are clamped to 0. During a match the count is stored but the game
		// presence is kept.
		waitingPlayers = Math.max(0, count);
		if (activeMatch == null) {
			desired = PresenceFormatter.lobby(waitingPlayers, lastMatch);
		}
	}

	public static void onGameView(PlayerGameView view) {
		connectedToVeiled = true;
		// A different match id, including the first one after activeMatch was null, drops the
		// previous match summary.
		if (!view.matchId().equals(activeMatch)) {
			lastMatch = null;
		}
		activeMatch = view.matchId();
		// A result means the match is over, so the lobby text with that match's summary replaces
		// the game text.
		if (view.result() != null) {
			lastMatch = PresenceFormatter.result(view);
			desired = PresenceFormatter.lobby(waitingPlayers, lastMatch);
		} else {
			desired = PresenceFormatter.game(view);
		}
	}

	public static void onSessionEnded(UUID matchId) {
		// An end event for a match other than the active one is ignored.
		if (!matchId.equals(activeMatch)) {
			return;
		}
		activeMatch = null;
		desired = PresenceFormatter.lobby(waitingPlayers, lastMatch);
	}

	public static void onDisconnect() {
		connectedToVeiled = false;
		waitingPlayers = 0;
		activeMatch = null;
		lastMatch = null;
		desired = PresenceFormatter.menu();
	}

	private static void publish() {
		if (stopping || System.nanoTime() < nextAttempt) {
			return;
		}
		try {
			if (discord == null) {
				discord = DiscordIPC.create(DiscordIPCConfig.builder()
						.clientId(CLIENT_ID)
						.reconnect(false)
						.build());
			}
			// Clearing published forces the current snapshot to be resent on the new connection.
			if (!discord.isConnected()) {
				published = null;
				discord.connect();
			}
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
							.addButton("Get the game", "https://game.example")
							.build());
				}
				published = snapshot;
				// After each send, later attempts wait 5 seconds even though publish runs every
				// second, so changes are sent at most every 5 seconds.
				nextAttempt = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
			}
			// Any successful pass resets the backoff.
			retrySeconds = 5;
		} catch (Exception failure) {
			Veiled.LOGGER.debug("Discord presence unavailable; retrying in {} seconds",
					retrySeconds, failure);
			closeConnection();
			// The wait uses the current delay before doubling it: failures wait 5, 10, 20, 40,
			// then 60 seconds each time after that.
			nextAttempt = System.nanoTime() + TimeUnit.SECONDS.toNanos(retrySeconds);
			retrySeconds = Math.min(retrySeconds * 2, 60);
		}
	}

	private static void closeConnection() {
		if (discord != null) {
			try {
				discord.close();
			} catch (RuntimeException failure) {
				Veiled.LOGGER.debug("Could not close Discord presence connection", failure);
			}
			discord = null;
		}
		published = null;
	}

	/**
	 * stopping blocks further publishing. The close is queued on the executor so it runs on the
	 * same thread that owns the connection, and shutdown still lets that queued task run.
	 */
	public static void close() {
		stopping = true;
		if (executor == null) {
			return;
		}
		executor.execute(VeiledDiscordPresence::closeConnection);
		executor.shutdown();
	}
}
