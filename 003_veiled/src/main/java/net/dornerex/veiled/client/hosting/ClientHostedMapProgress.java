/*
 * Holds the latest hosted-map progress payload the server sent for the current room, together with
 * the session token and connection it arrived on, and turns its phase changes into client
 * diagnostics work records. receive accepts a payload only when the session is owned on the
 * current connection, the room grants setup edit rights, the room epoch matches and the revision
 * is newer. When the phase or job changes, receive closes the previous phase record and opens a
 * root operation and a per-phase record. view, active and cancel reconcile first, so stale
 * progress is dropped and its open records are finished as cancelled before anything is read.
 */
package net.dornerex.veiled.client.hosting;

import java.util.Locale;
import java.util.Objects;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.dornerex.veiled.client.diagnostics.ClientDiagnostics;
import net.dornerex.veiled.client.diagnostics.WorkOutcome;
import net.dornerex.veiled.client.session.ClientRoomSession;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.debug.client.DiagnosticFailurePoint;
import net.dornerex.veiled.debug.client.DiagnosticStage;
import net.dornerex.veiled.hosting.catalogue.archive.PackageWorkPhase;
import net.dornerex.veiled.network.payload.setup.map.HostedMapProgressPayload;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class ClientHostedMapProgress {
	private static HostedMapProgressPayload view;
	private static ClientRoomSession.Token owner;
	private static Connection source;
	/**
	 * Root diagnostics operation for the current job. It opens on the first payload carrying a job
	 * id and completes on a terminal phase, on job replacement or on clear.
	 */
	private static ClientDiagnostics.WorkToken permission;
	/**
	 * Open work record for the current waiting phase. It is set only for phases that stage maps to
	 * a diagnostic stage.
	 */
	private static ClientDiagnostics.WorkToken phaseWork;
	private ClientHostedMapProgress() {}

	public static HostedMapProgressPayload view() {
		reconcile();
		return view;
	}

	/** Clears progress once the room, its epoch, edit rights or the owning session no longer match. */
	public static void reconcile() {
		RoomView room = ClientRoomState.view();
		// Any mismatch drops the view and cancels open records: no room, a new epoch, lost edit
		// rights, or the captured session and connection no longer owned.
		if (view != null
				&& (room == null || !room.roomEpoch().equals(view.epoch())
						|| !room.capabilities().editSetup() || !ClientRoomSession.owns(owner, source)))
			clear();
	}

	public static void receive(HostedMapProgressPayload incoming) {
		reconcile();
		Minecraft client = Minecraft.getInstance();
		if (client.player == null)
			return;
		Connection incomingSource = client.player.connection.getConnection();
		ClientRoomSession.Token incomingOwner = ClientRoomSession.token(incomingSource);
		if (!ClientRoomSession.owns(incomingOwner, incomingSource))
			return;
		RoomView room = ClientRoomState.view();
		if (room == null || !room.capabilities().editSetup()
				|| !room.roomEpoch().equals(incoming.epoch()))
			return;
		// Revisions only move forward within one epoch, so a stored revision 5 ignores an incoming
		// 5 or 4.
		if (view != null && view.epoch().equals(incoming.epoch())
				&& view.revision() >= incoming.revision())
			return;
		// Diagnostics change only when the phase or job id changes. A plain progress update, such
		// as more bytes while DOWNLOADING, skips this block and only replaces the view.
		if (view == null || view.phase() != incoming.phase()
				|| !Objects.equals(view.jobId(), incoming.jobId())) {
			boolean replaced = view != null && !Objects.equals(view.jobId(), incoming.jobId());
			// With a different job id the old job was superseded, so its phase record and root are
			// cancelled. Otherwise the new phase decides the old phase's outcome: FAILED fails it,
			// CANCELLED or IDLE cancels it, and any other phase completes it.
			WorkOutcome resolved = replaced ? WorkOutcome.CANCELLED : switch (incoming.phase()) {
				case FAILED -> WorkOutcome.FAILED;
				case CANCELLED, IDLE -> WorkOutcome.CANCELLED;
				default -> WorkOutcome.COMPLETED;
			};
			finishPhase(resolved);
			if (replaced)
				finishRoot(WorkOutcome.CANCELLED);
			// A root opens only when none is open, so later phases of the same job share it. After
			// a replacement, finishRoot has cleared it, so the new job gets its own.
			if (permission == null && incoming.jobId() != null)
				permission = ClientDiagnostics.beginOperation(incoming.jobId());
			if (stage(incoming.phase()) != null)
				phaseWork = ClientDiagnostics.beginWork(permission);
			// These phases map to no stage, so no phase record starts, and the root closes in the
			// same step that may have opened it.
			if (incoming.phase() == PackageWorkPhase.COMPLETED
					|| incoming.phase() == PackageWorkPhase.FAILED
					|| incoming.phase() == PackageWorkPhase.CANCELLED
					|| incoming.phase() == PackageWorkPhase.IDLE)
				finishRoot(resolved);
		}
		view = incoming;
		owner = incomingOwner;
		source = incomingSource;
	}

	public static boolean active() {
		reconcile();
		return view != null && view.phase() != PackageWorkPhase.IDLE
				&& view.phase() != PackageWorkPhase.COMPLETED
				&& view.phase() != PackageWorkPhase.FAILED
				&& view.phase() != PackageWorkPhase.CANCELLED;
	}

	public static Component label() {
		if (view == null)
			return Component.empty();
		MutableComponent text = Component.translatable("hosting.veiled.selection_phase."
				+ view.phase().name().toLowerCase(Locale.ROOT));
		if (!view.displayName().isEmpty())
			text.append(" · " + view.displayName());
		// Sizes show as whole KiB by integer division: 3,500,000 of 10,485,760 bytes shows as
		// "3417 / 10240 KiB". The suffix is skipped when the expected total is zero or less.
		if (view.phase() == PackageWorkPhase.DOWNLOADING && view.expected() > 0L)
			text.append(" · " + view.received() / 1024L + " / "
					+ view.expected() / 1024L + " KiB");
		return text;
	}

	public static void cancel() {
		reconcile();
		// Sends only with a job id and the payload's cancellable flag, naming the shown epoch and
		// job id.
		if (view != null && view.jobId() != null && view.cancellable())
			ClientPlayNetworking.send(new HostedMapProgressPayload.Cancel(view.epoch(), view.jobId()));
	}

	private static DiagnosticStage stage(PackageWorkPhase phase) {
		return switch (phase) {
			case AUTHENTICATING -> DiagnosticStage.CLIENT_MAP_AUTHENTICATION_WAIT;
			case DOWNLOADING -> DiagnosticStage.CLIENT_MAP_DOWNLOAD_WAIT;
			case VERIFYING_ARCHIVE -> DiagnosticStage.CLIENT_MAP_ARCHIVE_VERIFICATION_WAIT;
			case EXTRACTING -> DiagnosticStage.CLIENT_MAP_EXTRACTION_WAIT;
			case VALIDATING_CONTENT -> DiagnosticStage.CLIENT_MAP_VALIDATION_WAIT;
			case PROMOTING_CACHE -> DiagnosticStage.CLIENT_MAP_PROMOTION_WAIT;
			case COMMITTING -> DiagnosticStage.CLIENT_MAP_COMMIT_WAIT;
			default -> null;
		};
	}

	/**
	 * DOWNLOADING reports bytes received as its amount; every other phase reports 1. phaseWork is
	 * reset even when no record was open.
	 */
	private static void finishPhase(WorkOutcome outcome) {
		if (view != null && stage(view.phase()) != null)
			ClientDiagnostics.completeWork(stage(view.phase()), phaseWork,
					view.phase() == PackageWorkPhase.DOWNLOADING ? view.received() : 1L, outcome,
					DiagnosticFailurePoint.HOSTED_MAP_OPERATION, null);
		phaseWork = null;
	}

	private static void finishRoot(WorkOutcome outcome) {
		ClientDiagnostics.completeWork(DiagnosticStage.HOSTED_MAP_OPERATION, permission, 1L, outcome,
				DiagnosticFailurePoint.HOSTED_MAP_OPERATION, null);
		permission = null;
	}

	/**
	 * Open phase and root records are cancelled before the state is dropped, so none are left
	 * open.
	 */
	public static void clear() {
		finishPhase(WorkOutcome.CANCELLED);
		finishRoot(WorkOutcome.CANCELLED);
		view = null;
		owner = null;
		source = null;
	}
}
