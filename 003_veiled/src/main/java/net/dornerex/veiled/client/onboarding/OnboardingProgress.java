package net.dornerex.veiled.client.onboarding;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.loader.api.FabricLoader;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.client.onboarding.model.OnboardingCatalog;
import net.minecraft.client.Minecraft;

/**
 * Persistent tutorial progress and preferences of this client. State lives on the client thread;
 * the file is read and written on a worker, and each result is handed back to the client thread.
 *
 * <p>Progress is kept per catalogue topic with the topic version it was reached at, so a topic
 * whose version rises is taught again. A clip counts toward the topic the catalogue maps it to.</p>
 */
final class OnboardingProgress {
    /**
     * LOADING until the file was read. READ_ONLY when the file exists but cannot be understood; it
     * is then never overwritten, except by a reset. UNSAVED when the last write failed.
     */
    enum Status { LOADING, READY, UNSAVED, READ_ONLY }

    private static final int SCHEMA_VERSION = 1;
    private static final Map<String, Boolean> DEFAULT_PREFERENCES = Map.of(
            "enabled", true,
            "subtitlesEnabled", true,
            "recordedNarrationEnabled", true,
            "narrationEnabled", false,
            "guidedNavigationEnabled", true);

    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "veiled-onboarding-progress");
        thread.setDaemon(true);
        return thread;
    });
    private Path file;
    private Status status = Status.LOADING;
    private final Map<String, Boolean> preferences = new HashMap<>(DEFAULT_PREFERENCES);
    /** Topic or clip id to the topic version at which it was covered. */
    private final Map<String, Integer> covered = new HashMap<>();
    private final Map<String, Integer> practised = new HashMap<>();
    /** Bumped by every write; a result for an older write is ignored. */
    private long saveGeneration;
    private boolean resetFailed;
    private boolean closed;

    /** Reads the stored progress; until it arrives, nothing counts as loaded. */
    void load(Minecraft client) {
        file = FabricLoader.getInstance().getConfigDir().resolve("veiled/onboarding.json");
        Path source = file;
        CompletableFuture.supplyAsync(() -> read(source), worker).whenComplete((result, failure) ->
                client.execute(() -> {
                    if (closed || status != Status.LOADING) return;
                    if (failure != null || result == null) {
                        Veiled.LOGGER.warn("Could not read onboarding progress from {}", source, failure);
                        status = Status.READ_ONLY;
                        return;
                    }
                    result.preferences.forEach((key, value) -> {
                        if (DEFAULT_PREFERENCES.containsKey(key)) preferences.put(key, value);
                    });
                    covered.putAll(result.covered);
                    practised.putAll(result.practised);
                    status = Status.READY;
                }));
    }

    boolean loaded() {
        return status != Status.LOADING;
    }

    Status status() {
        return status;
    }

    boolean resetFailed() {
        return resetFailed;
    }

    /** Unknown keys read as false. */
    boolean preference(String key) {
        return preferences.getOrDefault(key, false);
    }

    void preference(String key, boolean value) {
        if (!DEFAULT_PREFERENCES.containsKey(key) || preferences.put(key, value) == value) return;
        save(false);
    }

    /**
     * Covered at the topic's current version by a presentation, acknowledgement or dismissal, or
     * by practice where the topic lets local navigation suppress it.
     */
    boolean covered(String clip) {
        OnboardingCatalog.Topic topic = OnboardingTracks.catalog().topicForClip(clip);
        String key = topic == null ? clip : topic.id();
        int version = topic == null ? 1 : topic.version();
        return covered.getOrDefault(key, 0) >= version
                || topic != null && topic.practicePolicy() == OnboardingCatalog.PracticePolicy.LOCAL_NAVIGATION_MAY_SUPPRESS
                && practised.getOrDefault(key, 0) >= version;
    }

    boolean practised(String clip) {
        OnboardingCatalog.Topic topic = OnboardingTracks.catalog().topicForClip(clip);
        return practised.getOrDefault(topic == null ? clip : topic.id(), 0) >= (topic == null ? 1 : topic.version());
    }

    void practise(String clip) {
        record(practised, clip);
    }

    void presented(String clip) {
        record(covered, clip);
    }

    void acknowledge(String clip) {
        record(covered, clip);
    }

    void dismissed(String clip) {
        record(covered, clip);
    }

    private void record(Map<String, Integer> target, String clip) {
        OnboardingCatalog.Topic topic = OnboardingTracks.catalog().topicForClip(clip);
        String key = topic == null ? clip : topic.id();
        int version = topic == null ? 1 : topic.version();
        if (target.getOrDefault(key, 0) >= version) return;
        target.put(key, version);
        save(false);
    }

    /** Forgets every covered and practised topic; preferences stay. Also replaces an unreadable file. */
    void reset(Minecraft client) {
        if (status == Status.LOADING) return;
        covered.clear();
        practised.clear();
        resetFailed = false;
        save(true);
    }

    /** Writes again after a failed write. */
    void retry() {
        if (status == Status.UNSAVED) save(false);
    }

    /** No write starts afterwards; the future completes once the last started write has ended. */
    CompletableFuture<?> quiesce() {
        closed = true;
        CompletableFuture<Void> drained = CompletableFuture.runAsync(() -> { }, worker);
        worker.shutdown();
        return drained;
    }

    private void save(boolean reset) {
        if (closed || file == null || status == Status.LOADING || status == Status.READ_ONLY && !reset) return;
        long generation = ++saveGeneration;
        String json = encode();
        Path target = file;
        CompletableFuture.runAsync(() -> write(target, json), worker).whenComplete((ignored, failure) ->
                Minecraft.getInstance().execute(() -> {
                    if (closed || generation != saveGeneration) return;
                    if (failure != null) {
                        Veiled.LOGGER.warn("Could not save onboarding progress to {}", target, failure);
                        if (reset) resetFailed = true;
                        // A failed reset leaves an unreadable file unreadable.
                        if (status != Status.READ_ONLY) status = Status.UNSAVED;
                        return;
                    }
                    status = Status.READY;
                }));
    }

    private String encode() {
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", SCHEMA_VERSION);
        JsonObject preferenceJson = new JsonObject();
        new TreeMap<>(preferences).forEach(preferenceJson::addProperty);
        root.add("preferences", preferenceJson);
        root.add("covered", versions(covered));
        root.add("practised", versions(practised));
        return new GsonBuilder().setPrettyPrinting().create().toJson(root);
    }

    private static JsonObject versions(Map<String, Integer> values) {
        JsonObject json = new JsonObject();
        new TreeMap<>(values).forEach(json::addProperty);
        return json;
    }

    private record Stored(Map<String, Boolean> preferences, Map<String, Integer> covered, Map<String, Integer> practised) {
    }

    /** A missing file is empty progress; an unknown schema or malformed content is a failure. */
    private static Stored read(Path path) {
        if (!Files.exists(path)) return new Stored(Map.of(), Map.of(), Map.of());
        try {
            JsonObject root = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
            if (root.get("schemaVersion").getAsInt() != SCHEMA_VERSION) {
                throw new IllegalArgumentException("Unsupported onboarding progress");
            }
            Map<String, Boolean> preferences = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("preferences").entrySet()) {
                preferences.put(entry.getKey(), entry.getValue().getAsBoolean());
            }
            return new Stored(preferences, readVersions(root.getAsJsonObject("covered")),
                    readVersions(root.getAsJsonObject("practised")));
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    private static Map<String, Integer> readVersions(JsonObject json) {
        Map<String, Integer> result = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            result.put(entry.getKey(), entry.getValue().getAsInt());
        }
        return result;
    }

    /** Through a temporary file and a move, so a crash never leaves half a file behind. */
    private static void write(Path path, String json) {
        try {
            Files.createDirectories(path.getParent());
            Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
            Files.writeString(temporary, json);
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }
}
