/*
 * Drives the title-screen join control: each edit of the typed code is classified at once, and a
 * complete four-character code starts a debounced, retried lookup of a private room. input resets
 * all lookup state and bumps a generation counter. tick, called repeatedly on the client thread,
 * asks the retry gate when a lookup is due or overdue and then classifies the descriptor that
 * comes back. join either opens public multiplayer or hands a still-valid room to PrivateHosting.
 * Every asynchronous callback hops back to the client thread and rechecks generation, screen and
 * code, so results for older input or a closed screen are dropped.
 */
package net.dornerex.veiled.client.hosting;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.dornerex.veiled.client.VeiledServerConnection;
import net.dornerex.veiled.client.request.ReadRecoveryTiming;
import net.dornerex.veiled.client.request.ReadRetryGate;
import net.dornerex.veiled.hosting.protocol.HostingProtocol;
import net.dornerex.veiled.hosting.protocol.admission.JoinRoute;
import net.dornerex.veiled.hosting.protocol.relay.RelayRejectedException;
import net.dornerex.veiled.hosting.protocol.session.Compatibility;
import net.dornerex.veiled.hosting.protocol.session.JoinCode;
import net.dornerex.veiled.hosting.protocol.session.SessionDescriptor;
import net.dornerex.veiled.infrastructure.world.worker.WorldIoExecutor;
import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;

/** Live private-room lookup lifecycle behind the inline title control. */
public final class TitleJoinController implements AutoCloseable {
	/**
	 * PUBLIC, INCOMPLETE and INVALID come from input alone, CHECKING and RETIRING mean a lookup is
	 * pending or waiting for the previous worker, JOINING is set by join, and the rest come from
	 * classifying a lookup result.
	 */
	public enum State {
		PUBLIC, INCOMPLETE, INVALID, CHECKING, RETIRING, FRIEND, LOOKUP_FAILED, NOT_FOUND, INCOMPATIBLE, NOT_READY, NOT_ACCEPTING, JOINING
	}

	private final TitleScreen screen;
	/**
	 * Daemon thread used only for the 250 ms input debounce; close shuts it down.
	 */
	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(Thread.ofPlatform().daemon().name("Veiled-Code-Lookup").factory());
	private ScheduledFuture<?> debounce;
	private WorldIoExecutor.CancellableSubmission<Optional<SessionDescriptor>> lookup;
	/**
	 * Incremented by every input and by close; callbacks capture it and do nothing once it has
	 * moved on.
	 */
	private long generation;
	/**
	 * Decides when a lookup is due, whether the current attempt ran past the join lookup deadline,
	 * and whether a callback's attempt still owns the gate.
	 */
	private final ReadRetryGate availability = new ReadRetryGate(ReadRecoveryTiming.DEFAULT.retryInterval(), ReadRecoveryTiming.DEFAULT.joinLookupDeadline());
	/**
	 * Token from availability.begin for the lookup in flight, checked by availability.expired in
	 * tick.
	 */
	private long attempt;
	/**
	 * Starts completed so the first lookup is not held in RETIRING waiting for a worker that never
	 * ran.
	 */
	private CompletableFuture<?> lookupWorkerFinished = CompletableFuture.completedFuture(null);
	private volatile boolean closed;
	private String raw = "";
	private State state = State.PUBLIC;
	private SessionDescriptor resolved;
	private Runnable render = () -> {};

	public TitleJoinController(TitleScreen screen, String draft) {
		this.screen = screen;
		input(draft);
	}

	public String raw() { return raw; }
	public State state() { return state; }
	public Optional<SessionDescriptor> resolvedRoom() { return Optional.ofNullable(resolved); }

	public void renderer(Runnable render) {
		this.render = render;
		render.run();
	}

	/**
	 * Everything tied to the previous text is discarded before the new text is classified, so no
	 * older debounce, lookup or resolved room can leak into the new state.
	 */
	public void input(String text) {
		raw = text;
		long request = ++generation;
		resolved = null;
		availability.stop();
		if (debounce != null) debounce.cancel(false);
		cancelLookup();
		String canonical;
		try {
			canonical = JoinCode.normalizeInput(text);
		} catch (IllegalArgumentException invalid) {
			state = State.INVALID;
			render.run();
			return;
		}
		// Only a canonical code of exactly four characters is looked up; for example "AB" stays
		// INCOMPLETE and schedules nothing.
		if (text.isEmpty()) state = State.PUBLIC;
		else if (canonical.length() != 4) state = State.INCOMPLETE;
		else {
			state = State.CHECKING;
			JoinCode code = JoinCode.parse(canonical);
			// The timer thread only posts to the client thread; the gate is restarted there, and a
			// later tick starts the actual lookup once the gate reports it due.
			debounce = scheduler.schedule(() -> Minecraft.getInstance().execute(() -> {
				if (!current(request, code)) return;
				availability.restart();
			}), 250, TimeUnit.MILLISECONDS);
		}
		render.run();
	}

	private void cancelLookup() {
		var previous = lookup;
		lookup = null;
		if (previous != null) previous.cancel();
	}

	/**
	 * True while the controller is open and its title screen is still the one displayed.
	 */
	private boolean current() { return !closed && Minecraft.getInstance().gui.screen() == screen; }

	/**
	 * A debounce or lookup is still wanted only if no newer input arrived and raw still parses to
	 * the same code.
	 */
	private boolean current(long request, JoinCode code) {
		if (!current() || request != generation) return false;
		try {
			return code.equals(JoinCode.parse(raw));
		} catch (IllegalArgumentException invalid) {
			return false;
		}
	}

	public void tick() {
		if (!current()) return;
		// A FRIEND or INCOMPATIBLE result whose lease has passed is stale, so the stopped gate is
		// restarted to look the room up again.
		if (!availability.enabled() && (state == State.FRIEND || state == State.INCOMPATIBLE)
				&& resolved != null && !resolved.leaseExpiresAt().isAfter(Instant.now())) {
			availability.restart();
			if (state == State.FRIEND) state = State.CHECKING;
		}
		// An attempt that ran past its deadline is abandoned and rescheduled, and its handle is
		// cancelled so a late answer is ignored.
		if (availability.expired(attempt)) {
			availability.retry(attempt);
			cancelLookup();
			resolved = null;
			state = State.LOOKUP_FAILED;
		}
		// A due lookup waits in RETIRING until the previous worker has actually finished, so two
		// lookup workers never overlap.
		if (availability.due() && !lookupWorkerFinished.isDone()) state = State.RETIRING;
		if (availability.due() && lookupWorkerFinished.isDone() && !PrivateHosting.busy()) {
			JoinCode code;
			try {
				code = JoinCode.parse(raw);
			} catch (IllegalArgumentException invalid) {
				// Returns before render because nothing changed.
				return;
			}
			long request = generation;
			if (state == State.RETIRING) state = State.CHECKING;
			long started = availability.begin();
			attempt = started;
			WorldIoExecutor.CancellableSubmission<Optional<SessionDescriptor>> handle;
			try {
				handle = PrivateHosting.lookup(code);
			} catch (RuntimeException failure) {
				availability.retry(started);
				resolved = null;
				state = State.LOOKUP_FAILED;
				render.run();
				return;
			}
			lookup = handle;
			lookupWorkerFinished = handle.workerFinished();
			handle.completion().whenComplete((result, failure) -> Minecraft.getInstance().execute(() -> {
				// Results are ignored for newer input, a replaced handle, a gate attempt that was
				// superseded, or a join already in progress.
				if (!current(request, code) || lookup != handle || !availability.owns(started)
						|| state == State.JOINING) return;
				lookup = null;
				resolved = failure == null && result != null ? result.orElse(null) : null;
				var compatibility = HostingProtocol.compatibility(SharedConstants.getCurrentVersion().name());
				// The checks run in order and the first match wins, so a descriptor that is both
				// incompatible and not accepting players shows INCOMPATIBLE.
				if (failure != null) state = State.LOOKUP_FAILED;
				else if (resolved == null) state = State.NOT_FOUND;
				else if (!compatibility.accepts(resolved.compatibility(), JoinRoute.RELAY)) state = State.INCOMPATIBLE;
				else if (!resolved.readiness().readyFor(JoinRoute.RELAY)) state = State.NOT_READY;
				else if (!resolved.acceptingPlayers()) state = State.NOT_ACCEPTING;
				else state = State.FRIEND;
				// Only a FRIEND or INCOMPATIBLE result with a live lease stops polling; every
				// other outcome is retried.
				if ((state != State.FRIEND && state != State.INCOMPATIBLE)
						|| !resolved.leaseExpiresAt().isAfter(Instant.now())) {
					Throwable cause = failure;
					// Walks down the cause chain to a RelayRejectedException; a rejection whose
					// retryAfterMillis is 5000 delays the retry by 5000 ms, and any other failure
					// uses a delay of zero.
					while (cause != null && cause.getCause() != null
							&& !(cause instanceof RelayRejectedException)) cause = cause.getCause();
					long delay = cause instanceof RelayRejectedException rejected
							? rejected.retryAfterMillis() : 0;
					availability.retry(started, Duration.ofMillis(delay));
					if (state == State.FRIEND) state = State.CHECKING;
				} else availability.stop();
				render.run();
			}));
		}
		render.run();
	}

	/**
	 * PUBLIC joins the default server, or the multiplayer list when Ctrl and Shift are held; a
	 * private join needs FRIEND with an unexpired lease.
	 */
	public void join() {
		if (PrivateHosting.busy() || !Minecraft.getInstance().allowsMultiplayer()) return;
		if (state == State.PUBLIC) {
			Minecraft client = Minecraft.getInstance();
			if (client.hasControlDown() && client.hasShiftDown()) client.gui.setScreen(new JoinMultiplayerScreen(screen));
			else VeiledServerConnection.join(screen);
		} else if (state == State.FRIEND && resolved != null && resolved.leaseExpiresAt().isAfter(Instant.now())) {
			JoinCode code = JoinCode.parse(raw);
			SessionDescriptor expected = resolved;
			long request = generation;
			availability.stop();
			state = State.JOINING;
			render.run();
			// The supplier lets PrivateHosting check that the input, the screen and the resolved
			// descriptor are all unchanged since the join began.
			PrivateHosting.join(screen, code, expected, null, () -> current(request, code) && expected == resolved);
		}
	}

	/**
	 * Idempotent. Bumping generation and swapping in a no-op renderer make any queued callback
	 * inert after close.
	 */
	@Override public void close() {
		if (closed) return;
		closed = true;
		generation++;
		availability.stop();
		scheduler.shutdownNow();
		cancelLookup();
		render = () -> {};
	}
}
