// Stand-in for Minecraft's pack resource manager (host game, not served by any registry); written from this mod's callers.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;

/**
 * The resources of one pack type found on the classpath, every copy reported under the given pack
 * id; lookups go through the class loader, listings walk each classpath root's directory.
 */
public final class ClasspathResourceManager implements ResourceManager {
    private final PackType type;
    private final String packId;
    private final ClassLoader loader;

    public ClasspathResourceManager(PackType type, String packId, ClassLoader loader) {
        this.type = type;
        this.packId = packId;
        this.loader = loader;
    }

    private String path(Identifier id) {
        return type.getDirectory() + "/" + id.getNamespace() + "/" + id.getPath();
    }

    @Override
    public List<Resource> getResourceStack(Identifier id) {
        try {
            List<Resource> stack = new ArrayList<>();
            // The game ranks a file's copies by the order of the enabled packs, each copy under
            // its own pack id. Here the order is whatever the class loader returns and every copy
            // carries the same id, so getResource takes the last URL found.
            Enumeration<URL> found = loader.getResources(path(id));
            while (found.hasMoreElements()) stack.add(new Resource(packId, found.nextElement()));
            return stack;
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    @Override
    public Map<Identifier, List<Resource>> listResourceStacks(String directory, Predicate<Identifier> filter) {
        Map<Identifier, List<Resource>> result = new TreeMap<>();
        try {
            Enumeration<URL> roots = loader.getResources(type.getDirectory());
            while (roots.hasMoreElements()) collect(roots.nextElement(), directory, filter, result);
        } catch (IOException | URISyntaxException failure) {
            throw new IllegalStateException("Could not list resources in " + directory, failure);
        }
        return Collections.unmodifiableMap(result);
    }

    private void collect(URL root, String directory, Predicate<Identifier> filter, Map<Identifier, List<Resource>> into)
            throws IOException, URISyntaxException {
        Path base;
        if ("jar".equals(root.getProtocol())) {
            FileSystem jar;
            try {
                jar = FileSystems.getFileSystem(root.toURI());
            } catch (FileSystemNotFoundException missing) {
                jar = FileSystems.newFileSystem(root.toURI(), Map.of());
            }
            base = jar.getPath(type.getDirectory());
        } else {
            base = Path.of(root.toURI());
        }
        try (Stream<Path> namespaces = Files.list(base)) {
            for (Path namespace : namespaces.toList()) {
                Path start = namespace.resolve(directory);
                if (!Files.isDirectory(start)) continue;
                try (Stream<Path> files = Files.walk(start)) {
                    for (Path file : files.filter(Files::isRegularFile).toList()) {
                        String relative = namespace.relativize(file).toString().replace('\\', '/');
                        Identifier id = Identifier.tryParse(namespace.getFileName().toString().replace("/", "") + ":" + relative);
                        if (id != null && filter.test(id)) into.computeIfAbsent(id, ignored -> new ArrayList<>()).add(new Resource(packId, file.toUri().toURL()));
                    }
                }
            }
        }
    }
}
