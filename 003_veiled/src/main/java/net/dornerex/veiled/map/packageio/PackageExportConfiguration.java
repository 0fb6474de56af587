/*
 * Builds export settings from a properties file. Only outputDirectory comes from the file, while
 * both fingerprints are taken from the running host's compatibility for the overworld dimension.
 */
package net.dornerex.veiled.map.packageio;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import net.dornerex.veiled.hosting.HostCompatibility;
import net.dornerex.veiled.hosting.catalogue.release.MapCompatibility;

public record PackageExportConfiguration(Path outputDirectory, String veiledBuildFingerprint, String registryProfileFingerprint) {
    public PackageExportConfiguration {
        // The path is made absolute and normalized, so equal locations compare equal however they
        // were written.
        outputDirectory = outputDirectory.toAbsolutePath().normalize();
        // Null or blank fingerprints are rejected at construction.
        if (veiledBuildFingerprint == null || veiledBuildFingerprint.isBlank()
                || registryProfileFingerprint == null || registryProfileFingerprint.isBlank()) {
            throw new IllegalArgumentException("Publisher compatibility fingerprints are required");
        }
    }

    public static PackageExportConfiguration load(Path path) throws IOException {
        Properties properties = new Properties();
        try (BufferedReader reader = Files.newBufferedReader(path)) { properties.load(reader); }
        try {
            MapCompatibility current = HostCompatibility.current(List.of("minecraft:overworld"));
            // A missing outputDirectory property makes requireNonNull throw, and that error, like
            // any invalid path, is rewrapped as an IOException.
            return new PackageExportConfiguration(Path.of(Objects.requireNonNull(properties.getProperty("outputDirectory"))),
                    current.veiledBuildFingerprint(), current.registryProfileFingerprint());
        } catch (RuntimeException exception) { throw new IOException("Invalid package export configuration", exception); }
    }
}
