/*
 * Reads and writes the per-profile list of approved account UUIDs, stored as a JSON object whose
 * only key is an "approvedPlayers" array of UUID strings. Loading rejects any other shape, more
 * than 1024 entries, non-string or malformed UUIDs, and duplicates, and returns an immutable set;
 * an absent file gives an empty set. Saving writes the sorted list to a temporary file in the
 * profile directory and hands it to DurableFiles to replace the real file.
 */
package net.dornerex.veiled.server.hosting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.hosting.catalogue.json.StrictJson;
import net.dornerex.veiled.infrastructure.world.storage.DurableFiles;

public final class ApprovedPlayersStore {
    private ApprovedPlayersStore() {
    }

    public static Set<UUID> load(Path profile) throws IOException {
        Path file = profile.resolve("approved-players.json");
        // A missing file means no account has been remembered yet, so it is not an error.
        if (!Files.exists(file)) return Set.of();
        JsonObject object = StrictJson.read(file, 65536);
        if (!object.keySet().equals(Set.of("approvedPlayers")) || !object.get("approvedPlayers").isJsonArray())
            throw new IOException("Invalid approved player list");
        JsonArray array = object.getAsJsonArray("approvedPlayers");
        if (array.size() > 1024) throw new IOException("Approved player limit");
        HashSet<UUID> result = new HashSet<>();
        try {
            for (JsonElement element : array)
                if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString() || !result.add(UUID.fromString(element.getAsString())))
                    throw new IOException("Invalid or duplicate approved account");
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Invalid approved account UUID", invalid);
        }
        return Set.copyOf(result);
    }

    public static void save(Path profile, Set<UUID> accounts) throws IOException {
        if (accounts.size() > 1024) throw new IOException("Approved player limit");
        DurableFiles.createDirectories(profile);
        JsonObject object = new JsonObject();
        JsonArray array = new JsonArray();
        // Sorting gives the same file contents for the same set, whatever the set's iteration
        // order.
        accounts.stream().map(UUID::toString).sorted().forEach(array::add);
        object.add("approvedPlayers", array);
        Path temporary = Files.createTempFile(profile, ".approved-", ".part");
        try {
            Files.writeString(temporary, StrictJson.GSON.toJson(object));
            DurableFiles.replace(temporary, profile.resolve("approved-players.json"));
        } finally {
            // Runs on failure too, so an unfinished part file does not stay behind in the profile
            // directory.
            Files.deleteIfExists(temporary);
        }
    }
}
