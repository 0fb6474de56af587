/*
 * Outcome of prepareUpload, one of four cases: Start with a reservation, Processing with a token,
 * Stored with an exposure id, or Completed with a cassette id.
 */
package net.dornerex.veiled.game.items.photography;

public sealed interface UploadPreparation {
    record Start(PreparedExposure reservation) implements UploadPreparation {}

    record Processing(java.util.UUID token) implements UploadPreparation {}

    record Stored(java.util.UUID exposureId) implements UploadPreparation {}

    record Completed(java.util.UUID cassetteId) implements UploadPreparation {}
}
