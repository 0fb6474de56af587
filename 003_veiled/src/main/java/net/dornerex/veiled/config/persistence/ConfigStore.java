/*
 * Loads JSON settings files from a veiled folder under the Fabric config directory. loadSettings
 * creates the folder if needed. When the file is absent it writes the defaults and returns them;
 * otherwise it parses the existing file with one shared pretty-printing Gson. Navigation settings
 * fail hard with IllegalStateException on any read or parse error. Boundary presentation settings
 * instead log a warning and fall back to DEFAULT, so a bad boundary file never stops loading.
 */
package net.dornerex.veiled.config.persistence;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.config.json.ExactIntegers;
import net.dornerex.veiled.config.model.BoundaryPresentationSettings;
import net.dornerex.veiled.infrastructure.navigation.runtime.NavigationSettings;

public final class ConfigStore {
    /**
     * ExactIntegers adjusts the builder before pretty printing is added. The same instance both
     * writes defaults and reads files back.
     */
    private static final Gson GSON =
            ExactIntegers.configure(new GsonBuilder())
                    .setPrettyPrinting()
                    .create();

    /**
     * Resolved once when the class initialises, so FabricLoader must be available the first time
     * ConfigStore is used.
     */
    private static final Path DIRECTORY =
            FabricLoader.getInstance()
                    .getConfigDir()
                    .resolve("veiled");

    private ConfigStore() {
    }

    public static NavigationSettings loadNavigationSettings() {
        try {
            return loadSettings(
                    "navigation.json",
                    NavigationSettings.class,
                    NavigationSettings::defaults);
        } catch (IOException | RuntimeException exception) {
            throw new IllegalStateException(
                    "Unable to load navigation settings",
                    exception);
        }
    }

    public static BoundaryPresentationSettings
    loadBoundaryPresentationSettings() {
        try {
            return loadSettings(
                    "boundary.json",
                    BoundaryPresentationSettings.class,
                    () -> BoundaryPresentationSettings.DEFAULT);
        } catch (IOException | RuntimeException exception) {
            Veiled.LOGGER.warn(
                    "Unable to load boundary presentation settings",
                    exception);

            return BoundaryPresentationSettings.DEFAULT;
        }
    }

    private static <T> T loadSettings(
            String filename,
            Class<T> type,
            Supplier<T> createDefaults)
            throws IOException {
        Path path =
                DIRECTORY.resolve(filename);

        Files.createDirectories(DIRECTORY);

        // A missing file is created from the supplier, and that same object is returned. An
        // existing file is never overwritten, even when it fails to parse.
        if (!Files.exists(path)) {
            T defaults =
                    createDefaults.get();

            Files.writeString(
                    path,
                    GSON.toJson(defaults),
                    StandardCharsets.UTF_8);

            return defaults;
        }

        // Gson returns null for an empty document. requireNonNull turns that into a
        // NullPointerException, which both callers catch as a RuntimeException.
        return Objects.requireNonNull(
                GSON.fromJson(
                        Files.readString(
                                path,
                                StandardCharsets.UTF_8),
                        type));
    }
}
