// Stand-in for Minecraft's PrepareSpawnTask (host game, not served by any registry); written from this mod's callers.
package net.minecraft.server.network.config;

import java.util.Optional;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.server.players.NameAndId;

/** Works out where a joining player appears (saved position, else the respawn point) and creates it there. */
public class PrepareSpawnTask implements ConfigurationTask {
    public static final Type TYPE = new Type("prepare_spawn");

    private final MinecraftServer server;
    private final NameAndId player;
    private ServerLevel spawnLevel;
    private double x, y, z;
    private float yRot, xRot;

    public PrepareSpawnTask(MinecraftServer server, NameAndId player) {
        this.server = server;
        this.player = player;
    }

    @Override
    public Type type() {
        return TYPE;
    }

    /** Reads the saved position (through the player list, so repairs apply) and picks the level. */
    @Override
    public void start(Consumer<Packet<?>> sender) {
        // Unlike the game's task, which holds the configuration phase until the chunks around the
        // spawn are loaded, this stub settles the position at once and loads no chunks, so the
        // player can be created right after start.
        Optional<CompoundTag> saved = server.getPlayerList().loadPlayerData(player);
        spawnLevel = saved.flatMap(tag -> tag.getString("Dimension"))
                .map(id -> server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(id))))
                .orElse(null);
        if (spawnLevel != null && saved.get().get("Pos") instanceof ListTag pos && pos.size() == 3) {
            x = pos.getDouble(0).orElse(0.0);
            y = pos.getDouble(1).orElse(0.0);
            z = pos.getDouble(2).orElse(0.0);
            if (saved.get().get("Rotation") instanceof ListTag rotation && rotation.size() == 2) {
                yRot = rotation.getDouble(0).orElse(0.0).floatValue();
                xRot = rotation.getDouble(1).orElse(0.0).floatValue();
            }
            return;
        }
        spawnLevel = server.overworld();
        BlockPos spawn = spawnLevel.getRespawnData().pos();
        x = spawn.getX() + 0.5;
        y = spawn.getY();
        z = spawn.getZ() + 0.5;
        yRot = spawnLevel.getRespawnData().yaw();
        xRot = spawnLevel.getRespawnData().pitch();
    }

    /** Creates the player at the prepared place. */
    public ServerPlayer spawnPlayer(Connection connection, CommonListenerCookie cookie) {
        if (spawnLevel == null) return null;
        ServerPlayer created = new ServerPlayer(server, spawnLevel, cookie.gameProfile());
        created.absSnapTo(x, y, z, yRot, xRot);
        return created;
    }
}
