package net.dornerex.veiled.server.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.infrastructure.world.WorldLocation;
import net.dornerex.veiled.infrastructure.world.runtime.RuntimeDimensionIds;
import net.dornerex.veiled.infrastructure.world.storage.DurableFiles;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * Repairs saved player data that points into a disposable runtime dimension, which no longer
 * exists once its match is over.
 */
public final class PlayerDataSafety {
    private PlayerDataSafety() {
    }

    public static boolean pointsAtRuntime(CompoundTag playerTag) {
        return playerTag.getString("Dimension").map(RuntimeDimensionIds::isRuntime).orElse(false);
    }

    /** Writes the anchor into the tag with the same keys as PlayerPersistenceAnchor.writeTo. */
    public static void rewritePosition(CompoundTag playerTag, PlayerPersistenceAnchor anchor) {
        playerTag.putString("Dimension", anchor.dimension().identifier().toString());
        playerTag.store("Pos", Vec3.CODEC,
                new Vec3(anchor.position().x(), anchor.position().y(), anchor.position().z()));
        playerTag.store("Rotation", Vec2.CODEC, new Vec2(anchor.position().yaw(), anchor.position().pitch()));
    }

    /**
     * Rewrites every saved player file in the world's playerdata directory that points at a
     * runtime dimension so that it points at the waiting anchor. A file that cannot be read or
     * written is logged and left as it is; loading that player repairs it in memory later.
     */
    public static void repairServerDirectory(MinecraftServer server, WorldLocation waitingAnchor) {
        Path directory = server.getWorldPath(LevelResource.ROOT).resolve("playerdata");
        if (!Files.isDirectory(directory)) {
            return;
        }
        PlayerPersistenceAnchor anchor = PlayerPersistenceAnchor.from(waitingAnchor);
        try (DirectoryStream<Path> files = Files.newDirectoryStream(directory, "*.dat")) {
            for (Path file : files) {
                try {
                    repairFile(file, anchor);
                } catch (IOException | RuntimeException failure) {
                    Veiled.LOGGER.warn("Could not repair saved player data {}", file, failure);
                }
            }
        } catch (IOException failure) {
            Veiled.LOGGER.warn("Could not list saved player data in {}", directory, failure);
        }
    }

    private static void repairFile(Path file, PlayerPersistenceAnchor anchor) throws IOException {
        CompoundTag tag;
        try (InputStream input = Files.newInputStream(file)) {
            tag = NbtIo.readCompressed(input, new NbtAccounter(104857600L, 512));
        }
        if (!pointsAtRuntime(tag)) {
            return;
        }
        Veiled.LOGGER.warn("Saved player data {} referenced disposable runtime {}; repairing it",
                file.getFileName(), tag.getString("Dimension").orElse(""));
        rewritePosition(tag, anchor);
        Path staged = file.resolveSibling(file.getFileName() + ".veiled-repair");
        try {
            try (OutputStream output = Files.newOutputStream(staged)) {
                NbtIo.writeCompressed(tag, output);
            }
            DurableFiles.replace(staged, file);
        } finally {
            Files.deleteIfExists(staged);
        }
    }
}
