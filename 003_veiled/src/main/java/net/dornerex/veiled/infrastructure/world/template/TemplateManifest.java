/*
 * Records and checks a template directory's contents through a manifest.json that lists each
 * file's size and SHA-256 hash by slash-separated relative path. write hashes the current tree and
 * stores the manifest; makePortable prunes the tree to map-package files and then calls write.
 * validate compares a tree with its manifest in three passes: first the header fields and stem
 * file, then the set of files present, then each file's size and optional hash. The checks consult
 * an IoCancellation at each walked path and at each entry.
 */
package net.dornerex.veiled.infrastructure.world.template;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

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

import net.dornerex.veiled.infrastructure.world.storage.CancellationInputStream;
import net.dornerex.veiled.infrastructure.world.storage.IoCancellation;

/**
 * files is keyed by relative path with forward slashes, so a manifest matches whatever separator
 * the platform uses.
 */
public record TemplateManifest(String templateId, long revision, String stemSourceId,
        Map<String,TemplateManifest.FileDigest> files) {
    public record FileDigest(long size, String sha256) { }
    /** The template on disk does not match its manifest, or the manifest itself is unusable. */
    public static final class InvalidManifest extends IOException {
        public InvalidManifest(String message) {
            super(message);
        }

        public InvalidManifest(String message, Throwable cause) {
            super(message, cause);
        }
    }
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public static void write(Path root, String id, long revision, String stem) throws IOException {
        // A TreeMap sorts the entries by path, so the same tree and header give the same manifest
        // text.
        Map<String,FileDigest> files = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(root)) {
            // Backslashes from Windows paths become slashes, so region\r.0.0.mca is stored as
            // region/r.0.0.mca.
            for (Path path : paths.filter(Files::isRegularFile).toList())
                files.put(root.relativize(path).toString().replace('\\', '/'),
                        new FileDigest(Files.size(path), digest(path)));
        }
        Files.writeString(root.resolve("manifest.json"),
                GSON.toJson(new TemplateManifest(id, revision, stem, files)));
    }

    /**
     * Keeps only the files a map package may carry (manifest, stem and the dimension's region,
     * entity, poi and vanilla data files) and rewrites the manifest to list exactly those.
     */
    public static void makePortable(Path root, String id, long revision) throws IOException {
        // The stem text is read before pruning, trimmed, and reused as the stem id in the new
        // manifest.
        String stem = Files.readString(root.resolve("stem")).trim();
        try (Stream<Path> paths = Files.walk(root)) {
            // For example, dimension/region/r.-1.2.mca and dimension/poi/r.0.0.mca stay, while
            // dimension/region/r.0.0.mca.bak and a root level.dat are deleted.
            for (Path path : paths.filter(Files::isRegularFile).toList()) {
                String relative = root.relativize(path).toString().replace('\\', '/');
                // The old manifest goes too: write lists every file present, so it must not be.
                if (!relative.equals("stem")
                        && !relative.matches("dimension/data/minecraft/(chunk_tickets|raids|world_border)\\.dat")
                        && !relative.matches("dimension/(region|entities|poi)/(r\\.-?[0-9]+\\.-?[0-9]+\\.mca|c\\.-?[0-9]+\\.-?[0-9]+\\.mcc)"))
                    Files.delete(path);
            }
        }
        write(root, id, revision, stem);
    }

    public static void validate(Path root, String id, long revision, boolean hashes) throws IOException {
        validate(root, id, revision, hashes, new IoCancellation());
    }

    /**
     * Content that does not match fails with InvalidManifest; a failure to read fails with a plain
     * IOException, and a cancelled check with CancellationException.
     */
    public static void validate(Path root, String id, long revision, boolean hashes,
            IoCancellation cancellation) throws IOException {
        // Checked before any reading, so a check that is already cancelled does no I/O.
        cancellation.check();
        TemplateManifest manifest;
        try {
            manifest = GSON.fromJson(Files.readString(root.resolve("manifest.json")),
                    TemplateManifest.class);
        } catch (JsonParseException malformed) {
            throw new InvalidManifest("Invalid template manifest: " + root, malformed);
        }
        // The stem id must look like a lowercase namespace:path and equal the trimmed stem file. A
        // manifest that parses to null fails here as well.
        if (manifest == null || !id.equals(manifest.templateId()) || revision != manifest.revision()
                || manifest.stemSourceId() == null || !manifest.stemSourceId().matches("[a-z0-9_.-]+:[a-z0-9/._-]+")
                || !manifest.stemSourceId().equals(Files.readString(root.resolve("stem")).trim())
                || manifest.files() == null || !manifest.files().containsKey("stem")
                || !Files.isDirectory(root.resolve("dimension/region")))
            throw new InvalidManifest("Invalid template manifest: " + root);
        // expected starts as every declared path plus the manifest itself, and the walk removes
        // each file it finds. A leftover entry means a declared file is missing; a file found but
        // not in the set means an undeclared one.
        HashSet<String> expected = new HashSet<>();
        for (String declared : manifest.files().keySet())
            expected.add(declared.replace('\\', '/'));
        expected.add("manifest.json");
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : paths.toList()) {
                cancellation.check();
                // Symbolic links are rejected anywhere in the walk, the root included, before any
                // file is compared.
                if (Files.isSymbolicLink(path))
                    throw new InvalidManifest("Symlink in template: " + path);
                if (Files.isRegularFile(path) && !expected.remove(root.relativize(path).toString().replace('\\', '/')))
                    throw new InvalidManifest("Undeclared template file: " + path);
            }
        }
        if (!expected.isEmpty())
            throw new InvalidManifest("Missing template files: " + expected);
        for (Map.Entry<String,FileDigest> entry : manifest.files().entrySet()) {
            cancellation.check();
            // Each entry must resolve inside root after normalisation; a key such as
            // ../outside.dat lands outside and fails.
            Path relative = Path.of(entry.getKey().replace('\\', '/'));
            Path path = root.resolve(relative).normalize();
            FileDigest file = entry.getValue();
            // The conditions short-circuit from left to right, so a size mismatch fails without
            // hashing, and with hashes false only the entry shape, file type and size are checked.
            // The hash must be 64 lowercase hex digits, the form digest produces.
            if (relative.isAbsolute() || !path.startsWith(root.normalize()) || file == null
                    || file.size() < 0 || file.sha256() == null || !file.sha256().matches("[a-f0-9]{64}")
                    || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.size(path) != file.size()
                    || (hashes && !digest(path, cancellation).equals(file.sha256())))
                throw new InvalidManifest("Template integrity check failed: " + path);
        }
    }

    private static String digest(Path path) throws IOException {
        return digest(path, new IoCancellation());
    }

    private static String digest(Path path, IoCancellation cancellation) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (var input = new CancellationInputStream(Files.newInputStream(path), cancellation::check)) {
                // Reads in 64 KiB chunks until read returns -1 at the end of the file.
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1)
                    digest.update(buffer, 0, read);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform is required to provide SHA-256, so this branch is not reached.
            throw new AssertionError(impossible);
        }
    }
}
