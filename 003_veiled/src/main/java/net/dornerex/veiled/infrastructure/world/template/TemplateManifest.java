package net.dornerex.veiled.world;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * files maps each path relative to the template root to its size and its SHA-256 digest as
 * lowercase hex.
 */
public record TemplateManifest(String templateId, long revision, String stemSourceId,
        Map<String,TemplateManifest.FileDigest> files) {
    public record FileDigest(long size, String sha256) { }
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public static void write(Path root, String id, long revision, String stem) throws IOException {
        // A TreeMap keeps the entries sorted, so the manifest is written in a stable order.
        Map<String,FileDigest> files = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(root)) {
            // Every regular file under root is recorded, keyed by its path relative to root.
            for (Path path : paths.filter(Files::isRegularFile).toList())
                files.put(root.relativize(path).toString(),
                        new FileDigest(Files.size(path), digest(path)));
        }
        Files.writeString(root.resolve("manifest.json"),
                GSON.toJson(new TemplateManifest(id, revision, stem, files)));
    }

    public static void validate(Path root, String id, long revision, boolean hashes) throws IOException {
        TemplateManifest manifest = GSON.fromJson(Files.readString(root.resolve("manifest.json")),
                TemplateManifest.class);
        // The id and revision must match. The stem id must look like namespace:path and equal the
        // trimmed content of the stem file. stem must be declared, and dimension/region must
        // exist.
        if (manifest == null || !id.equals(manifest.templateId()) || revision != manifest.revision()
                || manifest.stemSourceId() == null || !manifest.stemSourceId().matches("[a-z0-9_.-]+:[a-z0-9/._-]+")
                || !manifest.stemSourceId().equals(Files.readString(root.resolve("stem")).trim())
                || manifest.files() == null || !manifest.files().containsKey("stem")
                || !Files.isDirectory(root.resolve("dimension/region")))
            throw new IOException("Invalid template manifest: " + root);
        // The declared files plus the manifest itself must match the files on disk exactly. Each
        // one is crossed off when it is seen.
        HashSet<String> expected = new HashSet<>(manifest.files().keySet());
        expected.add("manifest.json");
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : paths.toList()) {
                // A symbolic link anywhere in the tree rejects the template.
                if (Files.isSymbolicLink(path))
                    throw new IOException("Symlink in template: " + path);
                if (Files.isRegularFile(path) && !expected.remove(root.relativize(path).toString()))
                    throw new IOException("Undeclared template file: " + path);
            }
        }
        if (!expected.isEmpty())
            throw new IOException("Missing template files: " + expected);
        for (Map.Entry<String,FileDigest> entry : manifest.files().entrySet()) {
            Path relative = Path.of(entry.getKey());
            Path path = root.resolve(relative).normalize();
            FileDigest file = entry.getValue();
            // A declared path must stay under root after normalising, so "../x" fails. Each digest
            // must be 64 lowercase hex characters. Size is always checked; full hashing happens
            // only when hashes is true.
            if (relative.isAbsolute() || !path.startsWith(root.normalize()) || file == null
                    || file.size() < 0 || file.sha256() == null || !file.sha256().matches("[a-f0-9]{64}")
                    || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.size(path) != file.size()
                    || (hashes && !digest(path).equals(file.sha256())))
                throw new IOException("Template integrity check failed: " + path);
        }
    }

    private static String digest(Path path) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (var input = Files.newInputStream(path)) {
                // Reading in 64 KiB chunks means large region files are never held in memory
                // whole.
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1)
                    digest.update(buffer, 0, read);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }
}
