/*
 * Writes match audit logs as JSON Lines files, with one Gson-serialised entry per line in UTF-8.
 * The save overloads narrow down to a path and an entry list. File names come either from the seed
 * alone or from the match ID and the seed. prepare() fixes the path and entries at once but defers
 * the write until the returned action runs. defaultStore puts files in a veiled/logs folder under
 * the Fabric config directory.
 */
package net.dornerex.veiled.debug;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.dornerex.veiled.game.session.contract.MatchAuditOutput;
import net.dornerex.veiled.game.session.state.MatchId;

public class MatchAuditStore implements MatchAuditOutput {
    private final Path directory;

    public MatchAuditStore(Path directory) { this.directory = directory; }

    public static MatchAuditStore defaultStore() {
        return new MatchAuditStore(FabricLoader.getInstance().getConfigDir().resolve("veiled").resolve("logs"));
    }

    public void save(long seed, MatchAuditLog log) throws IOException {
        // Here the seed is written in signed form, so a negative seed gives a name starting with a
        // minus sign, unlike the match-ID overloads, which use the unsigned form.
        save(directory.resolve(seed + ".jsonl"), log);
    }

    public void save(MatchId matchId, long seed, MatchAuditLog log) throws IOException {
        save(directory.resolve(matchId + "-" + Long.toUnsignedString(seed) + ".jsonl"), log);
    }

    public void save(Path path, MatchAuditLog log) throws IOException { save(path, log.entries()); }

    public void save(Path path, List<AuditEntry> entries) throws IOException { write(path, entries); }

    private static void write(Path path, List<AuditEntry> entries) throws IOException {
        // Missing parent folders are created first; a bare file name with no parent is resolved
        // against the working directory.
        if (path.getParent() != null) Files.createDirectories(path.getParent());
        Gson gson = new Gson();
        // newBufferedWriter truncates an existing file by default, so saving twice to one path
        // keeps only the latest entries.
        try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            for (AuditEntry entry : entries) {
                writer.write(gson.toJson(entry));
                writer.newLine();
            }
        }
    }

    @Override
    public PreparedWrite prepare(MatchId matchId, long seed, MatchAuditLog log) {
        Path path = directory.resolve(matchId + "-" + Long.toUnsignedString(seed) + ".jsonl");
        List<AuditEntry> entries = log.entries();
        return () -> write(path, entries);
    }

    @FunctionalInterface public interface PreparedWrite extends MatchAuditOutput.PreparedWrite {}
}
