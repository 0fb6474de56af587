/*
 * Contract through which mods claim registry entries and supply readers for embedded data,
 * collected by HostContentSnapshot.capture. The same ENTRYPOINT string is also the metadata key
 * read as a mod's behavior string.
 */
package net.dornerex.veiled.server.lobby.content;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.Tag;

public interface LobbyContentProvider {
    String ENTRYPOINT = "veiled:map-content";

    /**
     * Maps a registry path to the full ids claimed in it, e.g. "block" to {"veiled:lantern"}.
     */
    Map<String, Set<String>> registryEntries();

    default Map<String, EmbeddedDataReader> embeddedData() {
        return Map.of();
    }

    @FunctionalInterface
    interface EmbeddedDataReader {
        /**
         * Throws IOException for a malformed tag, and calls references.require for each entry the
         * tag depends on.
         */
        void scan(Tag value, References references) throws IOException;
    }

    @FunctionalInterface
    interface References {
        void require(String registry, String id) throws IOException;
    }
}
