package net.dornerex.veiled.client.voice;

import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerSurface;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.dornerex.veiled.network.view.setup.room.WaitingMode;

/** Client-local voice policy gates. */
public final class ClientVoicePolicyState {
	private ClientVoicePolicyState() { }

	/**
	 * Spatial processing is allowed outside rooms, in public lobbies, and for
	 * active participants and observers.
	 */
	public static boolean matchSpatialProcessingAllowed() {
		var room = ClientRoomState.view();
		// Inside a room that is not a public lobby, any other surface turns spatial processing
		// off.
		return room == null || room.mode() == WaitingMode.PUBLIC_LOBBY
				|| room.surface() == PlayerSurface.ACTIVE_PARTICIPANT
				|| room.surface() == PlayerSurface.ACTIVE_OBSERVER;
	}
}
