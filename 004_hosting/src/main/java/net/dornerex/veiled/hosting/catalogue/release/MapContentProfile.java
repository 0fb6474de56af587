package net.dornerex.veiled.hosting.catalogue.release;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.SortedMap;

import net.dornerex.veiled.hosting.catalogue.archive.PackageHashes;

/**
 * Fingerprint of the registry content, content providers and declared behaviours a host runs.
 */
public final class MapContentProfile {
    static final String PREFIX = "veiled-world-content-v1:";

    private MapContentProfile() {}

    /**
     * "veiled-world-content-v1:" plus the SHA-256 of the three maps in sorted key order, each as an
     * entry count followed by length-prefixed UTF-8 keys and values, so no two inputs share bytes.
     */
    public static String fingerprint(
            SortedMap<String, String> registryEntries,
            SortedMap<String, String> providers,
            SortedMap<String, String> behaviors) {
        var bytes = new ByteArrayOutputStream();
        try (var out = new DataOutputStream(bytes)) {
            for (var section : List.of(registryEntries, providers, behaviors)) {
                out.writeInt(section.size());
                for (var entry : section.entrySet()) {
                    for (var text : new String[] {entry.getKey(), entry.getValue()}) {
                        var encoded = text.getBytes(StandardCharsets.UTF_8);
                        out.writeInt(encoded.length);
                        out.write(encoded);
                    }
                }
            }
        } catch (IOException impossible) {
            throw new UncheckedIOException(impossible);
        }
        return PREFIX + PackageHashes.sha256(bytes.toByteArray());
    }
}
