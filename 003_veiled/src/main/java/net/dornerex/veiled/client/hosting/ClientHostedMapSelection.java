/*
 * A single instance drives one hosted-map selection request from the client. submit records an
 * Intent and sends the selection at once if a ledger scope is already held (READY); otherwise it
 * first sends a Discover request, whose reply supplies the scope and ledger epoch. Each sent
 * packet stays in outstanding and is resent by retry with doubling backoff until a matching reply
 * arrives. An applied TERMINAL result then waits in WAITING_FOR_SETUP until the setup snapshot
 * reaches the result's config revision. Accessors and reply handlers reconcile first, clearing all
 * state once the private waiting room, edit rights, connection or session differ from those
 * captured at submit.
 */
package net.dornerex.veiled.client.hosting;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.client.screen.setup.dashboard.SetupDashboardModel;
import net.dornerex.veiled.client.session.ClientRoomSession;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.client.setup.ClientSetupRecovery;
import net.dornerex.veiled.client.setup.ClientSetupSnapshotState;
import net.dornerex.veiled.hosting.HostCompatibility;
import net.dornerex.veiled.hosting.catalogue.release.InstalledMapSelection;
import net.dornerex.veiled.hosting.catalogue.release.MapRelease;
import net.dornerex.veiled.network.payload.setup.map.SelectHostedMapPayload;
import net.dornerex.veiled.network.payload.setup.map.SelectionLedgerPayload;
import net.dornerex.veiled.network.payload.setup.map.SelectionStamp;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupApplyResultPayload;
import net.dornerex.veiled.network.view.setup.room.RoomStage;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.dornerex.veiled.network.view.setup.room.WaitingMode;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client state machine that delivers one release selection intent and retries until answered. */
public final class ClientHostedMapSelection {
	/**
	 * Resend delay starts at 0.25 s and doubles after each send up to 4 s: 0.25, 0.5, 1, 2, 4, 4.
	 */
	private static final long INITIAL_RETRY_NANOS = 250_000_000L;
	private static final long MAX_RETRY_NANOS = 4_000_000_000L;

	private enum Phase { UNDISCOVERED, DISCOVERING, READY, SELECTING, REFRESHING, WAITING_FOR_SETUP }

	record Intent(String releaseId, InstalledMapSelection selection, boolean clearOverrides,
			long expectedSelectionRevision, long expectedConfigRevision, UUID operationId) {}

	/**
	 * The shared instance sends through Fabric client networking and keeps time with
	 * System.nanoTime. The package-private constructor accepts another sender and clock.
	 */
	private static final ClientHostedMapSelection INSTANCE =
			new ClientHostedMapSelection(ClientPlayNetworking::send, System::nanoTime);
	private final Consumer<net.minecraft.network.protocol.common.custom.CustomPacketPayload> send;
	private final LongSupplier clock;
	private Phase phase = Phase.UNDISCOVERED;
	private ClientRoomSession.Token owner;
	private Connection source;
	private UUID roomEpoch;
	private UUID scope;
	/**
	 * Ledger epoch from the last Discovered or REFRESHED reply; it goes into every selection stamp
	 * along with scope.
	 */
	private long ledgerEpoch;
	private Intent intent;
	/**
	 * Packet awaiting its reply. While it is non-null, retry may resend it, and replies are
	 * accepted only when they match it.
	 */
	private CustomPacketPayload outstanding;
	private SetupApplyResultPayload result;
	private String diagnostic = "";
	/**
	 * Clock value from which retry may resend. It is compared by subtraction so that nanoTime
	 * wraparound still orders correctly.
	 */
	private long retryAt;
	private long retryDelay;

	ClientHostedMapSelection(
			Consumer<net.minecraft.network.protocol.common.custom.CustomPacketPayload> send,
			LongSupplier clock) {
		this.send = send;
		this.clock = clock;
	}

	public static ClientHostedMapSelection get() { return INSTANCE; }

	private boolean ownsContext() {
		RoomView room = ClientRoomState.view();
		Minecraft client = Minecraft.getInstance();
		// Requires a private room still in WAITING with setup edit rights and the room epoch
		// captured at submit. Multiplayer must be allowed, and the player's current connection
		// must be the captured one, owned by the captured session token.
		return room != null && room.mode() == WaitingMode.PRIVATE_ROOM
				&& room.stage() == RoomStage.WAITING && room.capabilities().editSetup()
				&& room.roomEpoch().equals(roomEpoch) && client.allowsMultiplayer()
				&& client.player != null
				&& client.player.connection.getConnection() == source
				&& ClientRoomSession.owns(owner, source);
	}

	public void reconcile() {
		// A non-null owner means a context was captured, and losing it wipes everything. Otherwise
		// an applied selection returns to READY once the snapshot revisions are current and its
		// config revision is at least the result's: a result at 12 is released by snapshot 12 or
		// 13.
		if (owner != null && !ownsContext())
			clear();
		else if (phase == Phase.WAITING_FOR_SETUP && ClientSetupSnapshotState.revisionsCurrent()
				&& ClientSetupSnapshotState.current().configRevision()
						>= result.configRevision())
			phase = Phase.READY;
	}

	Intent intent() {
		reconcile();
		return intent;
	}
	public InstalledMapSelection intendedSelection() {
		reconcile();
		return intent == null ? null : intent.selection();
	}
	public SetupApplyResultPayload result() {
		reconcile();
		return result;
	}
	public String diagnostic() {
		reconcile();
		return diagnostic;
	}

	/** True while a sent request is still awaiting its reply. */
	public boolean awaitingResult() {
		reconcile();
		return outstanding != null;
	}

	/** True while a request is outstanding or an applied selection awaits the matching setup snapshot. */
	public boolean busy() {
		reconcile();
		return outstanding != null || phase == Phase.WAITING_FOR_SETUP;
	}

	public boolean submit(MapRelease release, boolean clearOverrides) {
		RoomView room = ClientRoomState.view();
		Minecraft client = Minecraft.getInstance();
		SetupDashboardModel model = SetupDashboardModel.get();
		// Returns false before capturing anything when any of these holds: there is no release,
		// multiplayer is disallowed, or the release cannot load on the host stems. It also refuses
		// while a request is busy, while the dashboard model is dirty or busy, while snapshot
		// revisions are not current, or when there is no room or player.
		if (release == null || !client.allowsMultiplayer()
				|| !release.compatibility().canLoadOn(
						net.dornerex.veiled.hosting.HostCompatibility.current(
								release.compatibility().requiredStemIds()))
				|| busy() || model.dirty() || model.busy()
				|| !ClientSetupSnapshotState.revisionsCurrent() || room == null
				|| client.player == null)
			return false;
		// Connection, token and epoch are captured before the check because ownsContext compares
		// against them.
		source = client.player.connection.getConnection();
		owner = ClientRoomSession.token(source);
		roomEpoch = room.roomEpoch();
		if (!ownsContext()) {
			clear();
			return false;
		}
		intent = new Intent(release.releaseId(), release.selection(), clearOverrides,
				room.selectionRevision(), room.configRevision(), UUID.randomUUID());
		result = null;
		diagnostic = "";
		// READY means a scope and ledger epoch from an earlier discovery are still held, so the
		// selection goes straight out. Any other phase starts with discovery.
		if (phase == Phase.READY)
			sendSelection();
		else
			begin(Phase.DISCOVERING, new SelectionLedgerPayload.Discover(roomEpoch, UUID.randomUUID()));
		return true;
	}

	public void retry() {
		reconcile();
		// Resends only once the deadline has passed; earlier calls do nothing.
		if (outstanding != null && clock.getAsLong() - retryAt >= 0L)
			sendOutstanding();
	}

	public void receive(SelectionLedgerPayload.Discovered reply) {
		reconcile();
		// Accepted only while discovering and only when its request equals the outstanding
		// Discover, so late or foreign replies are ignored.
		if (phase == Phase.DISCOVERING && reply.request().equals(outstanding)) {
			scope = reply.scope();
			ledgerEpoch = reply.epoch();
			sendSelection();
		}
	}

	public void receive(SelectHostedMapPayload.Result reply) {
		reconcile();
		// The reply must carry the command's room epoch and stamp, so replies for another
		// operation id or ledger epoch are dropped.
		if (phase == Phase.SELECTING && outstanding instanceof SelectHostedMapPayload command
				&& command.roomEpoch().equals(reply.roomEpoch())
				&& command.stamp().equals(reply.stamp())) switch (reply.kind()) {
			case TERMINAL -> {
				outstanding = null;
				result = reply.terminal();
				diagnostic = "";
				// Only APPLIED waits for setup. Any other terminal status returns to READY and
				// keeps the result for display.
				phase = result.status() == SetupApplyResultPayload.Status.APPLIED
						? Phase.WAITING_FOR_SETUP : Phase.READY;
			}
			// The request stays outstanding, so retry keeps resending; only the diagnostic text
			// changes.
			case IN_PROGRESS, RETRY_LATER -> diagnostic = reply.diagnostic();
			// Requests a new ledger epoch in the same scope. The intent and operation id survive,
			// and REFRESHED resends the selection with the new epoch.
			case REFRESH_REQUIRED -> begin(Phase.REFRESHING,
					new SelectionLedgerPayload.Refresh(roomEpoch, scope, ledgerEpoch, UUID.randomUUID()));
			// Drops the intent and scope, clears the setup snapshot and restarts setup recovery,
			// so the next submit rediscovers.
			case STALE_SCOPE -> recoverRoom();
			case OPERATION_REUSED -> stop(Phase.READY, reply.diagnostic());
			default -> {
			}
		}
	}

	public void receive(SelectionLedgerPayload.RefreshResult reply) {
		reconcile();
		if (phase == Phase.REFRESHING && reply.request().equals(outstanding)) switch (reply.status()) {
			case REFRESHED -> {
				ledgerEpoch = reply.currentEpoch();
				sendSelection();
			}
			// The refresh stays outstanding and is resent by retry while the saving message shows.
			case BUSY -> diagnostic = "error.veiled.setup.saving";
			case STALE_SCOPE, STALE_EPOCH -> recoverRoom();
			// stop returns to READY with the scope kept but the intent dropped, so the user must
			// submit again.
			case OPERATION_REUSED -> stop(Phase.READY, "error.veiled.setup.operation_reused");
			case EXHAUSTED -> stop(Phase.READY, "error.veiled.setup.operation_history_exhausted");
		}
	}

	private void sendSelection() {
		begin(Phase.SELECTING, new SelectHostedMapPayload(roomEpoch,
				new SelectionStamp(scope, ledgerEpoch, intent.operationId()),
				intent.expectedSelectionRevision(), intent.expectedConfigRevision(),
				intent.releaseId(), intent.selection(), intent.clearOverrides()));
	}

	/**
	 * Each new request kind restarts the backoff at its initial delay and clears the diagnostic.
	 */
	private void begin(Phase next, CustomPacketPayload packet) {
		phase = next;
		outstanding = packet;
		diagnostic = "";
		retryDelay = INITIAL_RETRY_NANOS;
		sendOutstanding();
	}
	private void sendOutstanding() {
		// Checked before every send, retries included, so nothing goes out after the room or
		// connection changed; a failed check clears all state.
		if (!ownsContext()) {
			clear();
			return;
		}
		// The deadline is set before sending, so a failed delivery still schedules a resend. A
		// first send at time t sets retryAt to t + 0.25 s and the next delay to 0.5 s.
		retryAt = clock.getAsLong() + retryDelay;
		retryDelay = Math.min(retryDelay * 2L, MAX_RETRY_NANOS);
		// Delivery errors are logged at debug level and swallowed; outstanding remains set, so
		// retry resends.
		try {
			send.accept(outstanding);
		} catch (RuntimeException delivery) { Veiled.LOGGER.debug(
				"Map selection request delivery will retry", delivery);
		}
	}
	private void recoverRoom() {
		stop(Phase.UNDISCOVERED, "error.veiled.setup.unavailable");
		scope = null;
		ClientSetupSnapshotState.clear();
		ClientSetupRecovery.retry();
	}
	/**
	 * Leaves scope, ledgerEpoch and result untouched; clear also forgets the captured context.
	 */
	private void stop(Phase next, String diagnostic) {
		phase = next;
		outstanding = null;
		intent = null;
		this.diagnostic = diagnostic;
	}
	public void clear() {
		stop(Phase.UNDISCOVERED, "");
		owner = null;
		source = null;
		roomEpoch = null;
		scope = null;
		result = null;
	}
}
