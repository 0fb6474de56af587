/*
 * Stores each deletion tombstone as one JSON file named after its map ID, written through durable
 * file writes. Loading reads every `.json` file in sorted name order and checks each one. A single
 * bad file makes the whole load fail instead of being skipped. Map IDs must match lowercase
 * letters, digits, underscores or hyphens, so a file name cannot contain a slash or a dot and
 * stays directly under the root.
 */
package net.dornerex.veiled.map.persistence;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.infrastructure.world.storage.DurableFiles;

public final class MapDeletionTransactionStore {
    private static final Gson GSON = new Gson();

    private final Path root;

    public MapDeletionTransactionStore(Path root) {
        this.root = root;
    }

    public void save(MapDeletionTransaction transaction) {
        try {
            Path target = this.path(transaction.mapId());
            DurableFiles.writeUtf8(target, GSON.toJson(transaction));
        } catch (IOException failure) {
            throw new IllegalStateException("Could not persist map deletion transaction for " +
                transaction.mapId(), failure);
        }
    }

    public List<MapDeletionTransaction> loadAll() {
        // A missing directory means no deletions are pending, not an error.
        if (!Files.isDirectory(this.root)) {
            return List.of();
        }
        try (Stream<Path> paths = Files.list(this.root)) {
            List<MapDeletionTransaction> result = new ArrayList<>();
            // Sorting gives a fixed processing order, independent of the order in which the
            // directory is listed.
            for (Path file : paths.filter(path -> path.getFileName().toString().endsWith(".json"))
                    .sorted()
                    .toList()) {
                try {
                    MapDeletionTransaction transaction = GSON.fromJson(
                        Files.readString(file, StandardCharsets.UTF_8), MapDeletionTransaction.class);
                    // Rejects a file whose name disagrees with its own map ID, for example
                    // `a.json` holding mapId `b`. An invalid map ID makes `path` throw
                    // IllegalArgumentException, which the catch below also handles.
                    if (transaction == null || transaction.stage() == null || transaction.mapId() == null ||
                        transaction.quarantineId() != null &&
                            !transaction.quarantineId().matches("[a-f0-9-]+") ||
                        !file.equals(this.path(transaction.mapId()))) {
                        throw new IllegalStateException("Invalid deletion transaction");
                    }
                    result.add(transaction);
                } catch (RuntimeException failure) {
                    Veiled.LOGGER.error("Map deletion transaction cannot be read and was retained: {}", file, failure);
                    // Rethrown after logging, so callers get no partial list. The file stays on
                    // disk.
                    throw failure;
                }
            }
            return List.copyOf(result);
        } catch (IOException failure) {
            throw new IllegalStateException("Could not load map deletion transactions", failure);
        }
    }

    public void delete(String id) {
        try {
            // The directory is forced only when a file was actually removed. Deleting an absent ID
            // is a no-op.
            if (Files.deleteIfExists(this.path(id))) {
                DurableFiles.forceDirectory(this.root);
            }
        } catch (IOException failure) {
            throw new IllegalStateException("Could not remove map deletion transaction for " + id, failure);
        }
    }

    private Path path(String id) {
        // The `+` in the pattern also rejects an empty ID.
        if (id == null || !id.matches("[a-z0-9_-]+")) {
            throw new IllegalArgumentException("Invalid map ID");
        }
        return this.root.resolve(id + ".json");
    }
}
