package net.dornerex.veiled.infrastructure.world.storage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * Layout of compiled artifact stores: root/&lt;template&gt;/revisions/&lt;revision&gt;.bin, the
 * template id as unpadded URL-safe Base64, as world templates use.
 */
public final class ArtifactPaths {
    private static final String EXTENSION = ".bin";

    private ArtifactPaths() {
    }

    public static Path revision(Path root, String templateId, long revision) {
        return revisionsDirectory(root, templateId).resolve(revision + EXTENSION);
    }

    /** Revisions with an artifact file; empty when the template has none. */
    public static Set<Long> revisions(Path root, String templateId) throws IOException {
        Path directory = revisionsDirectory(root, templateId);
        if (!Files.isDirectory(directory)) {
            return Set.of();
        }
        TreeSet<Long> revisions = new TreeSet<>();
        try (Stream<Path> entries = Files.list(directory)) {
            for (Path entry : (Iterable<Path>) entries::iterator) {
                String name = entry.getFileName().toString();
                // Staging files such as "7.bin.tmp" and other names are skipped.
                if (!Files.isRegularFile(entry) || !name.matches("-?[0-9]+\\.bin")) {
                    continue;
                }
                try {
                    revisions.add(Long.parseLong(name.substring(0, name.length() - EXTENSION.length())));
                } catch (NumberFormatException ignored) {
                    // Out of long range; not a revision this store wrote.
                }
            }
        }
        return Set.copyOf(revisions);
    }

    /** Only lowercase hex and hyphens, such as a UUID string, so the result stays under recovery/abandoned. */
    public static Path recoveryDirectory(Path root, String recoveryId) {
        if (recoveryId == null || !recoveryId.matches("[a-f0-9-]+")) {
            throw new IllegalArgumentException("Invalid recovery ID");
        }
        return root.resolve("recovery").resolve("abandoned").resolve(recoveryId);
    }

    private static Path revisionsDirectory(Path root, String templateId) {
        String encoded = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(templateId.getBytes(StandardCharsets.UTF_8));
        return root.resolve(encoded).resolve("revisions");
    }
}
