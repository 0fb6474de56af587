/*
 * Lets administrators start lobby recovery actions (retry or recheck preparation, reconcile
 * finalization) from a client packet or a command, all on the server thread. assess snapshots the
 * actions the lobby currently allows and issues a token carrying room epoch, installation,
 * generation and an action revision; schedule refuses requests whose token no longer matches.
 * Packet requests are rate-limited per connection and remembered by operation id until
 * acknowledged, so a resent identical request is answered ACCEPTED instead of running twice.
 */
package net.dornerex.veiled.server.lobby;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.dornerex.veiled.mixin.hosting.HostingCommonConnectionAccess;
import net.dornerex.veiled.network.payload.setup.room.LobbyActionPayload;
import net.dornerex.veiled.network.payload.setup.room.LobbyActionResultPayload;
import net.dornerex.veiled.network.payload.setup.room.LobbyActionResultPayload.Status;
import net.dornerex.veiled.network.view.setup.room.LobbyActionToken;
import net.dornerex.veiled.network.view.setup.room.LobbyAdminAction;
import net.dornerex.veiled.server.runtime.VeiledPermissions;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Server-owned validation, authorization and idempotency for lobby administration actions. */
public final class LobbyAdministrationService {
	/**
	 * Narrow view of the coordinator, so the package-private constructor can accept any
	 * implementation, not only a PublicLobbyCoordinator.
	 */
	interface RecoveryActions {
		LobbyStatus lifecycleStatus(); UUID installationId(); boolean canRetryPreparation(); boolean canRecheckPreparation(); boolean canReconcileFinalization();
		boolean retryPreparation(long generation); boolean recheckPreparation(long generation); boolean requestReconciliation(UUID installationId);
		PublicLobbyCoordinator.FinalizationStatus finalizationStatus();
	}
	/**
	 * Once this many accepted operations await acknowledgement, new packet requests get BUSY.
	 */
	private static final int MAX_RECEIPTS=512;
	private final MinecraftServer server; private final RecoveryActions lobby; private final UUID roomEpoch; private final BooleanSupplier stopping;
	/**
	 * accepted holds each accepted request until acknowledged or pruned; nextRequestTick is keyed
	 * by connection identity.
	 */
	private final Map<Operation,LobbyActionPayload> accepted=new HashMap<>(); private final Map<Connection,Integer> nextRequestTick=new IdentityHashMap<>();
	/**
	 * revision increases whenever eligibility changes or an action is accepted, so tokens issued
	 * earlier become stale.
	 */
	private Eligibility eligibility; private long revision;

	public LobbyAdministrationService(MinecraftServer server,PublicLobbyCoordinator lobby,UUID roomEpoch,BooleanSupplier stopping) { this(server,(RecoveryActions)lobby,roomEpoch,stopping); }
	LobbyAdministrationService(MinecraftServer server,RecoveryActions lobby,UUID roomEpoch,BooleanSupplier stopping) {
		this.server=server; this.lobby=lobby; this.roomEpoch=roomEpoch; this.stopping=stopping;
	}
	public UUID roomEpoch() { return roomEpoch; }
	int pendingReceipts() { return accepted.size(); }

	public Assessment assess() {
		requireServerThread(); LobbyStatus status=lobby.lifecycleStatus(); UUID installation=lobby.installationId();
		EnumSet<LobbyAdminAction> actions=EnumSet.noneOf(LobbyAdminAction.class);
		if (!stopping.getAsBoolean() && installation!=null) {
			if (lobby.canRetryPreparation()) actions.add(LobbyAdminAction.RETRY_PREPARATION);
			if (lobby.canRecheckPreparation()) actions.add(LobbyAdminAction.RECHECK_PREPARATION);
			if (lobby.canReconcileFinalization()) actions.add(LobbyAdminAction.RECONCILE_FINALIZATION);
		}
		// The generation is bound only when a preparation action is offered, else -1, so a
		// generation change alone bumps the revision only while preparation actions are available.
		Eligibility current=new Eligibility(installation,actions.contains(LobbyAdminAction.RETRY_PREPARATION)||actions.contains(LobbyAdminAction.RECHECK_PREPARATION)?status.generation():-1,Set.copyOf(actions));
		// On the first call eligibility is null, so revision goes from 0 to 1.
		if (!current.equals(eligibility)) { eligibility=current; revision++; }
		LobbyActionToken token=installation==null?null:new LobbyActionToken(roomEpoch,installation,status.generation(),revision);
		return new Assessment(token,current.actions());
	}

	/** Returns null for disconnected or rate-limited senders. */
	public LobbyActionResultPayload execute(ServerPlayer player,LobbyActionPayload request) {
		// Rate limit is one request per 5 ticks per connection: accepted at tick 100, the next is
		// allowed at 105, and earlier requests return null without pushing the limit further.
		requireServerThread(); if (!current(player)) return null;
		int now=server.getTickCount(); if (now<nextRequestTick.getOrDefault(connection(player),now)) return null;
		nextRequestTick.put(connection(player),now+5);
		CommandSourceStack source=player.createCommandSourceStack();
		// Permission is checked after the rate limit, so a forbidden request still uses up the
		// slot.
		Status status=VeiledPermissions.canAdminister(source)?executeAuthorized(player,request):Status.FORBIDDEN;
		return new LobbyActionResultPayload(request.operationId(),request.expected().roomEpoch(),status);
	}
	public Status execute(CommandSourceStack source,LobbyAdminAction action,LobbyActionToken expected) {
		// Command path: a source without a player needs only permission, there is no receipt or
		// rate limit, and a missing token falls back to the current one.
		requireServerThread(); ServerPlayer actor=source.getPlayer(); if (!VeiledPermissions.canAdminister(source) || actor!=null && !current(actor)) return Status.FORBIDDEN;
		return schedule(action,expected==null?assess().token():expected);
	}
	/**
	 * Prunes receipts and rate entries for every closed connection, not only this player's.
	 */
	public void disconnected(UUID playerId) { requireServerThread(); pruneObsoleteReceipts(); }
	public void acknowledge(ServerPlayer player,LobbyActionResultPayload.Acknowledge acknowledgement) {
		// Acknowledgements for another room epoch or from a stale player object are ignored.
		requireServerThread(); if (!roomEpoch.equals(acknowledgement.roomEpoch()) || !current(player)) return;
		accepted.remove(new Operation(player.getUUID(),connection(player),acknowledgement.operationId()));
	}

	private Status executeAuthorized(ServerPlayer player,LobbyActionPayload request) {
		// The key includes the connection, so the same operation id after reconnecting counts as a
		// new operation.
		pruneObsoleteReceipts(); Operation key=new Operation(player.getUUID(),connection(player),request.operationId());
		LobbyActionPayload receipt=accepted.get(key);
		// A reused operation id with a different payload is answered STALE_CONTEXT rather than
		// run.
		if (receipt!=null) return receipt.equals(request)?Status.ACCEPTED:Status.STALE_CONTEXT;
		if (accepted.size()>=MAX_RECEIPTS) return Status.BUSY;
		Status outcome=schedule(request.action(),request.expected());
		// Only ACCEPTED outcomes are remembered, so BUSY or stale requests can be retried with the
		// same id.
		if (outcome==Status.ACCEPTED) accepted.put(key,request);
		return outcome;
	}
	private Status schedule(LobbyAdminAction action,LobbyActionToken expected) {
		// assess runs first so the revision reflects current eligibility before the token
		// comparison.
		Assessment assessment=assess(); LobbyActionToken current=assessment.token();
		if (stopping.getAsBoolean() || current==null) return Status.UNAVAILABLE;
		// The preparation generation is ignored for reconciliation, which targets only the
		// installation.
		if (expected==null || !current.roomEpoch().equals(expected.roomEpoch()) || !current.installationId().equals(expected.installationId())
			|| current.actionRevision()!=expected.actionRevision() || action!=LobbyAdminAction.RECONCILE_FINALIZATION && current.preparationGeneration()!=expected.preparationGeneration())
			return Status.STALE_CONTEXT;
		// When the action is not offered, BUSY means the lobby is preparing, cleaning or
		// finalizing; anything else is UNAVAILABLE.
		if (!assessment.actions().contains(action)) return switch(action) {case RETRY_PREPARATION,RECHECK_PREPARATION -> switch(lobby.lifecycleStatus().lifecycle()) {case PREPARING,CLEANING -> Status.BUSY;default -> Status.UNAVAILABLE;}; case RECONCILE_FINALIZATION -> lobby.finalizationStatus()==PublicLobbyCoordinator.FinalizationStatus.RUNNING?Status.BUSY:Status.UNAVAILABLE;};
		boolean started=switch(action) {case RETRY_PREPARATION->lobby.retryPreparation(current.preparationGeneration());case RECHECK_PREPARATION->lobby.recheckPreparation(current.preparationGeneration());case RECONCILE_FINALIZATION->lobby.requestReconciliation(current.installationId());};
		// Bumping the revision after a start makes the token just used stale, so a second command
		// with it gets STALE_CONTEXT.
		if (!started) return Status.BUSY; revision++; return Status.ACCEPTED;
	}
	/**
	 * A receipt is dropped when its player is offline, is now on a different connection, or that
	 * connection has closed.
	 */
	private void pruneObsoleteReceipts() { accepted.keySet().removeIf(operation->{ServerPlayer online=server.getPlayerList().getPlayer(operation.actor());return online==null || connection(online)!=operation.connection() || !operation.connection().isConnected();}); nextRequestTick.keySet().removeIf(connection->!connection.isConnected()); }
	private static Connection connection(ServerPlayer player) { return ((HostingCommonConnectionAccess)player.connection).veiled$connection(); }
	private boolean current(ServerPlayer player) { return !player.isRemoved() && server.getPlayerList().getPlayer(player.getUUID())==player && connection(player).isConnected(); }
	private void requireServerThread() { if (!server.isSameThread()) throw new IllegalStateException("Lobby administration requires the server thread"); }

	public record Assessment(LobbyActionToken token, Set<LobbyAdminAction> actions) {}
	private record Eligibility(UUID installationId, long preparationGeneration, Set<LobbyAdminAction> actions) {}
	private record Operation(UUID actor, Connection connection, UUID operationId) {
		/**
		 * Connection is compared by reference and hashed by identity, matching the identity keys
		 * used for rate limiting.
		 */
		@Override public boolean equals(Object other) { return other instanceof Operation value && actor.equals(value.actor) && connection==value.connection && operationId.equals(value.operationId); }
		@Override public int hashCode() { return 31*(31*actor.hashCode()+System.identityHashCode(connection))+operationId.hashCode(); }
	}
}
