/*
 * Builds the error raised when the primary lobby deployment index has no room for another
 * transaction, and adds evidence about retained storage to its message. report counts the index's
 * known installation ids and sums the sizes of regular files under the transactions, bundles and
 * bundle-operations directories of the lobby root. It also lists the operation ids of bundle
 * repair intents that have not reached the COMPLETE phase. If gathering that evidence fails with
 * an I/O, unchecked I/O or arithmetic error, it still returns the capacity exception with a fixed
 * evidence text and attaches the failure as suppressed.
 */
package net.dornerex.veiled.server.lobby.bootstrap;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.dornerex.veiled.infrastructure.world.storage.IoCancellation;

final class PrimaryLobbyCapacityException extends IOException {
    private PrimaryLobbyCapacityException(int occupied, String evidence) {
        super("Primary lobby deployment index is full (" + occupied + " transactions, " + evidence
                + "). Run the stopped-save inspect-abandoned command before attempting another installation.");
    }

    /**
     * Returns rather than throws, so the caller decides where the exception is raised; the
     * occupied count is taken before the try so it appears in the message even when the evidence
     * cannot be gathered.
     */
    static PrimaryLobbyCapacityException report(Path root, PrimaryLobbyTransactionIndex index,
            IoCancellation cancellation) {
        var occupied = index.knownInstallationIds().size();
        try {
            long bytes = 0;
            for (String name : List.of("transactions", "bundles", "bundle-operations")) {
                Path directory = root.resolve(name);
                // A missing directory adds zero bytes; checkDirectories then rejects any path
                // component that exists but is not a directory.
                if (Files.notExists(directory, LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }
                PrimaryLobbyFiles.checkDirectories(directory);
                try (Stream<Path> files = Files.walk(directory)) {
                    for (var paths = files.iterator(); paths.hasNext(); ) {
                        cancellation.check();
                        // Links are not followed, so a symbolic link is not a regular file here
                        // and never adds its target's size.
                        BasicFileAttributes attributes = Files.readAttributes(paths.next(),
                                BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                        if (attributes.isRegularFile()) {
                            // addExact throws ArithmeticException on overflow instead of wrapping,
                            // and the catch below turns that into the unavailable-evidence
                            // message.
                            bytes = Math.addExact(bytes, attributes.size());
                        }
                    }
                }
            }
            var operations = new ArrayList<String>();
            // Only intents whose phase is not COMPLETE are reported as pending; two unfinished
            // repairs, for example, put a list of two operation ids in the message.
            LobbyDeploymentOperations.recover(root.resolve("bundle-operations"), BundleRepairIntent.class,
                    cancellation, (path, intent) -> {
                        if (intent.phase() != BundleRepairIntent.Phase.COMPLETE) {
                            operations.add(intent.operationId().toString());
                        }
                    });
            return new PrimaryLobbyCapacityException(occupied, bytes
                    + " retained bytes, pending bundle operations " + operations);
        } catch (IOException | UncheckedIOException | ArithmeticException failure) {
            var capacity = new PrimaryLobbyCapacityException(occupied, "retained storage evidence unavailable");
            capacity.addSuppressed(failure);
            return capacity;
        }
    }
}
