/*
 * Registers the boundary payload types with Fabric: a protocol payload for the configuration
 * phase, a boundary payload sent to clients during play, and a resync request sent by clients. The
 * server receiver takes resync requests and hands them to the boundaries object of the server's
 * GameManager, always on the server thread. Requests from players who are no longer the current
 * player list entry are dropped.
 */
package net.dornerex.veiled.network.boundary;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.network.payload.spatial.BoundaryPayload;
import net.dornerex.veiled.network.payload.spatial.BoundaryProtocolPayload;
import net.dornerex.veiled.network.payload.spatial.BoundaryResyncPayload;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class BoundaryNetworking {

	private BoundaryNetworking() {}

	public static void registerTypes() {
		PayloadTypeRegistry.clientboundConfiguration()
			.register(BoundaryProtocolPayload.TYPE, BoundaryProtocolPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(BoundaryPayload.TYPE, BoundaryPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay()
			.register(BoundaryResyncPayload.TYPE, BoundaryResyncPayload.CODEC);
	}

	public static void registerServer() {
		ServerPlayNetworking.registerGlobalReceiver(
			BoundaryResyncPayload.TYPE,
			(payload, context) -> {
				MinecraftServer server = context.server();
				ServerPlayer player = context.player();
				Runnable apply =
					() ->
					{
						// Drops the request if the player list now holds a different object, or
						// none, for this UUID, for example after the player left.
						if (server.getPlayerList().getPlayer(player.getUUID()) != player) {
							return;
						}
						// No game manager for this server means there is nothing to resync
						// against, so the request is ignored.
						GameManager manager = ServerRuntime.find(server);
						if (manager != null) {
							manager.boundaries().requestResync(player, payload);
						}
					};
				// Runs immediately when already on the server thread, otherwise queues the work so
				// game state is only touched there.
				if (server.isSameThread()) {
					apply.run();
				} else {
					server.execute(apply);
				}
			});
	}
}
