// Stand-in for the Minecraft client's WorldOpenFlows (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.gui.screens.worldselection;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.Function;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelStorageSource;

/**
 * Creates and opens single-player worlds. The save folder is made here; starting its integrated
 * server and joining it is the host's part, which it installs as the opener when it starts.
 */
public class WorldOpenFlows {
    private static Opener opener;
    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Installed by the host: starts the world's integrated server and joins it. */
    public static void setOpener(Opener opener) {
        WorldOpenFlows.opener = opener;
    }

    public void createFreshLevel(String levelName, LevelSettings settings, WorldOptions options,
            Function<HolderLookup.Provider, WorldDimensions> dimensions, Screen parent) {
        LevelStorageSource.LevelStorageAccess access;
        try {
            access = LevelStorageSource.createDefault(minecraft.gameDirectory.toPath().resolve("saves")).createAccess(levelName);
        } catch (IOException failure) {
            throw new UncheckedIOException("Could not create the save " + levelName, failure);
        }
        if (opener == null) throw new IllegalStateException("This host cannot open worlds");
        opener.open(minecraft, access, settings, options, dimensions, parent);
    }

    @FunctionalInterface
    public interface Opener {
        void open(Minecraft minecraft, LevelStorageSource.LevelStorageAccess access, LevelSettings settings, WorldOptions options,
                Function<HolderLookup.Provider, WorldDimensions> dimensions, Screen parent);
    }
}
