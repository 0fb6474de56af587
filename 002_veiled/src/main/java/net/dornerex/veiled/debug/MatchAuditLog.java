/*
 * Accumulates audit entries in call order and writes them as JSON Lines, one Gson-serialized
 * AuditEntry per UTF-8 line.
 */
package net.dornerex.veiled.debug;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.game.MatchPhase;

/**
 * Collects the ordered audit entries of a match.
 * The on-disk form is JSON Lines: one entry per line.
 */
public final class MatchAuditLog {
    private final List<AuditEntry> entries = new ArrayList<>();

    public void record(long tick, int round, MatchPhase phase, String type, String data) {
        // A null phase is stored as "NONE", so every entry carries a phase string.
        entries.add(new AuditEntry(tick, round, phase == null ? "NONE" : phase.name(), type, data));
    }

    public List<AuditEntry> entries() {
        // Returns an unmodifiable copy, so callers can't alter the log through it.
        return List.copyOf(entries);
    }

    public void save(Path path) throws IOException {
        // getParent is null for a bare file name, and then the file lands in the working directory
        // without any directory creation.
        Path parent = path.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        var gson = new Gson();
        // With default options, newBufferedWriter truncates an existing file, so saving twice to
        // one path replaces the earlier contents.
        try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            for (AuditEntry entry : entries) {
                writer.write(gson.toJson(entry));
                writer.newLine();
            }
        }
    }
}
