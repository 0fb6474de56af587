// Stand-in for Minecraft's PlayerDataStorage (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

/** Saved players: one compressed NBT file per player id in the playerdata folder. */
public class PlayerDataStorage {
    private final File playerDir;

    public PlayerDataStorage(File playerDir) {
        this.playerDir = playerDir;
        playerDir.mkdirs();
    }

    /** Writes the player's saved form; a failure is reported on standard error and the old file kept. */
    public void save(ServerPlayer player) {
        try {
            CompoundTag tag = new CompoundTag();
            player.saveWithoutId(new TagValueOutput(tag));
            Path target = playerDir.toPath().resolve(player.getUUID() + ".dat");
            Path staged = Files.createTempFile(playerDir.toPath(), player.getUUID() + "-", ".dat");
            try (OutputStream output = Files.newOutputStream(staged)) {
                NbtIo.writeCompressed(tag, output);
            }
            Files.move(staged, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException failure) {
            System.err.println("Failed to save player data for " + player.getScoreboardName() + ": " + failure);
        }
    }

    public Optional<CompoundTag> load(NameAndId player) {
        Path file = playerDir.toPath().resolve(player.id() + ".dat");
        if (!Files.isRegularFile(file)) return Optional.empty();
        try (InputStream input = Files.newInputStream(file)) {
            return Optional.of(NbtIo.readCompressed(input, new NbtAccounter(104857600L, 512)));
        } catch (IOException | RuntimeException failure) {
            System.err.println("Failed to load player data for " + player.name() + ": " + failure);
            return Optional.empty();
        }
    }
}
