/*
 * Keeps decoded navigation graphs keyed by a 64-hex-digit content hash, on disk as <hash>.bin
 * files and in memory in an access-ordered map. load tries memory, then disk, and deletes any file
 * that fails the size limit, the hash check or decoding. store validates before writing through a
 * temporary file, then prunes the directory to the four most recently modified graph files. Both
 * paths finish in retain, which caps memory at four graphs and an estimated 64 MiB.
 */
package net.dornerex.veiled.client.navigation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;

import net.dornerex.veiled.navigation.NavigationArtifactCodec;
import net.dornerex.veiled.navigation.NavigationGraph;
import net.dornerex.veiled.navigation.PreparedNavigationGraph;

final class ClientNavigationCache {
    private final Path directory;
    /**
     * Access order (third argument true) makes iteration start at the least recently used entry,
     * which retain evicts first.
     */
    private final LinkedHashMap<String, PreparedNavigationGraph> graphs =
            new LinkedHashMap<>(4, 0.75f, true);
    private long retainedBytes;

    ClientNavigationCache(Path directory) { this.directory = directory; }

    PreparedNavigationGraph load(String contentHash) throws IOException {
        PreparedNavigationGraph cached = graphs.get(contentHash);
        if (cached != null) return cached;
        Path path = path(contentHash);
        // A missing file is a plain miss. A malformed hash has already thrown inside path before
        // this check.
        if (!Files.isRegularFile(path)) return null;
        try {
            if (Files.size(path) > 67108864L) throw new IOException("Cached graph is too large");
            byte[] bytes = Files.readAllBytes(path);
            PreparedNavigationGraph prepared = validate(contentHash, bytes);
            retain(contentHash, prepared);
            return prepared;
        } catch (IOException invalid) {
            // A corrupt or oversized file is removed so later loads don't retry it, and the caller
            // sees null, as for a miss.
            Files.deleteIfExists(path);
            return null;
        }
    }

    PreparedNavigationGraph store(String contentHash, byte[] bytes) throws IOException {
        PreparedNavigationGraph prepared = validate(contentHash, bytes);
        Files.createDirectories(directory);
        Path target = path(contentHash);
        Path temporary = directory.resolve(contentHash + ".tmp");
        try {
            Files.write(temporary, bytes);
            net.dornerex.veiled.world.DurableFiles.replace(temporary, target);
        } finally { Files.deleteIfExists(temporary); }
        try (java.util.stream.Stream<Path> stream = Files.list(directory)) {
            var files = stream.filter(file -> file.getFileName().toString()
                            .matches("[0-9a-f]{64}\\.bin"))
                    .sorted(java.util.Comparator.comparingLong(
                            (Path file) -> file.toFile().lastModified()).reversed()).toList();
            // Files past the fourth newest by modification time are deleted. The name pattern
            // skips .tmp and all other files.
            for (int index = 4; index < files.size(); index++) Files.deleteIfExists(files.get(index));
        }
        retain(contentHash, prepared);
        return prepared;
    }

    private PreparedNavigationGraph validate(String contentHash, byte[] bytes) throws IOException {
        if (!NavigationArtifactCodec.hash(bytes).equals(contentHash))
            throw new IOException("Navigation content hash mismatch");
        return PreparedNavigationGraph.build(NavigationArtifactCodec.decode(bytes));
    }

    private void retain(String contentHash, PreparedNavigationGraph prepared) {
        long bytes = estimate(prepared);
        // A graph estimated above the byte cap is never held in memory, and a hash already present
        // is not counted twice.
        if (bytes > 67108864L || graphs.containsKey(contentHash)) return;
        graphs.put(contentHash, prepared);
        retainedBytes += bytes;
        // Example: with four graphs held, a fifth evicts the least recently used one, and eviction
        // goes on while the estimated total exceeds the cap.
        while (graphs.size() > 4
                || retainedBytes > 67108864L) {
            var eldest = graphs.entrySet().iterator();
            retainedBytes -= estimate(eldest.next().getValue());
            eldest.remove();
        }
    }

    /**
     * Rough memory estimate: 256 bytes per node, 512 per edge and 4 per reverse-index entry.
     */
    private long estimate(PreparedNavigationGraph prepared) {
        NavigationGraph graph = prepared.graph();
        return graph.nodes().size() * 256L + graph.adjacency().stream().mapToLong(List::size).sum() * 512L
                + 4L * ((long) prepared.reverseIndex().offsets().length
                        + prepared.reverseIndex().predecessors().length);
    }

    private Path path(String contentHash) {
        if (!contentHash.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("Invalid graph hash");
        return directory.resolve(contentHash + ".bin");
    }
}
