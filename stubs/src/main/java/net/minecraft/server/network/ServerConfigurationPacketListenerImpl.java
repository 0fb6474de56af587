// Stand-in for Minecraft's ServerConfigurationPacketListenerImpl (host game, not served by any registry); written from this mod's callers.
package net.minecraft.server.network;

import java.util.ArrayDeque;
import java.util.Queue;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.config.PrepareSpawnTask;
import net.minecraft.server.players.NameAndId;

/**
 * The configuration phase of a connection: its tasks run one after another, and when the last is
 * completed the player spawns and the connection moves to play.
 */
public class ServerConfigurationPacketListenerImpl extends ServerCommonPacketListenerImpl {
    private final CommonListenerCookie cookie;
    private final Queue<ConfigurationTask> tasks = new ArrayDeque<>();
    private ConfigurationTask current;
    private PrepareSpawnTask spawnTask;
    private ServerPlayer spawned;

    public ServerConfigurationPacketListenerImpl(MinecraftServer server, Connection connection, CommonListenerCookie cookie) {
        super(server, connection, cookie);
        this.cookie = cookie;
    }

    /** The account this connection logged in as. */
    public com.mojang.authlib.GameProfile getOwner() {
        return cookie.gameProfile();
    }

    public void addTask(ConfigurationTask task) {
        tasks.add(task);
    }

    /** Queues the spawn preparation after the tasks added so far and starts the first task. */
    public void startConfiguration() {
        spawnTask = new PrepareSpawnTask(server, new NameAndId(cookie.gameProfile()));
        tasks.add(spawnTask);
        startNextTask();
    }

    private void startNextTask() {
        if (current != null || !connection.isConnected()) return;
        current = tasks.poll();
        if (current == null) {
            finishConfiguration();
            return;
        }
        current.start(this::send);
        if (current == spawnTask) completeTask(spawnTask.type());
    }

    /** The running task of the given type is done; the next one starts. */
    public void completeTask(ConfigurationTask.Type type) {
        if (current == null || !current.type().equals(type)) {
            throw new IllegalStateException("Unexpected request for task finish, current task: " + (current == null ? null : current.type()) + ", requested: " + type);
        }
        current = null;
        startNextTask();
    }

    private void finishConfiguration() {
        spawned = spawnTask.spawnPlayer(connection, cookie);
        if (spawned != null) server.getPlayerList().placeNewPlayer(connection, spawned, cookie);
    }

    /** The player this connection spawned, once configuration finished. */
    public ServerPlayer spawnedPlayer() {
        return spawned;
    }

    @Override
    public void onDisconnect(DisconnectionDetails details) {
        tasks.clear();
        current = null;
    }
}
