/*
 * Loads the onboarding catalogue and the en_us and de_de caption tracks from client resources and
 * turns a clip ID into a localized caption or optional sound. Each resource reload bumps a
 * generation counter and replaces a single pending request, and one daemon worker drains requests
 * so bursts of reloads collapse into loading the newest. A loaded set is installed on the client
 * thread only if no newer reload or shutdown has bumped the generation meanwhile; a failed load
 * keeps the previous assets. Readers see one immutable Assets snapshot, which starts empty at
 * generation 0. quiesce stops further loading and waits for the worker to end.
 */
package net.dornerex.veiled.client.onboarding;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.client.VeiledKeyMappings;
import net.dornerex.veiled.client.onboarding.model.OnboardingCatalog;
import net.dornerex.veiled.client.screen.notebook.NotebookScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** Loads and localizes the verified English/German onboarding tracks. */
final class OnboardingTracks {
    private OnboardingTracks() {}

    private record Caption(String textKey, List<String> bindings, Identifier sound) {}

    /**
     * One reload request; generation identifies it so older results can be discarded.
     */
    private record Reload(long generation, ResourceManager resources) {}

    /**
     * Guards pending, running and closed, and the increment of generation, between the reload
     * thread, the worker and quiesce.
     */
    private static final Object lock = new Object();
    private static final ExecutorService worker =
            Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, "veiled-onboarding-tracks");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * Swapped as a whole so catalogue and tracks always come from the same load.
     */
    private record Assets(
            long generation,
            OnboardingCatalog catalog,
            Map<String, Map<String, Caption>> tracks
    ) {}
    private static Assets assets =
            new Assets(0, OnboardingCatalog.create(Map.of(), Map.of()), Map.of());
    private static volatile long generation;
    /**
     * Only the newest request is kept; a reload arriving while another is queued replaces it.
     */
    private static Reload pending;
    /**
     * True while a drain task is scheduled or running, so at most one drain is queued at a time.
     */
    private static boolean running;
    private static boolean closed;

    static void register() {
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES)
                .registerReloadListener(new SimpleSynchronousResourceReloadListener() {
                    @Override
                    public Identifier getFabricId() {
                        return Veiled.id("onboarding_tracks");
                    }

                    @Override
                    public void onResourceManagerReload(ResourceManager resources) {
                        synchronized (lock) {
                            if (closed) return;
                            // Pre-increment gives each request a fresh number; a result whose
                            // number no longer equals generation is stale.
                            pending = new Reload(++generation, resources);
                            if (!running) {
                                running = true;
                                worker.execute(OnboardingTracks::drain);
                            }
                        }
                    }
                });
    }

    private static void drain() {
        // Loops until no request is pending, clearing running under the lock so a reload arriving
        // just after is sure to schedule a new drain.
        while (true) {
            Reload request;
            synchronized (lock) {
                request = pending;
                pending = null;
                if (request == null) {
                    running = false;
                    return;
                }
            }
            try {
                OnboardingCatalog catalog = readCatalogue(request.resources());
                Map<String, Map<String, Caption>> loaded = Map.of(
                        "en_us", read(request.resources(), "en_us"),
                        "de_de", read(request.resources(), "de_de"));
                // Both tracks must cover exactly the catalogue's clip coverage keys; any extra or
                // missing clip rejects the whole load.
                if (loaded.values().stream().anyMatch(track ->
                        !track.keySet().equals(catalog.clipCoverage().keySet()))) {
                    throw new IllegalArgumentException("Onboarding tracks do not match the catalogue");
                }
                Minecraft.getInstance().execute(() -> {
                    // Checked again on the client thread: if reload 3 finished but reload 4 or
                    // quiesce bumped the counter before this runs, load 3 is dropped.
                    if (generation == request.generation()) {
                        assets = new Assets(request.generation(), catalog, loaded);
                    }
                });
            } catch (Exception failure) {
                // Failures of a superseded load are not logged; only the latest request's failure
                // is reported.
                if (generation == request.generation()) {
                    Veiled.LOGGER.warn("Could not load onboarding tracks; retaining the previous tracks",
                            failure);
                }
            }
        }
    }

    static long generation() {
        return assets.generation();
    }

    static OnboardingCatalog catalog() {
        return assets.catalog();
    }

    /**
     * Accepts only JSON numbers that are exact ints: 1 and 1.0 pass, while 1.5 or a value beyond
     * int range make intValueExact throw ArithmeticException.
     */
    private static int exactInt(JsonElement element) {
        if (element == null || !element.isJsonPrimitive()
                || !element.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("Expected an integer in onboarding resource");
        }
        return element.getAsBigDecimal().intValueExact();
    }

    private static OnboardingCatalog readCatalogue(ResourceManager resources) throws Exception {
        JsonObject root = readJson(resources, "onboarding/catalog.json");
        // Only catalogue schema 1 is accepted.
        if (exactInt(root.get("schemaVersion")) != 1) {
            throw new IllegalArgumentException("Unsupported onboarding catalogue");
        }
        JsonObject topics = root.getAsJsonObject("topics");
        JsonObject clips = root.getAsJsonObject("clips");
        // Topics and clips share a combined limit of 256 entries.
        if (topics.size() + clips.size() > 256) {
            throw new IllegalArgumentException("Too many onboarding clips");
        }
        HashMap<String, OnboardingCatalog.Topic> definitions = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : topics.entrySet()) {
            JsonObject definition = entry.getValue().getAsJsonObject();
            OnboardingCatalog.PracticePolicy policy = OnboardingCatalog.PracticePolicy.valueOf(
                    definition.get("practicePolicy").getAsString());
            // Practice evidence is derived from the policy rather than read from the file.
            OnboardingCatalog.PracticeEvidence evidence =
                    policy == OnboardingCatalog.PracticePolicy.LOCAL_NAVIGATION_MAY_SUPPRESS
                            ? OnboardingCatalog.PracticeEvidence.DESTINATION_VISIBLE
                            : OnboardingCatalog.PracticeEvidence.NONE;
            definitions.put(entry.getKey(), new OnboardingCatalog.Topic(
                    entry.getKey(),
                    exactInt(definition.get("version")),
                    policy,
                    evidence));
        }
        HashMap<String, String> aliases = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : clips.entrySet()) {
            // Maps each clip ID to the topic name in its coverage field.
            aliases.put(entry.getKey(), entry.getValue().getAsJsonObject().get("coverage").getAsString());
        }
        return OnboardingCatalog.create(definitions, aliases);
    }

    private static Map<String, Caption> read(ResourceManager resources, String locale)
            throws Exception {
        JsonObject root = readJson(resources, "onboarding/tracks/" + locale + ".json");
        int schema = exactInt(root.get("schemaVersion"));
        // Track schemas 1 and 2 are both accepted, and the file's locale field must name the file
        // it came from.
        if ((schema != 1 && schema != 2)
                || !locale.equals(root.get("locale").getAsString())) {
            throw new IllegalArgumentException("Unsupported onboarding track");
        }
        JsonObject clips = root.getAsJsonObject("clips");
        if (clips.size() > 256) throw new IllegalArgumentException("Too many onboarding clips");
        HashMap<String, Caption> result = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : clips.entrySet()) {
            // IDs need at least two dot-separated lower-case or underscore parts: book.open
            // passes, book and Book.open fail.
            if (!entry.getKey().matches("[a-z_]+(?:\\.[a-z_]+)+")) {
                throw new IllegalArgumentException("Invalid clip ID");
            }
            JsonArray segments = entry.getValue().getAsJsonObject().getAsJsonArray("segments");
            // Each clip must have exactly one segment, with the ID instruction.
            if (segments.size() != 1) {
                throw new IllegalArgumentException("Unsupported onboarding segments");
            }
            JsonObject segment = segments.get(0).getAsJsonObject();
            if (!"instruction".equals(segment.get("id").getAsString())) {
                throw new IllegalArgumentException("Invalid segment ID");
            }
            Identifier sound = null;
            JsonElement recording = segment.get("sound");
            // A sound is only taken from schema 2 segments without timing; any other shape leaves
            // sound null without failing the load.
            if (schema == 2
                    && recording != null
                    && recording.isJsonPrimitive()
                    && recording.getAsJsonPrimitive().isString()
                    && (segment.get("timing") == null || segment.get("timing").isJsonNull())) {
                Identifier candidate = Identifier.tryParse(recording.getAsString());
                // The sound must live in the veiled namespace under a path prefixed by this
                // locale, such as onboarding.de_de. for the German track.
                if (candidate != null && candidate.getNamespace().equals("veiled")
                        && candidate.getPath().startsWith("onboarding." + locale + ".")) {
                    sound = candidate;
                }
            }
            String key = segment.get("textKey").getAsString();
            // The caption key is fixed by the clip ID, so onboarding.veiled.book.open is the only
            // key allowed for book.open.
            if (!key.equals("onboarding.veiled." + entry.getKey())) {
                throw new IllegalArgumentException("Invalid caption key");
            }
            ArrayList<String> bindings = new ArrayList<>();
            JsonArray arguments = segment.getAsJsonArray("bindingArguments");
            // At most four binding arguments, each one of the nine names that caption maps to a
            // key label.
            if (arguments.size() > 4) {
                throw new IllegalArgumentException("Too many caption bindings");
            }
            for (JsonElement binding : arguments) {
                String name = binding.getAsString();
                if (!List.of(
                        "BOOK", "INVENTORY", "HAND", "POINT", "ATTACK",
                        "MAP", "SHOP", "DROP", "SNEAK").contains(name)) {
                    throw new IllegalArgumentException("Invalid caption binding");
                }
                bindings.add(name);
            }
            // Immutable copies keep the installed snapshot from being changed after hand-off to
            // the client thread.
            result.put(entry.getKey(), new Caption(key, List.copyOf(bindings), sound));
        }
        return Map.copyOf(result);
    }

    private static JsonObject readJson(ResourceManager resources, String path)
            throws Exception {
        // A missing resource throws NoSuchElementException, which drain treats as a failed load.
        Resource resource = resources.getResource(Veiled.id(path)).orElseThrow();
        try (InputStream stream = resource.open()) {
            // Reading one byte past the limit shows whether the resource exceeds 256 KiB without
            // buffering the whole stream.
            byte[] bytes = stream.readNBytes(256 * 1024 + 1);
            if (bytes.length > 256 * 1024) {
                throw new IllegalArgumentException("Onboarding resource is too large");
            }
            return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8))
                    .getAsJsonObject();
        }
    }

    static Identifier sound(String clipId, Minecraft client) {
        // Unlike caption there is no English fallback; a selected locale without its own track
        // yields no sound.
        Map<String, Caption> track = assets.tracks()
                .getOrDefault(client.getLanguageManager().getSelected(), Map.of());
        Caption caption = track.get(clipId);
        return caption == null ? null : caption.sound();
    }

    static MutableComponent caption(String clipId, Minecraft client) {
        String locale = client.getLanguageManager().getSelected();
        Map<String, Map<String, Caption>> tracks = assets.tracks();
        // Falls back to the en_us track when the selected locale has none; returns null when the
        // clip is not loaded.
        Map<String, Caption> track = tracks.getOrDefault(
                locale, tracks.getOrDefault("en_us", Map.of()));
        Caption caption = track.get(clipId);
        if (caption == null) return null;
        // Bindings become translation arguments in file order, so the first binding fills the
        // key's first placeholder.
        Object[] args = caption.bindings().stream().map(binding -> switch (binding) {
            case "BOOK" -> (Object) VeiledKeyMappings.OPEN_BOOK_AND_LETTER.getTranslatedKeyMessage();
            case "INVENTORY" -> client.options.keyInventory.getTranslatedKeyMessage();
            case "HAND" -> VeiledKeyMappings.TOGGLE_HAND.getTranslatedKeyMessage();
            case "POINT" -> VeiledKeyMappings.pointingKeyLabel();
            case "ATTACK" -> client.options.keyAttack.getTranslatedKeyMessage();
            case "MAP" -> VeiledKeyMappings.OPEN_MAP.getTranslatedKeyMessage();
            case "SHOP" -> VeiledKeyMappings.OPEN_SHOP.getTranslatedKeyMessage();
            case "DROP" -> client.options.keyDrop.getTranslatedKeyMessage();
            case "SNEAK" -> client.options.keyShift.getTranslatedKeyMessage();
            default -> Component.empty();
        }).toArray();
        return Component.translatable(caption.textKey(), args);
    }

    static MutableComponent text(String clipId, Minecraft client) {
        MutableComponent loaded = caption(clipId, client);
        // A loaded caption wins except for notebook.write, which is always built here so the
        // notebook's tear action can be appended.
        if (loaded != null && !clipId.equals("notebook.write")) return loaded;
        // Used when no track supplied the clip: each known ID gets the same key and key-label
        // arguments in a fixed order.
        return switch (clipId) {
            case "book.open" -> Component.translatable(
                    "onboarding.veiled." + clipId,
                    VeiledKeyMappings.OPEN_BOOK_AND_LETTER.getTranslatedKeyMessage());
            case "inventory.open", "night.open_inventory" -> Component.translatable(
                    "onboarding.veiled." + clipId,
                    client.options.keyInventory.getTranslatedKeyMessage());
            case "vote.basics", "meeting.early_end" -> Component.translatable(
                    "onboarding.veiled." + clipId,
                    VeiledKeyMappings.TOGGLE_HAND.getTranslatedKeyMessage());
            case "map.read" -> Component.translatable(
                    "onboarding.veiled." + clipId,
                    VeiledKeyMappings.OPEN_MAP.getTranslatedKeyMessage());
            case "shop.open" -> Component.translatable(
                    "onboarding.veiled." + clipId,
                    VeiledKeyMappings.OPEN_SHOP.getTranslatedKeyMessage());
            case "observer.enter" -> Component.translatable(
                    "onboarding.veiled." + clipId,
                    VeiledKeyMappings.OPEN_BOOK_AND_LETTER.getTranslatedKeyMessage(),
                    client.options.keyInventory.getTranslatedKeyMessage());
            case "item.pickup", "item.throw" -> Component.translatable(
                    "onboarding.veiled." + clipId,
                    client.options.keyDrop.getTranslatedKeyMessage());
            case "observer.portal" -> Component.translatable(
                    "onboarding.veiled." + clipId,
                    client.options.keyShift.getTranslatedKeyMessage());
            case "meeting.nominate" -> Component.translatable(
                    "onboarding.veiled." + clipId,
                    VeiledKeyMappings.pointingKeyLabel(),
                    client.options.keyAttack.getTranslatedKeyMessage());
            case "notebook.write" -> {
                MutableComponent caption = Component.translatable("onboarding.veiled." + clipId);
                // The tear action is only appended while the notebook screen is open.
                if (client.gui.screen() instanceof NotebookScreen notebook) {
                    caption.append(" ").append(notebook.onboardingTearAction());
                }
                yield caption;
            }
            // Other clips fall back to their translation key with no arguments.
            default -> Component.translatable("onboarding.veiled." + clipId);
        };
    }

    static CompletableFuture<Void> quiesce() {
        synchronized (lock) {
            // closed makes later reload callbacks return early, and bumping generation discards
            // any load in progress and silences its failure log.
            closed = true;
            pending = null;
            ++generation;
        }
        // shutdownNow interrupts the worker; the returned future completes once it has terminated,
        // or fails if that wait is interrupted.
        worker.shutdownNow();
        return CompletableFuture.runAsync(() -> {
            try {
                worker.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new CompletionException(interrupted);
            }
        });
    }
}
