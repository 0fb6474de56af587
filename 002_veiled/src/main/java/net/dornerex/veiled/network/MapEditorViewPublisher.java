/*
 * Listens for map editor lifecycle events and pushes the result to the administrator's client
 * through Fabric networking. Opening and changing a session both project and send a full view
 * snapshot, while closing sends only the session id. An event is dropped quietly when the
 * administrator is not online.
 */
package net.dornerex.veiled.network;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.map.EditorRuntimeRegistry;
import net.dornerex.veiled.map.MapEditorListener;
import net.dornerex.veiled.map.MapEditorStatus;
import net.dornerex.veiled.map.RuntimeMap;
import net.dornerex.veiled.network.payload.MapEditorClosedPayload;
import net.dornerex.veiled.network.payload.MapEditorViewPayload;
import net.dornerex.veiled.network.view.MapEditorView;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class MapEditorViewPublisher implements MapEditorListener {
    private final MinecraftServer server;
    private final EditorRuntimeRegistry runtimes;

    public MapEditorViewPublisher(MinecraftServer server, EditorRuntimeRegistry runtimes) {
        this.server = server;
        this.runtimes = runtimes;
    }

    @Override
    public void opened(UUID administrator, MapEditorStatus status) {
        publish(administrator, status);
    }

    @Override
    public void changed(UUID administrator, MapEditorStatus status) {
        publish(administrator, status);
    }

    @Override
    public void closed(UUID administrator, UUID sessionId) {
        // Closing needs only the online player; unlike publish, it does not look up the editor
        // runtime.
        ServerPlayer player = server.getPlayerList().getPlayer(administrator);
        if (player != null) {
            ServerPlayNetworking.send(player, new MapEditorClosedPayload(sessionId));
        }
    }

    /**
     * Sends nothing unless both the player is online and an editor runtime is registered for them.
     * The level id comes from the runtime level's dimension identifier.
     */
    private void publish(UUID administrator, MapEditorStatus status) {
        ServerPlayer player = server.getPlayerList().getPlayer(administrator);
        RuntimeMap runtime = runtimes.get(administrator);
        if (player == null || runtime == null) {
            return;
        }
        String levelId = runtime.level().dimension().identifier().toString();
        MapEditorView view = MapEditorViewProjector.project(status, levelId);
        ServerPlayNetworking.send(player, new MapEditorViewPayload(view));
    }
}
