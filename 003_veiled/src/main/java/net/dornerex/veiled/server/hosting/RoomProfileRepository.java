/*
 * Keeps an index file, profiles.json, of room profiles under one root directory, each mapping an
 * owner UUID to a subdirectory and a display name. Every public index operation first takes an
 * exclusive lock on .index.lock. It then runs migrate, which loads and validates the index and
 * adopts unlisted room directories, before any change is written back through write's
 * temp-file-then-atomic-move sequence. path confines each profile directory to a direct child of
 * root, and acquire takes a separate lock file inside that directory.
 */
package net.dornerex.veiled.server.hosting;

import com.google.gson.JsonObject;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.dornerex.veiled.hosting.catalogue.json.StrictJson;
import net.dornerex.veiled.infrastructure.world.storage.DurableFiles;

public final class RoomProfileRepository {
    private final Path root;

    public RoomProfileRepository(Path root) {
        // Normalizing once here lets path compare a child's parent against root with plain equals.
        this.root = root.toAbsolutePath().normalize();
    }

    public List<Profile> list() throws IOException {
        Files.createDirectories(root);
        try (FileChannel ignored = lock(root.resolve(".index.lock"))) {
            return migrate();
        }
    }

    public Profile create(UUID owner, String name) throws IOException {
        Files.createDirectories(root);
        try (FileChannel ignored = lock(root.resolve(".index.lock"))) {
            ArrayList<Profile> profiles = new ArrayList<>(migrate());
            // The 1,024 cap matches the limit migrate enforces when loading or adopting profiles.
            if (profiles.size() >= 1_024)
                throw new IOException("Profile count limit");
            if (profiles.stream().anyMatch(profile -> profile.id().equals(owner)))
                throw new IOException("Profile already exists");
            // New profiles use the owner UUID's string form as their directory name, which fits
            // the Profile pattern; createDirectory throws if that directory already exists, before
            // the index is touched.
            Profile created = new Profile(owner, owner.toString(), name);
            Files.createDirectory(path(created));
            profiles.add(created);
            write(profiles);
            return created;
        }
    }

    public Profile rename(UUID owner, String name) throws IOException {
        Files.createDirectories(root);
        try (FileChannel ignored = lock(root.resolve(".index.lock"))) {
            ArrayList<Profile> profiles = new ArrayList<>(migrate());
            for (int index = 0; index < profiles.size(); index++) {
                Profile profile = profiles.get(index);
                if (!profile.id().equals(owner))
                    continue;
                Profile renamed = new Profile(profile.id(), profile.directory(), name);
                profiles.set(index, renamed);
                write(profiles);
                return renamed;
            }
        }
        // Reached only after the lock is released, when no profile has the given owner.
        throw new IOException("Room profile not found");
    }

    public Path path(Profile profile) throws IOException {
        Path profilePath = root.resolve(profile.directory()).normalize();
        // Besides requiring the resolved path to sit directly under root, this rejects a root or
        // profile directory that is a symbolic link.
        if (!profilePath.getParent().equals(root) || Files.isSymbolicLink(root) || Files.isSymbolicLink(profilePath))
            throw new IOException("Unsafe profile path");
        return profilePath;
    }

    public Closeable acquire(Profile profile) throws IOException {
        // The returned channel holds the lock until it is closed; a second acquire for the same
        // profile, in this JVM or another process, fails with "in use".
        return lock(path(profile).resolve(".profile.lock"));
    }

    private List<Profile> migrate() throws IOException {
        Path index = root.resolve("profiles.json");
        ArrayList<Profile> profiles = new ArrayList<>();
        if (Files.exists(index)) {
            JsonObject object = StrictJson.read(index, 1_048_576);
            // Requiring exactly these two keys rejects an index with missing or extra top-level
            // fields before it is decoded.
            if (!object.keySet().equals(Set.of("schema", "profiles")))
                throw new IOException("Invalid profile index");
            Index loaded = StrictJson.decode(object, Index.class);
            if (loaded.schema() != 1 || loaded.profiles() == null || loaded.profiles().size() > 1_024)
                throw new IOException("Invalid profile index");
            profiles.addAll(loaded.profiles());
        }
        HashSet<UUID> identities = new HashSet<>();
        HashSet<String> directories = new HashSet<>();
        for (Profile profile : profiles) {
            // Called only for its check: any loaded entry whose directory is a link or resolves
            // outside root aborts the load.
            path(profile);
            if (!identities.add(profile.id()) || !directories.add(profile.directory()))
                throw new IOException("Duplicate profile identity");
        }
        // A missing index counts as a change, so the first call on an empty root still writes an
        // empty index.
        boolean changed = !Files.exists(index);
        // Adopt room directories that are not yet listed in the index
        try (Stream<Path> children = Files.list(root)) {
            // Sorting makes adoption order deterministic; a directory qualifies only if it holds a
            // regular room.json. For example, folder castle becomes Profile(random UUID, "castle",
            // "castle").
            for (Path child : children.sorted().toList()) {
                String directory = child.getFileName().toString();
                if (Files.isSymbolicLink(child) || !Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)
                        || !Files.isRegularFile(child.resolve("room.json"), LinkOption.NOFOLLOW_LINKS)
                        || directories.contains(directory) || !directory.matches("[a-zA-Z0-9_-]{1,128}"))
                    continue;
                UUID owner = UUID.randomUUID();
                profiles.add(new Profile(owner, directory, directory));
                if (profiles.size() > 1_024)
                    throw new IOException("Profile migration count limit");
                changed = true;
            }
        }
        if (changed)
            write(profiles);
        return List.copyOf(profiles);
    }

    private void write(List<Profile> profiles) throws IOException {
        Path index = root.resolve("profiles.json");
        // The temp file is created inside root so the later atomic move stays on one file system.
        Path candidate = Files.createTempFile(root, ".profiles-", ".part");
        try {
            if (Files.exists(index)) {
                // The old index is kept as profiles.json.previous and forced to disk before the
                // new index replaces it.
                Files.copy(index, root.resolve("profiles.json.previous"), StandardCopyOption.REPLACE_EXISTING);
                DurableFiles.forceFile(root.resolve("profiles.json.previous"));
            }
            Files.writeString(candidate, StrictJson.GSON.toJson(new Index(1, profiles)));
            DurableFiles.forceFile(candidate);
            Files.move(candidate, index, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            DurableFiles.forceDirectory(root);
        } finally {
            // After a successful move the candidate no longer exists, so this only removes it when
            // an earlier step failed.
            Files.deleteIfExists(candidate);
        }
    }

    private static FileChannel lock(Path path) throws IOException {
        FileChannel channel = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        try {
            // tryLock returns null when another process holds the lock, while an overlapping lock
            // within this JVM throws instead; both cases close the channel and report "in use".
            if (channel.tryLock() == null)
                throw new IOException("Room profile is in use");
            return channel;
        } catch (OverlappingFileLockException busy) {
            channel.close();
            throw new IOException("Room profile is in use", busy);
        } catch (IOException | RuntimeException failure) {
            channel.close();
            throw failure;
        }
    }

    private record Index(int schema, List<Profile> profiles) {
    }

    public record Profile(UUID id, String directory, String displayName) {
        public Profile {
            Objects.requireNonNull(id);
            // The directory pattern allows 1 to 128 letters, digits, underscores or hyphens, so a
            // directory is always a single path component with no dots.
            if (directory == null || !directory.matches("[a-zA-Z0-9_-]{1,128}") || displayName == null
                    || displayName.isBlank() || displayName.length() > 128)
                throw new IllegalArgumentException("Invalid room profile");
        }
    }
}
