/*
 * Keeps an in-memory map from player IDs to their last known names and saves it to a JSON file on
 * a single background worker. Callers change the map through remember, and the game loop must call
 * tick to start saves, record finished ones and retry failed ones. The Store merges each saved
 * snapshot with what is already on disk, keeping the newer entry per player. Shutdown takes two
 * steps: beginClose queues unsaved changes and drains the worker, then finishClose waits for the
 * last write.
 */
package net.dornerex.veiled.server.setup;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.hosting.catalogue.json.StrictJson;
import net.dornerex.veiled.infrastructure.persistence.VersionedJsonEnvelope;
import net.dornerex.veiled.infrastructure.world.worker.WorldIoExecutor;

/** Advisory known-player names, saved in the background. */
public final class KnownPlayerDirectory {
    public record Identity(UUID playerId, String name, long lastSeenMillis) {
        public Identity {
            // Name and ID checks are shared with WaitingRoster.
            WaitingRoster.validateIdentity(playerId, name);
            if (lastSeenMillis < 0) throw new IllegalArgumentException("Negative last-seen time");
        }
    }

    public static final class Store {
        private static final Gson JSON = new Gson();
        private static final String TYPE = "veiled-known-player-directory";
        private final Path path;

        Store(Path path) {
            this.path = path;
        }

        /**
         * Returns an empty list when the file is absent, reads at most 16 MiB, and reports
         * duplicate player IDs or any parse failure as an IOException.
         */
        public List<Identity> load() throws IOException {
            if (!LobbyRosterDocumentStore.exists(path)) return List.of();
            try {
                JsonObject object = VersionedJsonEnvelope.unwrapOrLegacy(StrictJson.read(path, 16 * 1024 * 1024),
                        TYPE, Set.of("identities"));
                Document document = StrictJson.decode(object, Document.class);
                if (document.identities().stream().map(Identity::playerId).distinct().count()
                        != document.identities().size()) {
                    throw new IOException("Duplicate known-player identities");
                }
                return document.identities();
            } catch (RuntimeException failure) {
                throw new IOException("Invalid known player directory", failure);
            }
        }

        /**
         * The file is rebuilt from its on-disk entries merged with the given ones, so players
         * missing from the snapshot are kept. For a player in both, the larger lastSeenMillis wins
         * and a tie goes to the incoming entry, e.g. on-disk 500 against incoming 300 keeps the
         * on-disk entry.
         */
        public void write(List<Identity> identities) throws IOException {
            var merged = new LinkedHashMap<UUID, Identity>();
            for (var identity : load()) merged.put(identity.playerId(), identity);
            for (var identity : identities) merged.merge(identity.playerId(), identity,
                    (earlier, latest) -> latest.lastSeenMillis() >= earlier.lastSeenMillis() ? latest : earlier);
            var payload = JSON.toJsonTree(new Document(List.copyOf(merged.values()))).getAsJsonObject();
            LobbyRosterDocumentStore.replace(path,
                    VersionedJsonEnvelope.wrap(TYPE, payload).toString());
        }

        private record Document(List<Identity> identities) {
            private Document { identities = List.copyOf(identities); }
        }
    }

    private static final int RETRY_TICKS = 100;
    private final LinkedHashMap<UUID, Identity> identities = new LinkedHashMap<>();
    private final Store store;
    private final WorldIoExecutor worker = new WorldIoExecutor("Veiled-Known-Players", 1);
    private CompletableFuture<Void> writing;
    /**
     * changed counts edits, submitted is the count captured by the write in flight, and saved is
     * the count last written successfully; a save is due while changed differs from saved.
     */
    private long changed;
    private long saved;
    private long submitted;
    private long retryAt;
    private CompletableFuture<Void> drained;

    public KnownPlayerDirectory(Store store, List<Identity> restored) {
        this.store = store;
        restored.forEach(identity -> identities.put(identity.playerId(), identity));
    }

    public void remember(UUID player, String name) {
        identities.put(player, new Identity(player, name, System.currentTimeMillis()));
        changed++;
    }

    public Optional<String> name(UUID player) {
        return Optional.ofNullable(identities.get(player)).map(Identity::name);
    }

    public Optional<UUID> find(String name) {
        return identities.values().stream()
                .filter(identity -> identity.name().equalsIgnoreCase(name))
                .max(Comparator.comparingLong(Identity::lastSeenMillis))
                .map(Identity::playerId);
    }

    public List<Identity> entries() { return List.copyOf(identities.values()); }

    /**
     * Example: two remember calls make changed 2, and a tick submits with submitted 2. A third
     * remember makes changed 3. When the write finishes, saved becomes 2, so the same tick submits
     * again. A failure seen at tick 40 leaves saved alone and waits until tick 140.
     */
    public void tick(long tick) {
        if (writing != null && writing.isDone()) {
            try {
                // The future is already done, so join does not block; a failed write rethrows here
                // as an unchecked exception.
                writing.join();
                saved = submitted;
            } catch (RuntimeException failure) {
                Veiled.LOGGER.warn("Known player directory write failed; retry scheduled", failure);
                retryAt = tick + RETRY_TICKS;
            } finally {
                writing = null;
            }
        }
        if (writing == null && changed != saved && tick >= retryAt) submit();
    }

    private void submit() {
        // The copy is taken on the calling thread, so the worker never reads the live map.
        var snapshot = entries();
        submitted = changed;
        var submittedWrite = worker.<Void>submit(() -> {
            store.write(snapshot);
            return null;
        });
        writing = submittedWrite.workerFinished().thenCompose(ignored -> submittedWrite.completion());
    }

    public CompletableFuture<Void> beginClose() {
        if (drained == null) {
            if (changed != saved) submit();
            drained = worker.drain();
        }
        return drained;
    }

    public void finishClose() {
        if (writing != null) {
            try {
                writing.join();
            } catch (RuntimeException failure) {
                Veiled.LOGGER.warn("Could not save advisory known-player names before shutdown", failure);
            }
        }
    }
}
