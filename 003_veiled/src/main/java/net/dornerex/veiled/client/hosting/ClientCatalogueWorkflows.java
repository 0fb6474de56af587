package net.dornerex.veiled.client.hosting;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.dornerex.veiled.client.session.ClientRoomSession;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.network.view.setup.room.RoomView;

/** Tracks the active catalogue fetch controllers and the single room-bound one. */
public final class ClientCatalogueWorkflows {
	/**
	 * Insertion order fixes the order in which tick() visits controllers, and adding the same
	 * controller twice has no effect.
	 */
	private static final Set<MapCatalogueFetchController> active = new LinkedHashSet<>();
	private static MapCatalogueFetchController room;
	private ClientCatalogueWorkflows() {}

	/** Returns the room controller, replacing one that belongs to another session or room epoch. */
	static MapCatalogueFetchController acquireRoom() {
		RoomView view = ClientRoomState.view();
		ClientRoomSession.Token token = ClientRoomSession.token();
		// A room controller is reused only while it still owns the current session token and room
		// epoch. With no room view, the epoch passed is null.
		if (room != null
				&& !room.owns(token, view == null ? null : view.roomEpoch()))
			room.close();
		// A new controller is built only when the field is null. remove() sets it to null when the
		// room controller is removed.
		if (room == null)
			room = new MapCatalogueFetchController();
		return room;
	}

	static void add(MapCatalogueFetchController screen) { active.add(screen); }

	static void remove(MapCatalogueFetchController screen) {
		active.remove(screen);
		// Dropping the field lets the next acquireRoom() build a fresh controller.
		if (room == screen)
			room = null;
	}

	/** Ticks every active controller; iterates a copy so controllers may close themselves. */
	public static void tick() {
		for (MapCatalogueFetchController screen : List.copyOf(active))
			screen.tick();
	}

	/** Closes every controller that serves a room selection. */
	public static void clearRooms() {
		for (MapCatalogueFetchController screen : List.copyOf(active))
			if (screen.roomSelection())
				screen.close();
	}
}
