// Stand-in for Fabric Loader's mod discovery (no registry serves it); written from this mod's callers.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.api.metadata.CustomValue;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.minecraft.SharedConstants;

/**
 * Finds every fabric.mod.json on the classpath, plus the game and the loader themselves, and
 * creates entrypoint objects on request. The game directory is the working directory unless the
 * system property "fabric.gameDir" names another; "fabric.development" marks a development run.
 */
public final class ClasspathLoader implements FabricLoader {
    public static final ClasspathLoader INSTANCE = new ClasspathLoader();
    private static final String LOADER_VERSION = "0.0.0+stand-in";

    private Map<String, Mod> mods;
    private final Map<String, List<EntrypointContainer<?>>> entrypoints = new HashMap<>();

    private ClasspathLoader() {
    }

    private synchronized Map<String, Mod> mods() {
        if (mods == null) {
            Map<String, Mod> found = new LinkedHashMap<>();
            found.put("minecraft", new Mod("minecraft", () -> SharedConstants.getCurrentVersion().name(),
                    List.of(), new JsonObject(), new JsonObject()));
            // Only the game and the loader are built in here; Fabric Loader also lists a "java"
            // mod, so isModLoaded("java") is false in this stub.
            found.put("fabricloader", new Mod("fabricloader", () -> LOADER_VERSION, List.of(), new JsonObject(),
                    new JsonObject()));
            try {
                Enumeration<URL> resources = classLoader().getResources("fabric.mod.json");
                while (resources.hasMoreElements()) {
                    Mod mod = read(resources.nextElement());
                    if (found.putIfAbsent(mod.id, mod) != null) {
                        throw new IllegalStateException("Duplicate mod id " + mod.id);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read fabric.mod.json files", e);
            }
            mods = found;
        }
        return mods;
    }

    private static ClassLoader classLoader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : ClasspathLoader.class.getClassLoader();
    }

    private static Mod read(URL url) throws IOException {
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            String id = json.get("id").getAsString();
            // A missing "version" gives "0.0.0" here, while Fabric Loader rejects a
            // fabric.mod.json without one; the version is also kept as plain text, not parsed.
            String version = json.has("version") ? json.get("version").getAsString() : "0.0.0";
            List<String> provides = new ArrayList<>();
            if (json.has("provides")) {
                json.getAsJsonArray("provides").forEach(alias -> provides.add(alias.getAsString()));
            }
            JsonObject custom = json.has("custom") ? json.getAsJsonObject("custom") : new JsonObject();
            JsonObject entries = json.has("entrypoints") ? json.getAsJsonObject("entrypoints") : new JsonObject();
            return new Mod(id, () -> version, List.copyOf(provides), custom, entries);
        }
    }

    @Override
    public Collection<ModContainer> getAllMods() {
        return Collections.unmodifiableCollection(mods().values());
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods().get(id));
    }

    @Override
    public boolean isModLoaded(String id) {
        // Only real ids match here; Fabric Loader also finds a mod by the aliases in its
        // "provides", which this stub only reports through getProvides.
        return mods().containsKey(id);
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return Boolean.getBoolean("fabric.development");
    }

    @Override
    public Path getGameDir() {
        return Path.of(System.getProperty("fabric.gameDir", "")).toAbsolutePath().normalize();
    }

    @Override
    public Path getConfigDir() {
        // Fabric Loader creates the config directory when it is missing; this stub only resolves
        // the path.
        return getGameDir().resolve("config");
    }

    /** Every entrypoint declared under the key, created once and kept; in mod order. */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
        List<EntrypointContainer<?>> created = entrypoints.get(key);
        if (created == null) {
            created = new ArrayList<>();
            for (Mod mod : mods().values()) {
                JsonElement declared = mod.entrypoints.get(key);
                if (declared == null) {
                    continue;
                }
                JsonArray list = declared.isJsonArray() ? declared.getAsJsonArray() : new JsonArray();
                if (!declared.isJsonArray()) {
                    list.add(declared);
                }
                for (JsonElement entry : list) {
                    // An object entry's "adapter" is ignored, so every entrypoint is made the
                    // plain Java way, unlike Fabric Loader, which hands it to the named language
                    // adapter.
                    String value = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString()
                            : entry.getAsString();
                    Object instance = create(value);
                    created.add(new Entry<>(instance, mod));
                }
            }
            entrypoints.put(key, created);
        }
        List<EntrypointContainer<T>> result = new ArrayList<>();
        for (EntrypointContainer<?> container : created) {
            if (!type.isInstance(container.getEntrypoint())) {
                throw new IllegalStateException("Entrypoint " + container.getEntrypoint().getClass().getName()
                        + " of " + container.getProvider().getMetadata().getId() + " is not a " + type.getName());
            }
            result.add((EntrypointContainer<T>) container);
        }
        return result;
    }

    @Override
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        return getEntrypointContainers(key, type).stream().map(EntrypointContainer::getEntrypoint).toList();
    }

    /** "pkg.Type" makes a new instance; "pkg.Type::FIELD" reads a static field. */
    private static Object create(String value) {
        try {
            int separator = value.indexOf("::");
            Class<?> type = Class.forName(separator < 0 ? value : value.substring(0, separator), true, classLoader());
            if (separator < 0) {
                return type.getDeclaredConstructor().newInstance();
            }
            // Only a static field may follow "::" here; Fabric Loader's default adapter also
            // accepts a method name there, which this stub rejects with IllegalStateException.
            Field field = type.getDeclaredField(value.substring(separator + 2));
            if (!Modifier.isStatic(field.getModifiers())) {
                throw new IllegalStateException("Entrypoint field " + value + " is not static");
            }
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create entrypoint " + value, e);
        }
    }

    private record Entry<T>(T getEntrypoint, ModContainer getProvider) implements EntrypointContainer<T> {
    }

    private static final class Mod implements ModContainer, ModMetadata {
        private final String id;
        private final Version version;
        private final List<String> provides;
        private final JsonObject custom;
        private final JsonObject entrypoints;

        Mod(String id, Version version, List<String> provides, JsonObject custom, JsonObject entrypoints) {
            this.id = id;
            this.version = version;
            this.provides = provides;
            this.custom = custom;
            this.entrypoints = entrypoints;
        }

        @Override
        public ModMetadata getMetadata() {
            return this;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public Version getVersion() {
            return version;
        }

        @Override
        public Collection<String> getProvides() {
            return provides;
        }

        @Override
        public boolean containsCustomValue(String key) {
            return custom.has(key);
        }

        @Override
        public CustomValue getCustomValue(String key) {
            JsonElement value = custom.get(key);
            return value == null ? null : new JsonValue(value);
        }
    }

    private record JsonValue(JsonElement json) implements CustomValue {
        @Override
        public CvType getType() {
            if (json.isJsonObject()) {
                return CvType.OBJECT;
            } else if (json.isJsonArray()) {
                return CvType.ARRAY;
            } else if (json.isJsonNull()) {
                return CvType.NULL;
            }
            var primitive = json.getAsJsonPrimitive();
            return primitive.isString() ? CvType.STRING : primitive.isNumber() ? CvType.NUMBER : CvType.BOOLEAN;
        }

        @Override
        public String getAsString() {
            if (getType() != CvType.STRING) {
                throw new ClassCastException("Custom value is a " + getType() + ", not a string");
            }
            return json.getAsString();
        }
    }
}
