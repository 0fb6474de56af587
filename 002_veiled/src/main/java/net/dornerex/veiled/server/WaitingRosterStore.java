/*
 * Persists a WaitingRoster as pretty-printed JSON holding a single entries array, which load reads
 * in one pass and save rewrites whole. load rebuilds a fresh roster through restore and turns any
 * read or decode failure into IllegalStateException. save writes a temporary sibling file and then
 * moves it over the target.
 */
package net.dornerex.veiled.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Reads and writes the lobby roster under the Fabric configuration directory.
 */
public final class WaitingRosterStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;

    public WaitingRosterStore(final Path file) {
        this.file = file;
    }

    public static WaitingRosterStore defaultStore() {
        return new WaitingRosterStore(FabricLoader.getInstance().getConfigDir()
                .resolve("veiled").resolve("roster.json"));
    }

    private record Data(List<WaitingRoster.Entry> entries) { }

    /// Loads the persisted roster without accepting partial or corrupt state.
    ///
    /// @throws IllegalStateException when an existing roster cannot be decoded
    public WaitingRoster load() {
        final var roster = new WaitingRoster();
        // A missing file, or a path that is not a regular file, yields an empty roster rather than
        // an error.
        if (!Files.isRegularFile(file)) return roster;
        try {
            final var data = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Data.class);
            // An empty document, or one without an entries array, also loads as an empty roster.
            if (data == null || data.entries() == null) return roster;
            for (final var entry : data.entries()) {
                if (entry.playerId() == null || entry.state() == null) {
                    throw new IllegalStateException("Roster entry lacks a player id or known state");
                }
                // Entries replay in file order, so a repeated player id overwrites the earlier
                // one.
                roster.restore(entry.playerId(), entry.lastKnownName(), entry.state());
            }
        } catch (final IOException | RuntimeException exception) {
            // Catching RuntimeException also wraps Gson parse errors and the missing-field check
            // above, so callers see one exception type.
            throw new IllegalStateException("Unable to load Veiled roster", exception);
        }
        return roster;
    }

    /// Replaces the roster file through a temporary sibling, atomically where supported.
    public void save(final WaitingRoster roster) {
        try {
            Files.createDirectories(file.getParent());
            final var temporary = file.resolveSibling(file.getFileName() + ".tmp");
            // The whole roster goes to the .tmp sibling first, so the target file is never left
            // partly written.
            Files.writeString(temporary, GSON.toJson(new Data(roster.entries())), StandardCharsets.UTF_8);
            try {
                Files.move(temporary, file,
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (final AtomicMoveNotSupportedException ignored) {
                // Falls back to a plain replacing move on file systems that cannot move
                // atomically.
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (final IOException exception) {
            throw new IllegalStateException("Unable to save Veiled roster", exception);
        }
    }
}
