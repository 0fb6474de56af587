/*
 * Keeps one JSON checkpoint per player, named by the player's UUID, in a single directory, and
 * classifies each read as loaded, missing, invalid or unavailable. Invalid results carry a SHA-256
 * hex digest of the bytes read. preserveInvalid checks that digest before and after copying the
 * file aside, and matchesPreserved compares it with the current file during reconciliation. The
 * established flag records that the directory or a checkpoint has been seen; after that, a missing
 * directory counts as unavailable rather than as an absent checkpoint.
 */
package net.dornerex.veiled.tutorial;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.Strictness;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.DigestInputStream;
import java.util.HexFormat;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.hosting.catalogue.archive.PackageHashes;
import net.dornerex.veiled.infrastructure.world.storage.DurableFiles;

/** Confines tutorial persistence anchors to one server-owned progress directory. */
final class TutorialProgressStore {
    /**
     * read asks for one byte more than this limit, so an oversized file is detected without
     * loading all of it.
     */
    static final int MAX_CHECKPOINT_BYTES = 262_144;

    private record CheckpointFields(
        UUID playerId,
        String tutorialId,
        String contentVersion,
        TutorialProgress.Disposition disposition,
        Set<String> completedSteps,
        String checkpointId
    ) {}

    private final Path directory;
    private final Gson json = new GsonBuilder().setStrictness(Strictness.STRICT).create();
    /**
     * Set once a checkpoint opens, the directory is seen or a save succeeds, and never cleared.
     */
    private volatile boolean established;

    TutorialProgressStore(Path directory) {
        this.directory = directory;
    }

    TutorialLoadResult load(UUID playerId) {
        Path target = file(playerId);
        try (InputStream input = Files.newInputStream(target, LinkOption.NOFOLLOW_LINKS)) {
            established = true;
            return read(playerId, input);
        } catch (NoSuchFileException missing) {
            // A missing file means no checkpoint only if the directory exists or was never
            // established; otherwise the lost directory is reported as unavailable.
            try {
                checkDirectory();
                return new TutorialLoadResult.Missing();
            } catch (IOException unavailable) {
                return new TutorialLoadResult.Unavailable(unavailable);
            }
        } catch (IOException unavailable) {
            return new TutorialLoadResult.Unavailable(unavailable);
        }
    }

    TutorialLoadResult read(UUID playerId, InputStream input) throws IOException {
        byte[] bytes = input.readNBytes(MAX_CHECKPOINT_BYTES + 1);
        // TOO_LARGE carries no digest, since only a prefix was read.
        return bytes.length > MAX_CHECKPOINT_BYTES
            ? new TutorialLoadResult.Invalid(TutorialLoadResult.InvalidReason.TOO_LARGE, null)
            : decode(playerId, bytes);
    }

    private TutorialLoadResult decode(UUID playerId, byte[] bytes) {
        CheckpointFields fields;
        try {
            // A decoder from newDecoder throws on malformed UTF-8 instead of substituting
            // characters, so bad bytes become MALFORMED.
            String text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
            fields = json.fromJson(text, CheckpointFields.class);
        } catch (JsonParseException | CharacterCodingException malformed) {
            return invalid(TutorialLoadResult.InvalidReason.MALFORMED, bytes);
        }
        // Parsing can leave fields absent, so the fields checked here are required to be non-null,
        // and every step name too.
        if (fields == null || fields.playerId() == null || fields.disposition() == null || fields.completedSteps() == null
            || fields.completedSteps().stream().anyMatch(Objects::isNull)) {
            return invalid(TutorialLoadResult.InvalidReason.MALFORMED, bytes);
        }
        // A checkpoint naming a different player than its file name is classified as invalid, not
        // loaded.
        if (!playerId.equals(fields.playerId())) return invalid(TutorialLoadResult.InvalidReason.IDENTITY_MISMATCH, bytes);

        TutorialProgress progress;
        try {
            progress = new TutorialProgress(
                fields.playerId(),
                fields.tutorialId(),
                fields.contentVersion(),
                fields.disposition(),
                fields.completedSteps(),
                fields.checkpointId()
            );
        } catch (IllegalArgumentException malformed) {
            return invalid(TutorialLoadResult.InvalidReason.MALFORMED, bytes);
        }

        TutorialLessonRegistry.Lesson lesson = TutorialLessonRegistry.resolve(progress.tutorialId(), progress.contentVersion());
        // Only a resolvable lesson is checked: a checkpoint whose disposition blocks admission is
        // invalid if resume returns null, while an unknown tutorial or version passes.
        if (lesson != null && progress.disposition().blocksAdmission() && lesson.resume(progress) == null) {
            return invalid(TutorialLoadResult.InvalidReason.INVALID_CHECKPOINT, bytes);
        }

        return new TutorialLoadResult.Loaded(progress);
    }

    void save(TutorialProgress progress) throws IOException {
        checkDirectory();
        DurableFiles.writeUtf8(file(progress.playerId()), json.toJson(progress));
        established = true;
    }

    /**
     * Requires the file to reclassify as the same Invalid, reason and digest included, before
     * copying. The copy is hashed while it streams and checked against the expected digest when
     * one exists. A temporary named <uuid>.preserved-<random>.tmp becomes
     * <uuid>.preserved-<random>.json. Hashing the original again detects a change during the copy.
     */
    String preserveInvalid(UUID playerId, TutorialLoadResult.Invalid expected) throws IOException {
        if (!expected.equals(load(playerId))) throw new IOException("Tutorial checkpoint changed before preservation");

        Path original = file(playerId);
        Path temporary = Files.createTempFile(directory, playerId + ".preserved-", ".tmp");
        String digest;
        try (DigestInputStream input = new DigestInputStream(Files.newInputStream(original, LinkOption.NOFOLLOW_LINKS), PackageHashes.sha256Digest());
             OutputStream output = Files.newOutputStream(temporary)) {
            input.transferTo(output);
            digest = HexFormat.of().formatHex(input.getMessageDigest().digest());
        }
        if (expected.digest() != null && !expected.digest().equals(digest)) {
            throw new IOException("Tutorial checkpoint changed during preservation");
        }

        String temporaryName = temporary.getFileName().toString();
        Path preserved = temporary.resolveSibling(temporaryName.substring(0, temporaryName.length() - ".tmp".length()) + ".json");
        DurableFiles.replace(temporary, preserved);
        if (!Objects.equals(digest, digest(original))) throw new IOException("Tutorial checkpoint changed after preservation");

        return digest;
    }

    /**
     * Forces the checkpoint and its directory to storage once reconcile finds the candidate on
     * disk.
     */
    void confirmReplacement(UUID playerId) throws IOException {
        DurableFiles.forceFile(file(playerId));
        DurableFiles.forceDirectory(directory);
    }

    boolean matchesPreserved(UUID playerId, String digest) throws IOException {
        return digest.equals(digest(file(playerId)));
    }

    /**
     * Links are not followed, so a link at the directory path fails the isDirectory check. A
     * missing directory returns normally only while nothing has been established.
     */
    private void checkDirectory() throws IOException {
        try {
            BasicFileAttributes attributes = Files.readAttributes(directory, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            if (!attributes.isDirectory()) throw new IOException("Tutorial progress path is not a directory: " + directory);
            established = true;
        } catch (NoSuchFileException missing) {
            if (established) throw new IOException("Established tutorial progress directory is missing: " + directory, missing);
        }
    }

    private Path file(UUID playerId) {
        return directory.resolve(playerId + ".json");
    }

    /**
     * Hashes the whole array, so for an unchanged file within the size limit it equals what
     * digest(Path) computes.
     */
    private static TutorialLoadResult.Invalid invalid(TutorialLoadResult.InvalidReason reason, byte[] bytes) {
        return new TutorialLoadResult.Invalid(
            reason,
            HexFormat.of().formatHex(PackageHashes.sha256Digest().digest(bytes))
        );
    }

    private static String digest(Path file) throws IOException {
        try (DigestInputStream input = new DigestInputStream(Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS), PackageHashes.sha256Digest())) {
            input.transferTo(OutputStream.nullOutputStream());
            return HexFormat.of().formatHex(input.getMessageDigest().digest());
        }
    }
}
