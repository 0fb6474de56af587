/*
 * Manages deployment operations as directories named by an operation UUID under a transactions
 * directory, each holding an "intent.json". Begin creates the directory and then writes the
 * intent; write replaces the intent later. Recover visits operation directories in sorted name
 * order, reconciles each intent's pending slot, skips empty directories, rejects directories that
 * hold other files but no intent, and hands each intent read to the caller's Recovery callback.
 */
package net.dornerex.veiled.server.lobby.bootstrap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.UUID;

import net.dornerex.veiled.infrastructure.world.storage.IoCancellation;

/**
 * Owns the root-to-operation-to-intent lifecycle of lobby deployment operations.
 */
final class LobbyDeploymentOperations {
    private LobbyDeploymentOperations() {}

    /**
     * The directory is created before the intent is written, so an interruption between the two
     * leaves an empty directory, which recover skips.
     */
    static <T> Path begin(Path transactions, UUID operation, Class<T> type, T intent) throws IOException {
        final var directory = transactions.resolve(operation.toString());
        PrimaryLobbyFiles.mkdir(directory);
        write(directory, type, intent);
        return directory;
    }

    static <T> void write(Path directory, Class<T> type, T intent) throws IOException {
        PrimaryLobbyJournalStore.write(directory.resolve("intent.json"), type, intent);
    }

    static void requireOwner(Path operation, UUID actual, UUID owner, UUID transaction) throws IOException {
        // Both checks must pass: the recorded owner equals the expected one, and the directory
        // name is exactly the transaction UUID's string form.
        if (!actual.equals(owner) || !operation.getFileName().toString().equals(transaction.toString())) {
            throw new PrimaryLobbyInstaller.IdentityException(
                    "Foreign lobby deployment operation " + operation);
        }
    }

    static <T> void recover(Path transactions, Class<T> type, IoCancellation cancellation,
                            Recovery<T> recovery) throws IOException {
        PrimaryLobbyFiles.checkDirectories(transactions);
        if (Files.notExists(transactions, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try (var entries = Files.list(transactions)) {
            // Sorting gives a fixed visiting order; cancellation is checked before each operation
            // directory.
            for (final var operation : entries.sorted().toList()) {
                cancellation.check();
                PrimaryLobbyFiles.checkDirectories(operation);
                final var intentPath = operation.resolve("intent.json");
                PrimaryLobbyJournalStore.reconcileSlot(intentPath, type, true);
                // After reconciling, a missing intent is accepted only when the directory is
                // completely empty.
                if (Files.notExists(intentPath, LinkOption.NOFOLLOW_LINKS)) {
                    try (var slots = Files.list(operation)) {
                        if (slots.findAny().isEmpty()) {
                            continue;
                        }
                    }
                    throw new PrimaryLobbyInstaller.IdentityException(
                            "Unclassified lobby deployment operation " + operation);
                }
                recovery.reconcile(operation, PrimaryLobbyJournalStore.read(intentPath, type));
            }
        }
    }

    @FunctionalInterface
    interface Recovery<T> {
        void reconcile(Path operation, T intent) throws IOException;
    }
}
