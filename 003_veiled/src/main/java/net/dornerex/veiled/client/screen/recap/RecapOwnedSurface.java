/*
 * Lets a screen bound to a stored recap check that it still applies: allowedInCurrentRoom holds
 * only while its connection generation equals the store's, a connection exists, and the current
 * room view has the same room epoch as the recap key.
 */
package net.dornerex.veiled.client.screen.recap;

import net.dornerex.veiled.client.recap.ClientMatchRecapStore;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.dornerex.veiled.presentation.recap.model.RecapKey;
import net.minecraft.client.Minecraft;

public interface RecapOwnedSurface {
	RecapKey recapKey();

	long connectionGeneration();

	default boolean allowedInCurrentRoom() {
		RoomView room = ClientRoomState.view();
		return connectionGeneration() == ClientMatchRecapStore.generation()
			&& Minecraft.getInstance().getConnection() != null
			&& room != null
			&& room.roomEpoch().equals(recapKey().roomEpoch());
	}
}
