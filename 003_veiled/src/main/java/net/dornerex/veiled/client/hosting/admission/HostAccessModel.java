/*
 * Runs admission decisions for the host access page, allowing only one decision in flight at a
 * time. Every action first asks HostAdmissionPresenter for a current summary and does nothing
 * without one. begin records the summary and a generation, shows a pending message and starts the
 * server-side action. finish runs on the client thread and shows a translated outcome only if the
 * same session and room epoch are still current; dispose makes later completions stale.
 */
package net.dornerex.veiled.client.hosting.admission;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.dornerex.veiled.client.hosting.HostController;
import net.dornerex.veiled.client.hosting.HostInvitePanel;
import net.dornerex.veiled.server.hosting.HostedAdmissions;
import net.minecraft.client.Minecraft;

/** Tracks one pending admission decision at a time for the host access page. */
public final class HostAccessModel {
	private final HostController host;
	private final Runnable changed;
	private boolean disposed;
	/**
	 * Set while a decide or retryRemembering action is in flight, which blocks starting a second
	 * one.
	 */
	private boolean deciding;
	/**
	 * Incremented only by dispose so that finish can recognise completions that began before it.
	 */
	private long generation;
	private String result;

	public HostAccessModel(HostController host, Runnable changed) {
		this.host = host;
		this.changed = changed;
	}

	public HostController host() { return host; }
	public HostAdmissionPresenter.Summary summary() {
		return !disposed && HostInvitePanel.isLocalOwner(host)
				? HostAdmissionPresenter.current(host) : null;
	}
	public boolean relayControlsAvailable() { return host.relayControlsAvailable(); }
	/**
	 * Returns a translation key, or null when the relay is not ready or is healthy.
	 */
	public String relayStatus() {
		if (!host.relayReady()) return null;
		return switch (host.relayOperationHealth()) {
			case HEALTHY -> null;
			case REFRESH_REQUIRED, REFRESHING -> "hosting.veiled.relay.refreshing";
			case FAILED -> "hosting.veiled.relay.refresh_failed";
		};
	}
	public String result() { return result; }
	public boolean deciding() { return deciding; }
	public boolean rememberingFailed() {
		return summary() != null && HostedAdmissions.rememberingFailed(host.server());
	}
	/**
	 * While the room is locked only REJECT is allowed, and the id must still be in the pending
	 * list of the current summary.
	 */
	public boolean canDecide(UUID id, HostedAdmissions.Decision decision) {
		var current = summary();
		return !deciding && current != null && (!current.locked()
				|| decision == HostedAdmissions.Decision.REJECT)
				&& current.requests().stream().anyMatch(request -> request.id().equals(id));
	}

	public void decide(UUID id, HostedAdmissions.Decision decision) {
		if (canDecide(id, decision)) begin(
				() -> HostedAdmissions.decide(host.server(), id, decision));
	}

	public void retryRemembering() {
		if (!deciding && rememberingFailed()) begin(() -> HostedAdmissions.retryRemembering(host.server()));
	}

	/**
	 * The summary and generation are captured before the action starts so finish can compare them
	 * against the state at completion.
	 */
	private void begin(Supplier<CompletableFuture<HostedAdmissions.DecisionResult>> action) {
		var current = summary();
		if (current == null) return;
		long expected = generation;
		deciding = true;
		result = "hosting.veiled.decision_pending";
		changed.run();
		action.get().whenComplete((outcome, failure) -> Minecraft.getInstance().execute(
				() -> finish(current, expected, outcome, failure)));
	}

	private void finish(HostAdmissionPresenter.Summary expected, long expectedGeneration,
			HostedAdmissions.DecisionResult outcome, Throwable failure) {
		var current = summary();
		deciding = false;
		// A completion whose session, room epoch or generation no longer matches only clears the
		// message, and it does not notify at all after dispose.
		if (current == null || generation != expectedGeneration || !expected.session().equals(current.session())
				|| !expected.roomEpoch().equals(current.roomEpoch())) {
			if (!disposed) {
				result = null;
				changed.run();
			}
			return;
		}
		// The outcome's enum name is lowercased and appended to the decision key; a failure or a
		// null outcome shows admission_failed.
		result = failure == null && outcome != null
				? "hosting.veiled.decision." + outcome.name().toLowerCase(Locale.ROOT)
				: "hosting.veiled.admission_failed";
		changed.run();
	}

	public void lock() {
		var current = summary();
		if (current != null) host.lock(!current.locked());
	}

	public void regenerate() {
		if (summary() == null) return;
		// Reconnecting internet sharing takes precedence over regenerating when both are possible.
		if (host.internetDisconnected() && host.canReconnect()) host.reconnectInternetSharing();
		else if (host.canRegenerate()) host.regenerate();
	}

	/**
	 * No listener is called after this for completions still pending.
	 */
	public void dispose() {
		disposed = true;
		generation++;
	}
}
