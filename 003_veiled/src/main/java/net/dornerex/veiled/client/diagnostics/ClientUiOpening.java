/*
 * Times one attempt at a time to open a UI surface and reports how it ended. begin cancels any
 * earlier attempt as superseded, records the current session and room/match scope, and starts a
 * diagnostics work token. Later callbacks mark milestones only when they name the same surface, or
 * the installed screen instance, and the scope is unchanged. content ends the attempt as
 * completed, while tick cancels it on a scope change or times it out. finish clears the shared
 * current attempt and reports it once through completeWork, with the surface, sources, end reason
 * and timing measurements.
 */
package net.dornerex.veiled.client.diagnostics;

import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.client.screen.ShopScreen;
import net.dornerex.veiled.client.screen.book.screen.BookSurface;
import net.dornerex.veiled.client.screen.inventory.VeiledScreen;
import net.dornerex.veiled.client.screen.setup.dashboard.SetupDashboardScreen;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.client.session.ClientRoomSession;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.debug.client.DiagnosticFailurePoint;
import net.dornerex.veiled.debug.client.DiagnosticStage;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ClientUiOpening {
	/**
	 * Compared with record equality, so any change in a component counts as a scope change,
	 * including going from null to a value.
	 */
	private record Scope(ClientRoomSession.Token connection, UUID epoch, UUID match) {}

	private static final class Attempt {
		/**
		 * Field initializers run in declaration order: scope first, then the start capture, then
		 * the timings and work token that both use that start.
		 */
		final Scope scope = scope();
		final String surface;
		final String source;
		final UiOpenTimings.Start start = UiOpenTimings.captureStart();
		final UiOpenTimings timings = new UiOpenTimings(start);
		final ClientDiagnostics.WorkToken work = ClientDiagnostics.beginOperation(UUID.randomUUID(), start);
		Screen screen;
		/**
		 * Stays "unknown" unless background is called for the owned screen.
		 */
		String background = "unknown";

		Attempt(final String surface, final boolean cached) {
			this.surface = surface;
			this.source = cached ? "cached" : "pending";
		}
	}
	private static Attempt current;

	private ClientUiOpening() {}

	private static Scope scope() {
		final RoomView room = ClientRoomState.view();
		final PlayerGameView game = ClientGameState.view();
		
		return new Scope(
				ClientRoomSession.token(),
				room == null ? null : room.roomEpoch(),
				game == null ? null : game.matchId());
	}

	public static void begin(final String surface, final boolean cached) {
		// A replaced attempt is reported as cancelled rather than silently dropped.
		finish(WorkOutcome.CANCELLED, "superseded");
		current = new Attempt(surface, cached);
	}

	public static void installed(final Screen screen) {
		if (current == null) return;
		// An unrecognised surface name never matches, so its attempt is cancelled at the first
		// screen install.
		final var matches = switch (current.surface) {
		case "book" -> screen instanceof BookSurface;
		case "shop" -> screen instanceof ShopScreen;
		case "setup" -> screen instanceof SetupDashboardScreen;
		case "inventory" -> screen instanceof VeiledScreen;
		default -> false;
		};
		
		if (!matches) {
			// Installing any other screen type while an attempt is pending is treated as the user
			// cancelling it.
			finish(WorkOutcome.CANCELLED, "user_cancelled");
			return;
		}
		
		// Stored so that owns can check the later callbacks by reference identity.
		current.screen = screen;
		current.timings.mark(UiOpenTimings.Milestone.SCREEN_INSTALLED);
	}

	public static void requestSent(final String surface) {
		// A callback for a different surface leaves the timings untouched.
		if (current != null && current.surface.equals(surface))
			current.timings.mark(UiOpenTimings.Milestone.REQUEST_SENT);
	}

	public static void accepted(final String surface) {
		if (current != null && current.surface.equals(surface))
			current.timings.mark(UiOpenTimings.Milestone.RESPONSE_ACCEPTED);
	}

	public static void background(final Screen screen, final String source) {
		if (!owns(screen)) return;
		current.background = source;
		current.timings.mark(UiOpenTimings.Milestone.BACKGROUND_EXTRACTED);
	}

	public static void content(final Screen screen) {
		if (!owns(screen)) return;
		current.timings.mark(UiOpenTimings.Milestone.CONTENT_EXTRACTED);
		// Content extraction is the last milestone and ends the attempt as completed.
		finish(WorkOutcome.COMPLETED, "ready");
	}

	private static boolean owns(final Screen screen) {
		// Requires the exact installed screen instance and an unchanged scope.
		return current != null && current.screen == screen && current.scope.equals(scope());
	}

	public static void tick(final Minecraft client) {
		if (current == null) return;
		// A scope change is checked first. Otherwise the attempt times out once 15_000_000_000 ns
		// (15 s) have passed on the monotonic clock since start.
		if (!current.scope.equals(scope())) finish(WorkOutcome.CANCELLED, "scope_changed");
		else if (System.nanoTime() - current.start.monotonicNanos() >= 15_000_000_000L)
			finish(WorkOutcome.TIMED_OUT, "timed_out");
	}

	public static void clear() {
		finish(WorkOutcome.CANCELLED, "scope_changed");
	}

	private static void finish(final WorkOutcome outcome, final String reason) {
		final var attempt = current;
		// current is cleared before the null check, so finish always leaves no attempt pending.
		current = null;
		if (attempt == null) return;
		// A failure point is attached only for outcomes that record a failure.
		ClientDiagnostics.completeWork(
				DiagnosticStage.UI_OPEN,
				attempt.work,
				1L,
				outcome,
				outcome.recordsFailure() ? DiagnosticFailurePoint.UI_OPEN : null,
				null,
				Map.of(
						"requested_surface", attempt.surface,
						"content_source", attempt.source,
						"background_source", attempt.background,
						"end_reason", reason),
				attempt.timings.measurements());
	}
}
