// Stand-in for the Veiled map catalogue (outside HTTP server): serves the releases exported into one folder over the catalogue's GET endpoints.
package standin.catalogue;

import com.google.gson.JsonArray;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import net.dornerex.veiled.hosting.catalogue.archive.PackageArchive;
import net.dornerex.veiled.hosting.catalogue.archive.PackageHashes;
import net.dornerex.veiled.hosting.catalogue.archive.PackageLimits;
import net.dornerex.veiled.hosting.catalogue.json.MapFamilyJson;
import net.dornerex.veiled.hosting.catalogue.json.StrictJson;
import net.dornerex.veiled.hosting.catalogue.json.VersionedCatalogueJson;
import net.dornerex.veiled.hosting.catalogue.panorama.PanoramaManifestCodec;
import net.dornerex.veiled.hosting.catalogue.release.IndexedMapRelease;
import net.dornerex.veiled.hosting.catalogue.release.MapFamily;
import net.dornerex.veiled.hosting.catalogue.release.MapFamilyKey;
import net.dornerex.veiled.hosting.catalogue.release.MapRelease;

/**
 * The folder holds one directory per release as MapPackageExporter writes it: release.json,
 * package.zip and, with a preview, cartography.bin. The folder is read again on every request, so
 * releases exported while it runs appear at once; a directory whose zip does not match its
 * release.json is left out.
 * <p>
 * Releases of one mapId form a family of this catalogue (publisher "local"), ordered by metadata
 * and artifact revision; the newest is preferred. Panorama media are read out of the package zip.
 */
public final class CatalogueStandIn implements AutoCloseable {
    private static final String PUBLISHER = "local";
    private final Path folder;
    private final UUID catalogueId;
    private final HttpServer server;
    private final Map<Path, Entry> verified = new ConcurrentHashMap<>();

    private record Entry(MapRelease release, Path directory, long expandedBytes, FileTime stamp) {
        Path archive() { return directory.resolve("package.zip"); }
    }

    public CatalogueStandIn(Path folder, int port) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        this.catalogueId = UUID.nameUUIDFromBytes(("veiled-catalogue-standin:" + this.folder).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: CatalogueStandIn <port> <folder of exported releases>");
            System.exit(2);
        }
        var catalogue = new CatalogueStandIn(Path.of(args[1]), Integer.parseInt(args[0]));
        System.out.println("catalogue stand-in: catalogueBaseUri=http://127.0.0.1:" + catalogue.port()
                + "/ serving " + catalogue.folder);
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/", -1);
            List<Entry> releases = scan();
            String route = path.length >= 2 ? path[0] + "/" + path[1] : "";
            String key = path.length == 3 ? path[2] : null;
            switch (path.length == 2 ? route : path.length == 3 ? route + "/" : "") {
                case "v2/maps" -> {
                    var rows = new JsonArray();
                    releases.forEach(entry -> rows.add(VersionedCatalogueJson.releaseJson(entry.release())));
                    json(exchange, StrictJson.GSON.toJson(rows));
                }
                case "v3/map-families" -> json(exchange, StrictJson.GSON.toJson(MapFamilyJson.encode(families(releases))));
                case "v2/map-releases/" -> {
                    var entry = releases.stream().filter(e -> e.release().releaseId().equals(key)).findFirst();
                    if (entry.isPresent()) json(exchange, StrictJson.GSON.toJson(VersionedCatalogueJson.releaseJson(entry.get().release())));
                    else exchange.sendResponseHeaders(404, -1);
                }
                case "v1/map-previews/" -> {
                    for (Entry entry : releases) {
                        var preview = entry.release().preview();
                        Path file = entry.directory().resolve("cartography.bin");
                        if (preview != null && preview.sha256().equals(key) && Files.isRegularFile(file)) {
                            byte[] bytes = Files.readAllBytes(file);
                            if (PackageHashes.sha256(bytes).equals(key)) {
                                bytes(exchange, "application/octet-stream", bytes);
                                return;
                            }
                        }
                    }
                    exchange.sendResponseHeaders(404, -1);
                }
                case "v2/map-media/" -> {
                    byte[] media = media(releases, key);
                    if (media == null) exchange.sendResponseHeaders(404, -1);
                    else bytes(exchange, media.length > 0 && media[0] == '{' ? "application/json" : "image/png", media);
                }
                case "v1/map-packages/" -> {
                    var entry = releases.stream().filter(e -> e.release().selection().archiveSha256().equals(key)).findFirst();
                    if (entry.isEmpty()) {
                        exchange.sendResponseHeaders(404, -1);
                        return;
                    }
                    exchange.getResponseHeaders().set("Content-Type", "application/zip");
                    exchange.sendResponseHeaders(200, Files.size(entry.get().archive()));
                    try (InputStream input = Files.newInputStream(entry.get().archive())) {
                        input.transferTo(exchange.getResponseBody());
                    }
                }
                default -> exchange.sendResponseHeaders(404, -1);
            }
        } catch (IOException | RuntimeException failure) {
            System.err.println("catalogue: " + exchange.getRequestURI() + " failed: " + failure);
        }
    }

    /** The releases on disk whose package.zip matches release.json, by releaseId. */
    private List<Entry> scan() throws IOException {
        var result = new TreeMap<String, Entry>();
        if (!Files.isDirectory(folder)) return List.of();
        try (Stream<Path> directories = Files.list(folder)) {
            for (Path directory : directories.filter(Files::isDirectory).sorted().toList()) {
                Path descriptor = directory.resolve("release.json"), archive = directory.resolve("package.zip");
                if (!Files.isRegularFile(descriptor) || !Files.isRegularFile(archive)) continue;
                FileTime stamp = Files.getLastModifiedTime(archive);
                Entry entry = verified.get(directory);
                if (entry == null || !entry.stamp().equals(stamp)) {
                    try {
                        MapRelease release = VersionedCatalogueJson.decodeRelease(StrictJson.read(descriptor, 128 * 1024));
                        if (!release.releaseId().equals(directory.getFileName().toString())
                                || Files.size(archive) != release.archiveBytes()
                                || !PackageHashes.sha256(archive).equals(release.selection().archiveSha256())) {
                            throw new IOException("package.zip does not match release.json");
                        }
                        entry = new Entry(release, directory, PackageArchive.expandedBytes(archive, PackageLimits.DEFAULT), stamp);
                        verified.put(directory, entry);
                    } catch (IOException | RuntimeException invalid) {
                        verified.remove(directory);
                        System.err.println("catalogue: skipping " + directory + ": " + invalid.getMessage());
                        continue;
                    }
                }
                result.putIfAbsent(entry.release().releaseId(), entry);
            }
        }
        return List.copyOf(result.values());
    }

    private List<MapFamily> families(List<Entry> releases) {
        var byMap = new LinkedHashMap<String, List<Entry>>();
        releases.forEach(entry -> byMap.computeIfAbsent(entry.release().selection().mapId(), id -> new ArrayList<>()).add(entry));
        var families = new ArrayList<MapFamily>();
        byMap.forEach((mapId, entries) -> {
            entries.sort(Comparator.comparingLong((Entry e) -> e.release().selection().metadataRevision())
                    .thenComparingLong(e -> e.release().selection().artifactRevision())
                    .thenComparing(e -> e.release().releaseId()));
            var indexed = new ArrayList<IndexedMapRelease>();
            for (int i = 0; i < entries.size(); i++) {
                var selection = entries.get(i).release().selection();
                indexed.add(new IndexedMapRelease(entries.get(i).release(),
                        "r" + selection.metadataRevision() + "." + selection.artifactRevision(),
                        i + 1, i == entries.size() - 1, entries.get(i).expandedBytes()));
            }
            families.add(new MapFamily(new MapFamilyKey(catalogueId, PUBLISHER, mapId),
                    entries.getLast().release().displayName(), indexed));
        });
        return families;
    }

    /** A panorama manifest or face whose digest is sha256, read from the package that declares it. */
    private static byte[] media(List<Entry> releases, String sha256) throws IOException {
        for (Entry entry : releases) {
            var panorama = entry.release().panorama();
            if (panorama == null) continue;
            try (var zip = new ZipFile(entry.archive().toFile())) {
                byte[] manifest = read(zip, panorama.manifest().path());
                if (manifest == null) continue;
                var wanted = new ArrayList<String>();
                if (panorama.reference().contentDigest().equals(sha256)) wanted.add(panorama.manifest().path());
                PanoramaManifestCodec.decode(manifest).faces().stream()
                        .filter(face -> face.sha256().equals(sha256))
                        .forEach(face -> wanted.add(panorama.root() + face.path()));
                for (String name : wanted) {
                    byte[] bytes = read(zip, name);
                    if (bytes != null && PackageHashes.sha256(bytes).equals(sha256)) return bytes;
                }
            }
        }
        return null;
    }

    private static byte[] read(ZipFile zip, String name) throws IOException {
        var entry = zip.getEntry(name);
        if (entry == null || entry.isDirectory()) return null;
        try (InputStream input = zip.getInputStream(entry)) {
            return input.readNBytes(8 * 1024 * 1024 + 1);
        }
    }

    private static void json(HttpExchange exchange, String body) throws IOException {
        bytes(exchange, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void bytes(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", Objects.requireNonNull(type));
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
