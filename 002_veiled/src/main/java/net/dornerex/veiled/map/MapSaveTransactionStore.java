/*
 * Keeps one pretty-printed JSON record per map ID under a root directory, describing a map save
 * that is in progress. write serializes a transaction to a sibling ".tmp" file and then swaps it
 * into place through DurableFiles. delete removes the record and forces the directory afterwards.
 * loadAll reads every ".json" file in name order and rejects any record that disagrees with its
 * own file name or its target definition. Every file path comes from path(), which checks the map
 * ID first, and I/O failures are rethrown as IllegalStateException.
 */
package net.dornerex.veiled.map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.dornerex.veiled.world.DurableFiles;

public final class MapSaveTransactionStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path root;

    public MapSaveTransactionStore(Path root) {
        this.root = root;
    }

    public void write(MapSaveTransaction transaction) {
        try {
            DurableFiles.createDirectories(root);
            Path target = path(transaction.mapId());
            // The temporary file sits next to the target, so "forest.json" is staged as
            // "forest.json.tmp"; loadAll only picks up names ending in ".json", so a leftover
            // ".tmp" is never read as a record.
            Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
            Files.writeString(temporary, GSON.toJson(transaction), StandardCharsets.UTF_8);
            DurableFiles.replace(temporary, target);
        } catch (IOException failure) {
            throw new IllegalStateException(
                    "Could not persist map save transaction for " + transaction.mapId(),
                    failure);
        }
    }

    public void delete(String mapId) {
        try {
            // The directory is forced only when a file was actually removed, so deleting an absent
            // record does no I/O beyond the check.
            if (Files.deleteIfExists(path(mapId))) {
                DurableFiles.forceDirectory(root);
            }
        } catch (IOException failure) {
            throw new IllegalStateException("Could not remove map save transaction for " + mapId, failure);
        }
    }

    public List<MapSaveTransaction> loadAll() {
        // Unlike write, loading never creates the root; a missing root simply yields an empty
        // list.
        if (!Files.isDirectory(root)) {
            return List.of();
        }
        try (Stream<Path> paths = Files.list(root)) {
            List<MapSaveTransaction> result = new ArrayList<>();
            for (Path path : paths
                    .filter(value -> value.getFileName().toString().endsWith(".json"))
                    .sorted()
                    .toList()) {
                MapSaveTransaction transaction = GSON.fromJson(
                        Files.readString(path, StandardCharsets.UTF_8),
                        MapSaveTransaction.class);
                // A record stored as "a.json" whose mapId is "b" fails the path comparison, so
                // renamed or copied files are refused; mapId, templateId and revision must also
                // match the target definition. A null or malformed mapId makes path() throw
                // IllegalArgumentException instead of this message.
                if (transaction == null
                        || transaction.targetDefinition() == null
                        || transaction.stage() == null
                        || !path.equals(path(transaction.mapId()))
                        || !transaction.mapId().equals(transaction.targetDefinition().id())
                        || !transaction.templateId()
                                .equals(transaction.targetDefinition().worldTemplateId())
                        || transaction.targetRevision()
                                != transaction.targetDefinition().revision()) {
                    // One bad record aborts the whole load rather than being skipped.
                    throw new IllegalStateException(
                            "Invalid map save transaction: " + path);
                }
                result.add(transaction);
            }
            return List.copyOf(result);
        } catch (IOException failure) {
            throw new IllegalStateException("Could not load map save transactions", failure);
        }
    }

    private Path path(String mapId) {
        // Only lowercase letters, digits, underscores and hyphens are allowed, so an ID cannot
        // contain separators or dots that would resolve outside root.
        if (mapId == null || !mapId.matches("[a-z0-9_-]+")) {
            throw new IllegalArgumentException("Invalid transaction map ID: " + mapId);
        }
        return root.resolve(mapId + ".json");
    }
}
