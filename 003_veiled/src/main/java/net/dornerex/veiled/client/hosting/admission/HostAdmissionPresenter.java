/*
 * Keeps a process-wide snapshot of the private admission queue for the host the local client owns.
 * tick rebuilds it on each call when a running host serves the current integrated server and the
 * room grants manageSharing, and clears it otherwise. current hands the snapshot to a caller only
 * after checking again that owner, server, session token and room epoch all still match.
 */
package net.dornerex.veiled.client.hosting.admission;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.client.hosting.HostController;
import net.dornerex.veiled.client.hosting.PrivateHosting;
import net.dornerex.veiled.client.session.ClientRoomSession;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.dornerex.veiled.server.hosting.HostedAdmissions;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;

/** Fresh client-discovered authority and private queue for the current host interaction. */
public final class HostAdmissionPresenter {
	public record Summary(UUID roomEpoch, ClientRoomSession.Token session,
			List<HostedAdmissions.Pending> requests, boolean locked) {
		/**
		 * The pending list is copied so the snapshot cannot change after construction.
		 */
		public Summary { requests = List.copyOf(requests); }
	}

	/**
	 * Static state shared by tick and current, replaced together on each tick.
	 */
	private static HostController owner;
	private static IntegratedServer server;
	private static Summary summary;

	private HostAdmissionPresenter() {}

	public static void tick() {
		var host = PrivateHosting.host();
		var room = ClientRoomState.view();
		var current = Minecraft.getInstance().getSingleplayerServer();
		// Any of these failing clears all three fields, so current then returns null for every
		// caller.
		if (host == null || host.state() != HostController.State.RUNNING
				|| !host.ownsCurrentClientSession() || host.server() == null
				|| host.server() != current || room == null
				|| !room.capabilities().manageSharing()) {
			owner = null;
			server = null;
			summary = null;
			return;
		}
		owner = host;
		server = current;
		summary = new Summary(room.roomEpoch(), ClientRoomSession.token(),
				HostedAdmissions.pending(current), host.locked());
	}

	/**
	 * Rechecks the live state instead of trusting the last tick, so a caller gets null if the
	 * session or room epoch changed after the snapshot was taken.
	 */
	public static Summary current(HostController expected) {
		var room = ClientRoomState.view();
		return expected != null && expected == owner && expected.state() == HostController.State.RUNNING
				&& expected.server() == server && Minecraft.getInstance().getSingleplayerServer() == server
				&& expected.ownsCurrentClientSession() && room != null && room.capabilities().manageSharing()
				&& summary != null && summary.session().equals(ClientRoomSession.token())
				&& summary.roomEpoch().equals(room.roomEpoch()) ? summary : null;
	}
}
