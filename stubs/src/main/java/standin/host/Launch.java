// Stand-in for the host's launcher (Minecraft with Fabric Loader; no registry serves it): mixins, class loading, start.
package standin.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterConsole;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

/**
 * Starts the host as Fabric Loader would: applies the mixin configs that every fabric.mod.json on
 * the classpath names, with the real Mixin library and MixinExtras, then loads the game, the loader
 * stand-ins and the mods through the mixin transformer and hands over to {@link Host}. As with
 * Minecraft, the working directory is the game directory.
 */
public final class Launch {
    /** Classes of these packages load through the transformer; everything else (libraries) from the classpath. */
    private static final List<String> GAME = List.of("net.minecraft.", "com.mojang.", "net.fabricmc.", "net.dornerex.",
            "de.maxhenkel.", "com.zigythebird.", "fun.crashsystem.", "standin.host.");
    private static GameClassLoader loader;
    private static IMixinTransformer transformer;
    private static int errors;

    private Launch() {
    }

    /** Run in the game directory: {@code [--client NAME]} starts a client whose player is NAME, else a dedicated server. */
    public static void main(String[] args) throws Exception {
        // Only no arguments or exactly "--client NAME" are accepted here, and anything else
        // throws, whereas the game's own entry points take many named options.
        if (args.length != 0 && (args.length != 2 || !args[0].equals("--client"))) {
            throw new IllegalArgumentException("Usage: [--client NAME]");
        }
        String client = args.length == 2 ? args[1] : null;
        bootstrap(client != null);
        Thread.currentThread().setContextClassLoader(loader);
        try {
            Class.forName("standin.host.Host", true, loader).getMethod("run", String.class, InputStream.class, PrintStream.class)
                    .invoke(null, client, System.in, System.out);
        } catch (InvocationTargetException failure) {
            throw failure.getCause() instanceof Exception cause ? cause : failure;
        }
    }

    private static void bootstrap(boolean client) throws IOException, ReflectiveOperationException {
        System.setProperty("mixin.service", Service.class.getName());
        loader = new GameClassLoader(Launch.class.getClassLoader());
        MixinBootstrap.init();
        MixinExtrasBootstrap.init();
        Enumeration<URL> mods = Launch.class.getClassLoader().getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                if (!mod.has("mixins")) continue;
                for (JsonElement config : mod.getAsJsonArray("mixins")) Mixins.addConfiguration(config.getAsString());
            }
        }
        MixinEnvironment.Side side = client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER;
        for (MixinEnvironment.Phase phase : List.of(MixinEnvironment.Phase.PREINIT, MixinEnvironment.Phase.INIT,
                MixinEnvironment.Phase.DEFAULT)) {
            MixinEnvironment.getEnvironment(phase).setSide(side);
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        // The first class through the transformer selects the configs; the audit then loads every class
        // a selected mixin targets, so a missing target or injection point fails here, at the start.
        Class.forName("standin.host.Host", false, loader);
        MixinEnvironment.getCurrentEnvironment().audit();
        if (errors > 0) throw new IllegalStateException("Mixin could not apply the mods' mixins; see the errors above");
    }

    private static byte[] classBytes(String name) throws IOException {
        try (InputStream in = Launch.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    /** Loads game and mod classes itself, each through the mixin transformer; delegates the rest. */
    static final class GameClassLoader extends ClassLoader {
        static {
            registerAsParallelCapable();
        }

        GameClassLoader(ClassLoader parent) {
            super("game", parent);
        }

        private static boolean isGame(String name) {
            return !name.startsWith(Launch.class.getName()) && GAME.stream().anyMatch(name::startsWith);
        }

        boolean isLoaded(String name) {
            return findLoadedClass(name) != null;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Only names under the GAME prefixes go through the mixin transformer, and this
            // launcher's own classes are excluded. Fabric Loader's class loader also passes
            // library classes through Mixin, so here a mixin that targets a class outside these
            // prefixes is not applied when that class loads.
            if (!isGame(name)) return super.loadClass(name, resolve);
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null) {
                    byte[] bytes;
                    try {
                        bytes = transformer.transformClassBytes(name, name, classBytes(name));
                    } catch (IOException failure) {
                        throw new ClassNotFoundException(name, failure);
                    }
                    if (bytes == null) throw new ClassNotFoundException(name);
                    loaded = defineClass(name, bytes, 0, bytes.length);
                }
                if (resolve) resolveClass(loaded);
                return loaded;
            }
        }
    }

    /** The mixin service of this host: class bytes from the classpath, classes from the game class loader. */
    public static final class Service extends MixinServiceAbstract
            implements IClassProvider, IClassBytecodeProvider, IClassTracker {
        @Override
        public String getName() {
            return "stand-in host";
        }

        @Override
        public boolean isValid() {
            return true;
        }

        /** Errors only; an error during the start's audit fails the start. */
        @Override
        protected ILogger createLogger(String name) {
            // Fabric Loader forwards Mixin's messages at every level to its log. This logger keeps
            // only ERROR and FATAL, and the start fails if either log method sees one. A throwable
            // given to catching is printed at those levels but not counted.
            return new LoggerAdapterConsole(name) {
                @Override
                public void log(Level level, String message, Object... params) {
                    if (level.compareTo(Level.WARN) < 0) {
                        errors++;
                        super.log(level, message, params);
                    }
                }

                @Override
                public void log(Level level, String message, Throwable thrown) {
                    if (level.compareTo(Level.WARN) < 0) {
                        errors++;
                        super.log(level, message, thrown);
                    }
                }

                @Override
                public void catching(Level level, Throwable thrown) {
                    if (level.compareTo(Level.WARN) < 0) super.catching(level, thrown);
                }
            };
        }

        @Override
        public void offer(IMixinInternal internal) {
            if (internal instanceof IMixinTransformerFactory factory) transformer = factory.createTransformer();
            super.offer(internal);
        }

        @Override
        public IClassProvider getClassProvider() {
            return this;
        }

        @Override
        public IClassBytecodeProvider getBytecodeProvider() {
            return this;
        }

        @Override
        public ITransformerProvider getTransformerProvider() {
            return null;
        }

        @Override
        public IClassTracker getClassTracker() {
            return this;
        }

        @Override
        public IMixinAuditTrail getAuditTrail() {
            return null;
        }

        @Override
        public Collection<String> getPlatformAgents() {
            return List.of("org.spongepowered.asm.launch.platform.MixinPlatformAgentDefault");
        }

        @Override
        public IContainerHandle getPrimaryContainer() {
            return new ContainerHandleVirtual(getName());
        }

        @Override
        public InputStream getResourceAsStream(String name) {
            return Launch.class.getClassLoader().getResourceAsStream(name);
        }

        @Override
        public URL[] getClassPath() {
            return new URL[0];
        }

        @Override
        public Class<?> findClass(String name) throws ClassNotFoundException {
            return Class.forName(name, true, loader);
        }

        @Override
        public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
            return Class.forName(name, initialize, loader);
        }

        @Override
        public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
            return Class.forName(name, initialize, Launch.class.getClassLoader());
        }

        @Override
        public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
            return getClassNode(name, true, 0);
        }

        @Override
        public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
            return getClassNode(name, runTransformers, 0);
        }

        @Override
        public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags)
                throws ClassNotFoundException, IOException {
            byte[] bytes = classBytes(name.replace('/', '.'));
            if (bytes == null) throw new ClassNotFoundException(name);
            ClassNode node = new ClassNode();
            new ClassReader(bytes).accept(node, readerFlags);
            return node;
        }

        @Override
        public void registerInvalidClass(String name) {
        }

        @Override
        public boolean isClassLoaded(String name) {
            return loader.isLoaded(name);
        }

        @Override
        public String getClassRestrictions(String name) {
            return "";
        }
    }

    /** Mixin's global properties, kept in this process. */
    public static final class Properties implements IGlobalPropertyService {
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        private record Key(String name) implements IPropertyKey {
        }

        @Override
        public IPropertyKey resolveKey(String name) {
            return new Key(name);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key) {
            return (T) values.get(((Key) key).name());
        }

        @Override
        public void setProperty(IPropertyKey key, Object value) {
            values.put(((Key) key).name(), value);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key, T defaultValue) {
            return (T) values.getOrDefault(((Key) key).name(), defaultValue);
        }

        @Override
        public String getPropertyString(IPropertyKey key, String defaultValue) {
            Object value = values.get(((Key) key).name());
            return value == null ? defaultValue : value.toString();
        }
    }
}
