/*
 * Gates actions that need the match to be waiting, and turns every other state into a specific
 * error. require adds two saving checks ahead of the state check and needs bindSaving to have run
 * first; requireState can be called without them.
 */
package net.dornerex.veiled.server.lifecycle;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.dornerex.veiled.game.session.error.GameRuleException;
import net.dornerex.veiled.server.runtime.VeiledOperationException;

public final class WaitingAccess {
	private final MatchRuntimeOwner runtime; private final MatchRuntimeOwner.Access match;
	private final BooleanSupplier stopping; private BooleanSupplier blocked; private BooleanSupplier storageUncertain;
	private final Supplier<String> failedRuntime;
	public WaitingAccess(MatchRuntimeOwner runtime, MatchRuntimeOwner.Access match, BooleanSupplier stopping, Supplier<String> failedRuntime) {
		this.runtime=Objects.requireNonNull(runtime); this.match=Objects.requireNonNull(match);
		this.stopping=Objects.requireNonNull(stopping); this.failedRuntime=Objects.requireNonNull(failedRuntime);
	}
	/**
	 * A second binding throws, even with the same suppliers.
	 */
	public void bindSaving(BooleanSupplier blocked, BooleanSupplier storageUncertain) {
		if (this.blocked != null) throw new IllegalStateException("Waiting access already bound");
		this.blocked=Objects.requireNonNull(blocked); this.storageUncertain=Objects.requireNonNull(storageUncertain);
	}
	public boolean waiting() { return !stopping.getAsBoolean() && match.waiting(); }
	public void require() {
		// Uncertain storage is reported before an ongoing save.
		if (storageUncertain.getAsBoolean()) throw VeiledOperationException.translated("error.veiled.config.storage_uncertain");
		if (blocked.getAsBoolean()) throw VeiledOperationException.translated("error.veiled.setup.saving");
		requireState();
	}
	/**
	 * When not waiting, causes are checked in priority order: stopping, an existing session, a map
	 * still loading, and otherwise pending cleanup reported with the failedRuntime text.
	 */
	public void requireState() {
		if (waiting()) return;
		if (stopping.getAsBoolean()) throw VeiledOperationException.translated("error.veiled.server.stopping");
		if (match.session()!=null) throw new GameRuleException("WAITING_STATE_REQUIRED");
		if (runtime.pending()!=null) throw VeiledOperationException.translated("error.veiled.map.match_map_still_loading");
		throw VeiledOperationException.translated("error.veiled.match.cleanup_pending",failedRuntime.get());
	}
}
