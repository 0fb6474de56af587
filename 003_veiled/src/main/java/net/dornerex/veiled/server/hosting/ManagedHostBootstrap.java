/*
 * prepare reads the receipt for the selected archive and checks that the server's level-stem
 * registry holds each stem the release requires. It writes a default world.properties only when
 * none exists, then lays a floor under the anchor and clears the space above it.
 */
package net.dornerex.veiled.server.hosting;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

import net.dornerex.veiled.hosting.catalogue.json.StrictJson;
import net.dornerex.veiled.hosting.catalogue.json.VersionedCatalogueJson;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Blocks;

/** Checks the release's required level stems and prepares the managed waiting area. */
public final class ManagedHostBootstrap {
    /**
     * Its first three values, 0.5, 100 and 0.5, match the lobby coordinates written below and the
     * centre of the cleared area.
     */
    public static final PositionRegion ANCHOR = new PositionRegion(0.5, 100.0, 0.5, 0.0F, 0.0F, 1.0);

    private ManagedHostBootstrap() {}

    public static void prepare(MinecraftServer server, HostedServerContext context) {
        try {
            // The receipt sits in a sibling of the installed-packages directory named with a
            // "-receipts" suffix, as "<archiveSha256>.json", and is read with a 128 KiB cap.
            var release = VersionedCatalogueJson.decodeRelease(StrictJson.read(
                    context.storage().installedPackages().resolveSibling(
                            context.storage().installedPackages().getFileName() + "-receipts")
                            .resolve(context.selectedMap().archiveSha256() + ".json"), 128 * 1024));
            // The first required stem missing from the registry stops preparation before any file
            // or block is changed.
            for (var stem : release.compatibility().requiredStemIds()) {
                if (!server.registryAccess().lookupOrThrow(Registries.LEVEL_STEM)
                        .containsKey(Identifier.parse(stem))) {
                    throw new IllegalStateException("Required map stem is missing: " + stem);
                }
            }
            var config = context.storage().profileRoot().resolve("world.properties");
            // An existing file is never rewritten. CREATE_NEW fails if another writer creates the
            // file between this check and the open, and that IOException surfaces as an
            // IllegalStateException.
            if (!Files.exists(config)) {
                var values = new Properties();
                values.setProperty("lobbyLevelId", "minecraft:overworld");
                values.setProperty("lobbyX", "0.5");
                values.setProperty("lobbyY", "100");
                values.setProperty("lobbyZ", "0.5");
                Files.createDirectories(config.getParent());
                try (var writer = Files.newBufferedWriter(config, StandardOpenOption.CREATE_NEW)) {
                    values.store(writer, "Managed Veiled waiting area");
                }
            }
            var level = server.overworld();
            // For x and z from -1 to 1 this places smooth stone at y 99 and air from y 100 to 102,
            // giving a 3 by 3 floor with three blocks of headroom. The anchor (0.5, 100, 0.5)
            // stands on the centre block.
            for (var x = -1; x <= 1; x++) {
                for (var z = -1; z <= 1; z++) {
                    level.setBlockAndUpdate(new BlockPos(x, 99, z), Blocks.SMOOTH_STONE.defaultBlockState());
                    for (var y = 100; y <= 102; y++) {
                        level.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState());
                    }
                }
            }
        } catch (IOException failure) {
            // Only IOExceptions are wrapped here; the missing-stem IllegalStateException passes
            // through unchanged.
            throw new IllegalStateException("Managed lobby could not be prepared", failure);
        }
    }
}
