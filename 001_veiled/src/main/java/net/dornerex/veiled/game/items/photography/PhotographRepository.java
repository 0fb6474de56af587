package net.dornerex.veiled.game.items.photography;

import java.io.IOException;
import java.util.UUID;

/** Stores photograph images. */
public interface PhotographRepository {
    /**
     * Result of persist: the content hash and the compressed size in bytes.
     */
    record StoredPhoto(String contentHash, int compressedBytes) {}

    StoredPhoto persist(UUID photoId, byte[] image, FilmState.Type quality) throws IOException;

    byte[] read(UUID photoId) throws IOException;

    /** Deletes every persisted photograph. */
    void deleteAll() throws IOException;

    /** Detaches the repository; does nothing by default. */
    default void detach() {}

    /** Deletes stored photographs once idle; by default deletes immediately and reports success. */
    default boolean cleanupWhenIdle() throws IOException {
        // If deleteAll throws, the exception propagates instead of false being returned.
        deleteAll();
        return true;
    }
}
