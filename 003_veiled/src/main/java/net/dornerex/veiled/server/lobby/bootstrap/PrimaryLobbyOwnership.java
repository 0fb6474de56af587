/*
 * Records which save owns a primary lobby installation, stored as owner.json in the
 * `.veiled-lobby` directory under the overworld folder. The compact constructor rejects every
 * state combination outside the allowed ones, and `indexed` and `decommissioned` derive new
 * records. `enrollOffline` creates the directory for a stopped save under its session lock by
 * staging owner.json in a temporary directory and moving it into place. `enrollment` and `require`
 * read the record back, and a pending offline restore marker stops an enrolled save from being
 * reported as openable.
 */
package net.dornerex.veiled.server.lobby.bootstrap;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.infrastructure.world.storage.FileTreeOps;
import net.minecraft.SharedConstants;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Invariants: purpose must equal "public-lobby" and UNENROLLED is never stored. `indexId` and
 * `migrationEpoch` are both null or both set, and INDEXED holds exactly when `indexId` is set. For
 * example, LEGACY with an `indexId` throws.
 */
public record PrimaryLobbyOwnership(
        UUID ownerId, String purpose, Enrollment enrollment, Layout layout, UUID indexId,
        UUID migrationEpoch) {
    public enum Enrollment {
        UNENROLLED,
        ENROLLED,
        DECOMMISSIONED
    }

    public enum Layout {
        LEGACY,
        INDEXED
    }

    private static final String PURPOSE = "public-lobby";

    public PrimaryLobbyOwnership {
        Objects.requireNonNull(ownerId);
        Objects.requireNonNull(enrollment);
        Objects.requireNonNull(layout);
        if (!PURPOSE.equals(purpose)
                || enrollment == Enrollment.UNENROLLED
                || (indexId == null) != (migrationEpoch == null)
                || (layout == Layout.INDEXED) != (indexId != null)) {
            throw new IllegalArgumentException("Invalid primary save ownership");
        }
    }

    /**
     * A new enrollment is ENROLLED in the legacy layout, with no index or migration epoch.
     */
    PrimaryLobbyOwnership(UUID ownerId, String purpose) {
        this(ownerId, purpose, Enrollment.ENROLLED, Layout.LEGACY, null, null);
    }

    /**
     * Both ids must be non-null, or the constructor rejects the INDEXED result. Enrollment is
     * kept.
     */
    PrimaryLobbyOwnership indexed(UUID index, UUID epoch) {
        return new PrimaryLobbyOwnership(ownerId, purpose, enrollment, Layout.INDEXED, index, epoch);
    }

    /**
     * Layout and index ids are carried over unchanged.
     */
    PrimaryLobbyOwnership decommissioned() {
        return new PrimaryLobbyOwnership(
                ownerId, purpose, Enrollment.DECOMMISSIONED, layout, indexId, migrationEpoch);
    }

    /**
     * Takes one save path, enrolls it and prints where original terrain is kept.
     */
    public static void main(String[] arguments) throws IOException {
        if (arguments.length != 1) {
            throw new IllegalArgumentException("Pass the path to one stopped Minecraft save");
        }
        SharedConstants.tryDetectVersion();
        Bootstrap.bootStrap();
        Path backup = enrollOffline(Path.of(arguments[0]));
        System.out.println("Original terrain will be retained at " + backup);
    }

    public static boolean isEnrolled(Path primaryDimension) throws IOException {
        return enrollment(primaryDimension) == Enrollment.ENROLLED;
    }

    /**
     * With neither the directory nor owner.json present the save is UNENROLLED, while a directory
     * without owner.json is an error. An enrolled save with a pending restore marker throws, so
     * `isEnrolled` callers cannot proceed. A decommissioned save is returned regardless of the
     * marker.
     */
    public static Enrollment enrollment(Path primaryDimension) throws IOException {
        Path root = directory(primaryDimension);
        PrimaryLobbyFiles.checkDirectories(root);
        if (!PrimaryLobbyFiles.exists(root.resolve("owner.json"))) {
            if (PrimaryLobbyFiles.exists(root)) {
                throw new IOException("Primary lobby installation directory has no ownership marker: " + root);
            }
            return Enrollment.UNENROLLED;
        }
        PrimaryLobbyOwnership owner = require(primaryDimension);
        if (owner.enrollment() == Enrollment.ENROLLED
                && PrimaryLobbyFiles.exists(PrimaryLobbyOfflineRestore.marker(root))) {
            throw new IOException("An offline original terrain restore must finish before this save can open");
        }
        return owner.enrollment();
    }

    /**
     * Only a missing owner.json becomes an `IdentityException`; other read or validation failures
     * propagate.
     */
    public static PrimaryLobbyOwnership require(Path primaryDimension) throws IOException {
        Path marker = directory(primaryDimension).resolve("owner.json");
        try {
            return PrimaryLobbyJournalStore.read(marker, PrimaryLobbyOwnership.class);
        } catch (NoSuchFileException absent) {
            throw new PrimaryLobbyInstaller.IdentityException("Enroll the intended primary save offline before public lobby installation: "
                    + primaryDimension, absent);
        }
    }

    public static Path enrollOffline(Path save) throws IOException {
        return enrollOffline(save, DimensionType.getStorageFolder(Level.OVERWORLD, save));
    }

    /**
     * Repeating this on an enrolled save changes nothing and returns the same path, and a
     * decommissioned save is refused. The returned migration-original path is not created here.
     */
    static Path enrollOffline(Path save, Path primary) throws IOException {
        save = save.toAbsolutePath().normalize();
        primary = primary.toAbsolutePath().normalize();
        if (!primary.startsWith(save)) {
            throw new IOException("Primary dimension is outside the save: " + primary);
        }
        PrimaryLobbyFiles.checkDirectories(save);
        if (!Files.isDirectory(save)) {
            throw new IOException("Primary save directory does not exist: " + save);
        }
        Path sessionLock = save.resolve(LevelResource.LOCK_FILE.id());
        if (PrimaryLobbyFiles.exists(sessionLock)) {
            PrimaryLobbyFiles.checkFile(sessionLock);
        }
        try (FileChannel channel = FileChannel.open(sessionLock, StandardOpenOption.CREATE,
                StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
                FileLock lock = channel.tryLock()) {
            if (lock == null) {
                throw new IOException("Primary save is open: " + save);
            }
            Path root = directory(primary);
            Enrollment enrollment = enrollment(primary);
            if (enrollment == Enrollment.DECOMMISSIONED) {
                throw new IOException("Primary lobby save was decommissioned: " + primary);
            }
            if (enrollment == Enrollment.UNENROLLED) {
                PrimaryLobbyFiles.mkdir(primary);
                // Staging sits inside the primary folder, next to the final directory, so the move
                // stays within one parent.
                Path staging = Files.createTempDirectory(primary, ".veiled-lobby-enrollment-");
                try {
                    PrimaryLobbyJournalStore.write(staging.resolve("owner.json"), PrimaryLobbyOwnership.class,
                            new PrimaryLobbyOwnership(UUID.randomUUID(), PURPOSE));
                    // The installation directory is the commit marker. It is never visible without a validated owner.
                    PrimaryLobbyFiles.move(staging, root);
                } finally {
                    // Runs on every exit and removes the staging directory when writing or moving
                    // fails.
                    FileTreeOps.deleteTree(staging);
                }
            }
            return root.resolve("migration-original");
        } catch (OverlappingFileLockException failure) {
            throw new IOException("Primary save is open: " + save, failure);
        }
    }

    /**
     * Normalized so that paths built in different ways resolve to the same directory.
     */
    static Path directory(Path primaryDimension) {
        return primaryDimension.toAbsolutePath().normalize().resolve(".veiled-lobby");
    }
}
