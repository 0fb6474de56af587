/*
 * Enforces the portable path and identifier rules used by archive extraction, manifest records and
 * validation, and maps package paths onto the filesystem. resolve and relative both go through
 * requireCanonical, so paths written to disk and paths read back obey the same rules.
 */
package net.dornerex.veiled.hosting.catalogue.archive;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Locale;

public final class PackagePaths {
    private PackagePaths() {}

    public static String requireCanonical(String path) {
        if (path == null
                || path.isEmpty()
                || path.length() > 512
                || path.startsWith("/")
                || path.indexOf('\\') >= 0) {
            throw new IllegalArgumentException("Invalid package path");
        }
        // A limit of -1 keeps empty pieces, so a trailing slash or a doubled slash fails the
        // pattern.
        for (var piece : path.split("/", -1)) {
            // Each piece may not end in a dot or be a reserved device name, with or without an
            // extension, such as aux.png or COM1.
            if (!piece.matches("[A-Za-z0-9_.-]+")
                    || piece.equals(".")
                    || piece.equals("..")
                    || piece.endsWith(".")
                    || piece.length() > 128
                    || piece.toUpperCase(Locale.ROOT)
                            .matches("(CON|PRN|AUX|NUL|COM[0-9]|LPT[0-9])(\\..*)?")) {
                throw new IllegalArgumentException("Nonportable package path");
            }
        }
        return path;
    }

    public static Path resolve(Path root, String path) {
        requireCanonical(path);
        Path result = root;
        // Resolving one piece at a time keeps the forward slashes from being interpreted by the
        // platform.
        for (var piece : path.split("/")) result = result.resolve(piece);
        return result;
    }

    public static String relative(Path root, Path file) {
        var base = root.toAbsolutePath().normalize();
        var candidate = file.toAbsolutePath().normalize();
        // Absolute, normalized forms make the containment check compare real path pieces. The root
        // itself has no relative name and is refused.
        if (!candidate.startsWith(base) || candidate.equals(base)) {
            throw new IllegalArgumentException("File outside package");
        }
        var pieces = new ArrayList<String>();
        for (var piece : base.relativize(candidate)) pieces.add(piece.toString());
        return requireCanonical(String.join("/", pieces));
    }

    public static String requireHash(String hash) {
        if (hash == null || !hash.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Invalid SHA-256 digest");
        }
        return hash;
    }

    public static String requireId(String id) {
        if (id == null || !id.matches("[a-z0-9_-]{1,128}")) {
            throw new IllegalArgumentException("Invalid content identity");
        }
        return id;
    }
}
