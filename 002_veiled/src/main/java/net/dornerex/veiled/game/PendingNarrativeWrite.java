/*
 * Pairs a path with rendered text; save writes it as UTF-8, replacing any existing file.
 */
package net.dornerex.veiled.game;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

record PendingNarrativeWrite(Path path, String text) {
    void save() throws IOException {
        Files.writeString(path, text, StandardCharsets.UTF_8);
    }
}
