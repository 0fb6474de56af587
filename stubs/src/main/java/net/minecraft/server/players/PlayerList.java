// Stand-in for Minecraft's PlayerList (host game, not served by any registry); written from this mod's callers.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PlayerDataStorage;

/** The players on a server, their saved data and who is an operator. */
public class PlayerList {
    public static final int OP_PERMISSION_LEVEL = 4;

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Set<UUID> operators = new HashSet<>();
    private final PlayerDataStorage playerIo;
    private int maxPlayers = 20;

    public PlayerList(MinecraftServer server) {
        this.server = server;
        this.playerIo = new PlayerDataStorage(new File(server.getWorldPath(LevelResource.ROOT).toFile(), "playerdata"));
    }

    public MinecraftServer getServer() { return server; }
    public List<ServerPlayer> getPlayers() { return players; }
    public int getMaxPlayers() { return maxPlayers; }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) if (player.getUUID().equals(id)) return player;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) if (player.getGameProfile().name().equalsIgnoreCase(name)) return player;
        return null;
    }

    /** The saved data of an account, if it has played here before. */
    public Optional<CompoundTag> loadPlayerData(NameAndId player) {
        return playerIo.load(player);
    }

    /** A logged-in player joins the game: it enters its level and gets its game connection. */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        ServerLevel level = player.level();
        player.connection = new ServerGamePacketListenerImpl(server, connection, player, cookie);
        players.add(player);
        level.addNewPlayer(player);
    }

    /** A player leaves: its data is saved and it leaves its level. */
    public void remove(ServerPlayer player) {
        save(player);
        player.level().removeEntity(player);
        players.remove(player);
    }

    /** A player's chat message: logged on the console and sent to every player. */
    public void broadcastChatMessage(PlayerChatMessage message, ServerPlayer sender) {
        server.sendSystemMessage(message.decoratedContent());
        for (ServerPlayer player : players) player.sendChatMessage(message);
    }

    /**
     * Replaces the player by a new one (same profile, entity id, game mode and connection) at the
     * respawn point; it keeps its inventory only when it did not die (alive). Announced to the
     * respawn listeners; returns the new player.
     */
    public ServerPlayer respawn(ServerPlayer player, boolean alive) {
        LevelData.RespawnData spawn = server.overworld().getRespawnData();
        ServerLevel level = server.getLevel(spawn.dimension()) != null ? server.getLevel(spawn.dimension()) : server.overworld();
        ServerPlayer fresh = new ServerPlayer(server, level, player.getGameProfile());
        fresh.setId(player.getId());
        fresh.setGameMode(player.gameMode());
        if (alive) {
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) fresh.getInventory().setItem(slot, player.getInventory().getItem(slot));
        }
        fresh.absSnapTo(spawn.pos().getX() + 0.5, spawn.pos().getY(), spawn.pos().getZ() + 0.5, spawn.yaw(), spawn.pitch());
        fresh.connection = player.connection;
        fresh.connection.player = fresh;
        player.level().removeEntity(player);
        players.set(players.indexOf(player), fresh);
        level.addNewPlayer(fresh);
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(player, fresh, alive);
        return fresh;
    }

    public void save(ServerPlayer player) {
        playerIo.save(player);
    }

    /** Keeps the level's border in step with the players' view of it; the stand-in border is not sent. */
    public void addWorldborderListener(ServerLevel level) {
    }

    public void op(NameAndId player) {
        operators.add(player.id());
    }

    /** Operators get the top level; everyone else none. */
    public int getPermissionLevel(GameProfile profile) {
        return operators.contains(profile.id()) ? OP_PERMISSION_LEVEL : 0;
    }
}
