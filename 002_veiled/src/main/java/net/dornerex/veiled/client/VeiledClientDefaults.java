/*
 * Applies a one-time set of client option changes and saves them to the options file: the narrator
 * is set to OFF, its hotkey is disabled and the music volume is set to zero. A marker file under
 * the Fabric config directory then records that this was done, so any later call whose marker
 * exists returns at once and leaves the player's own changes alone.
 */
package net.dornerex.veiled.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.dornerex.veiled.Veiled;
import net.minecraft.client.NarratorStatus;
import net.minecraft.client.Options;
import net.minecraft.sounds.SoundSource;

public final class VeiledClientDefaults {
    private static final Path MARKER = FabricLoader.getInstance().getConfigDir().resolve("veiled/client-defaults-v1.applied");

    private VeiledClientDefaults() {
    }

    public static void applyIfNeeded(Options gameOptions) {
        if (Files.exists(MARKER)) return;
        gameOptions.narrator().set(NarratorStatus.OFF);
        gameOptions.narratorHotkey().set(false);
        gameOptions.getSoundSourceOptionInstance(SoundSource.MUSIC).set(0.0D);
        gameOptions.save();
        // The marker is written only after the options are saved. If creating the directory or the
        // file fails, only a warning is logged, and the defaults are applied again on the next
        // call.
        try {
            Files.createDirectories(MARKER.getParent());
            Files.createFile(MARKER);
        } catch (IOException exception) {
            Veiled.LOGGER.warn("Could not record Veiled client defaults", exception);
        }
    }
}
