/*
 * Builds the administrator command tree for lobby releases under a caller-supplied root node. Each
 * handler fetches the LobbyReleaseAdministration from the source's command managers and passes
 * parsed arguments to it. Durable writes return futures of DurableWriteResult, which complete
 * turns into chat feedback on the server thread. An unresolved write prints an operation UUID, and
 * the matching reconcile subcommand takes that UUID back. Read-only lookups (rebuild, inspect,
 * recovery inspect) use the same hop back to the server thread but report their value directly.
 * The inventory listing reads a snapshot synchronously and pages it.
 */
package net.dornerex.veiled.command.map;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.command.CommandAccess;
import net.dornerex.veiled.command.CommandManagers;
import net.dornerex.veiled.command.CommandRunner;
import net.dornerex.veiled.infrastructure.persistence.DurableWriteResult;
import net.dornerex.veiled.infrastructure.persistence.StorageWarning;
import net.dornerex.veiled.server.lobby.LobbyReleaseAdministration;
import net.dornerex.veiled.server.lobby.LobbyReleaseIdentity;
import net.dornerex.veiled.server.lobby.LobbyReleaseInventory;
import net.dornerex.veiled.server.lobby.selection.LobbySelectionChange;
import net.dornerex.veiled.server.lobby.selection.LobbySelectionDocument;
import net.dornerex.veiled.server.runtime.VeiledPermissions;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.network.chat.Component;

/**
 * Holds only static helpers. The tree is attached to an outer root, and every command body runs
 * inside CommandRunner.run under a human-readable action label that is reused in failure reports.
 */
final class LobbyReleaseCommands {
    /**
     * Number of inventory entries per listing page. It drives both the page count and the slice
     * bounds in showInventory, so changing it renumbers every page.
     */
    private static final int INVENTORY_PAGE_SIZE = 25;

    /**
     * Not instantiable; the class exists only to populate a command tree.
     */
    private LobbyReleaseCommands() {}

    /**
     * Mutates root in place by adding one child per subcommand. Authoring commands (create, fork)
     * need canAuthor. All others need canAdminister, either directly or through the inventory node
     * they hang from.
     */
    static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        // Creates an editor workspace for the calling player. Brigadier rejects a radius outside
        // 1.0 to 1024.0 before the body runs, and getPlayerOrException throws for non-player
        // sources. The returned value is not routed through complete, so no commit message is
        // produced here.
        root.then(Commands.literal("create")
                .requires(LobbyReleaseCommands::canAuthor)
                .then(Commands.argument("map", StringArgumentType.word())
                        .then(Commands.argument("radius", DoubleArgumentType.doubleArg(1.0D, 1024.0D))
                                .executes(context -> CommandRunner.run(context, "Create lobby workspace", () -> administration(context).createLobbyEditor(
                                        ((CommandSourceStack) context.getSource()).getPlayerOrException(),
                                        word(context, "map"),
                                        DoubleArgumentType.getDouble(context, "radius")
                                ))))));
        // Copies the workspace for map source into target. Both names are single unquoted words,
        // so they cannot contain spaces. Like create, it needs a player source and editor access.
        root.then(Commands.literal("fork")
                .requires(LobbyReleaseCommands::canAuthor)
                .then(Commands.argument("source", StringArgumentType.word())
                        .then(Commands.argument("target", StringArgumentType.word())
                                .executes(context -> CommandRunner.run(context, "Fork lobby workspace", () -> administration(context).forkLobbyEditor(
                                        ((CommandSourceStack) context.getSource()).getPlayerOrException(),
                                        word(context, "source"),
                                        word(context, "target")
                                ))))));
        // Seals a map revision into a named release. revision must be at least 1; the parser
        // enforces this lower bound.
        root.then(Commands.literal("seal")
                .requires(VeiledPermissions::canAdminister)
                .then(Commands.argument("map", StringArgumentType.word())
                        .then(Commands.argument("revision", LongArgumentType.longArg(1L))
                                .then(Commands.argument("release", StringArgumentType.word())
                                        .executes(context -> CommandRunner.run(context, "Seal lobby release", () -> {
                                            // The seal is asynchronous. This lambda returns once
                                            // the future is handed to complete, and feedback
                                            // arrives later on the server thread.
                                            var operation = administration(context).sealLobbyRelease(
                                                    word(context, "map"),
                                                    LongArgumentType.getLong(context, "revision"),
                                                    word(context, "release")
                                            );
                                            // On commit, the sealed message quotes the release id
                                            // stored in the committed document rather than the
                                            // typed argument.
                                            complete(
                                                    ((CommandSourceStack) context.getSource()),
                                                    "Seal lobby release",
                                                    operation,
                                                    document -> success(
                                                            ((CommandSourceStack) context.getSource()),
                                                            "command.veiled.lobby.sealed",
                                                            document.release().releaseId()
                                                    )
                                            );
                                        }))))));
        // Makes an existing sealed release the lobby restart selection.
        root.then(Commands.literal("select")
                .requires(VeiledPermissions::canAdminister)
                .then(Commands.argument("release", StringArgumentType.word())
                        .executes(context -> CommandRunner.run(context, "Select lobby release", () -> {
                            // On commit, the message reads the release id from the committed
                            // selection document's target, which orElseThrow expects to be present
                            // after a select.
                            var operation = administration(context).selectLobbyRelease(word(context, "release"));
                            complete(
                                    ((CommandSourceStack) context.getSource()),
                                    "Select lobby release",
                                    operation,
                                    selected -> success(
                                            ((CommandSourceStack) context.getSource()),
                                            "command.veiled.lobby.selected",
                                            selected.value().target().orElseThrow().releaseId()
                                    )
                            );
                        }))));
        // Disable and clear-selection carry no arguments. They differ only in the
        // LobbySelectionChange variant and the message key passed to changeSelection.
        root.then(Commands.literal("disable")
                .requires(VeiledPermissions::canAdminister)
                .executes(context -> changeSelection(
                        context,
                        new LobbySelectionChange.Disable(),
                        "command.veiled.lobby.disabled"
                )));
        root.then(Commands.literal("clear-selection")
                .requires(VeiledPermissions::canAdminister)
                .executes(context -> changeSelection(
                        context,
                        new LobbySelectionChange.ClearTarget(),
                        "command.veiled.lobby.selection_cleared"
                )));
        // Sets the selection stability window. The parser limits it to 1 through 300000
        // milliseconds, so zero and negative values never reach the administration.
        root.then(Commands.literal("stability")
                .requires(VeiledPermissions::canAdminister)
                .then(Commands.argument("milliseconds", LongArgumentType.longArg(1L, 300_000L))
                        .executes(context -> {
                            // Read once so the same value is both stored in the change and echoed
                            // as the message argument.
                            long milliseconds = LongArgumentType.getLong(context, "milliseconds");
                            // With this value, changeSelection builds the change and the
                            // stability_updated message.
                            return changeSelection(
                                    context,
                                    new LobbySelectionChange.UpdateStability(milliseconds),
                                    "command.veiled.lobby.stability_updated",
                                    milliseconds
                            );
                        })));
        // Takes the operation UUID printed by an unresolved selection write. The committed
        // document is reported in full, because the write being reconciled may have been a select,
        // disable, clear or stability change.
        root.then(Commands.literal("reconcile-selection")
                .requires(VeiledPermissions::canAdminister)
                .then(Commands.argument("operation", UuidArgument.uuid())
                        .executes(context -> CommandRunner.run(context, "Reconcile lobby selection", () -> {
                            var operation = administration(context).reconcileSelection(UuidArgument.getUuid(context, "operation"));
                            complete(
                                    ((CommandSourceStack) context.getSource()),
                                    "Reconcile lobby selection",
                                    operation,
                                    selected -> selectionReconciled(((CommandSourceStack) context.getSource()), selected.value())
                            );
                        }))));
        // Seal reconciliation needs both the release id and the operation UUID. On commit it
        // reports the same sealed message as a direct seal.
        root.then(Commands.literal("reconcile-seal")
                .requires(VeiledPermissions::canAdminister)
                .then(Commands.argument("release", StringArgumentType.word())
                        .then(Commands.argument("operation", UuidArgument.uuid())
                                .executes(context -> CommandRunner.run(context, "Reconcile lobby seal", () -> {
                                    var operation = administration(context).reconcileSeal(
                                            word(context, "release"),
                                            UuidArgument.getUuid(context, "operation")
                                    );
                                    complete(
                                            ((CommandSourceStack) context.getSource()),
                                            "Reconcile lobby seal",
                                            operation,
                                            document -> success(
                                                    ((CommandSourceStack) context.getSource()),
                                                    "command.veiled.lobby.sealed",
                                                    document.release().releaseId()
                                            )
                                    );
                                })))));
        // Recovery is attached under inventory, so its full path is inventory recovery and it
        // inherits the inventory node's canAdminister requirement.
        root.then(inventory()
                .then(rawManifestRecovery()));
    }

    /**
     * Shared body for the three selection changes that need no asynchronous lookup. The committed
     * value is ignored, and the success message uses only the key and arguments given here. For
     * example, stability 5000 echoes 5000, while disable echoes nothing.
     */
    private static int changeSelection(CommandContext<CommandSourceStack> context, LobbySelectionChange change,
                                       String key, Object... arguments) {
        return CommandRunner.run(context, "Change lobby restart selection", () -> {
            var operation = administration(context).changeSelection(change);
            complete(
                    ((CommandSourceStack) context.getSource()),
                    "Change lobby restart selection",
                    operation,
                    selected -> success(((CommandSourceStack) context.getSource()), key, arguments)
            );
        });
    }

    // Reports the full selection state after a reconciled write: target state, then stability window.
    private static void selectionReconciled(CommandSourceStack source, LobbySelectionDocument document) {
        // Enabled implies a target to name. When disabled, a present target means the selection
        // was disabled but kept, and an absent one means it was cleared. For example, enabled
        // false with a target present prints the disabled message. In every branch a second
        // message with the stability window follows.
        if (document.enabled()) {
            success(source, "command.veiled.lobby.selected",
                    document.target().orElseThrow().releaseId());
        } else {
            success(source, document.target().isPresent()
                    ? "command.veiled.lobby.disabled"
                    : "command.veiled.lobby.selection_cleared");
        }
        success(source, "command.veiled.lobby.stability_updated", document.stabilityMillis());
    }

    /**
     * Plain inventory lists page 1. The page argument's lower bound of 1 is parsed here, while the
     * upper bound is only known from the snapshot and is checked in showInventory.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> inventory() {
        return Commands.literal("inventory")
                .requires(VeiledPermissions::canAdminister)
                .executes(context -> CommandRunner.run(context, "Lobby release inventory", () -> showInventory(context, 1)))
                .then(Commands.argument("page", IntegerArgumentType.integer(1))
                        .executes(context -> CommandRunner.run(context, "Lobby release inventory", () ->
                                showInventory(context, IntegerArgumentType.getInteger(context, "page")))))
                .then(Commands.literal("rebuild")
                        .executes(context -> CommandRunner.run(context, "Rebuild lobby release inventory", () -> {
                            var source = ((CommandSourceStack) context.getSource());
                            // whenComplete may run on whatever thread finishes the future. execute
                            // moves both the success and the failure report onto the server thread
                            // before touching the command source.
                            administration(context).rebuildInventory().whenComplete((snapshot, failure) -> source.getServer().execute(() -> {
                                if (failure != null) {
                                    CommandRunner.reportFailure(source, "Rebuild lobby release inventory", failure);
                                } else {
                                    success(
                                            source,
                                            "command.veiled.lobby.inventory",
                                            snapshot.generation(),
                                            snapshot.entries().size(),
                                            Component.translatable(snapshot.complete()
                                                    ? "command.veiled.lobby.inventory_complete"
                                                    : "command.veiled.lobby.inventory_incomplete")
                                    );
                                }
                            }));
                        })))
                .then(Commands.literal("inspect")
                        .then(Commands.argument("release", StringArgumentType.word())
                                .executes(context -> CommandRunner.run(context, "Inspect lobby release", () -> {
                                    var source = ((CommandSourceStack) context.getSource());
                                    administration(context).inspectRelease(word(context, "release"))
                                            .whenComplete((document, failure) -> source.getServer().execute(() -> {
                                                if (failure != null) {
                                                    CommandRunner.reportFailure(source, "Inspect lobby release", failure);
                                                } else {
                                                    var identity = document.identity();
                                                    success(
                                                            source,
                                                            "command.veiled.lobby.inventory_verified",
                                                            identity.releaseId(),
                                                            identity.releaseManifestSha256(),
                                                            identity.templateId(),
                                                            identity.metadataRevision(),
                                                            identity.artifactRevision()
                                                    );
                                                }
                                            }));
                                }))))
                .then(Commands.literal("retire")
                        .then(Commands.argument("release", StringArgumentType.word())
                                .then(Commands.argument("digest", StringArgumentType.word())
                                        .then(Commands.argument("generation", LongArgumentType.longArg(0L))
                                                .executes(context -> CommandRunner.run(context, "Retire lobby release", () -> {
                                                    // Goes through complete like other durable writes.
                                                    // An unresolved retirement prints an operation UUID
                                                    // for the reconcile sibling below.
                                                    var operation = administration(context).retire(
                                                            word(context, "release"),
                                                            word(context, "digest"),
                                                            LongArgumentType.getLong(context, "generation")
                                                    );
                                                    complete(
                                                            ((CommandSourceStack) context.getSource()),
                                                            "Retire lobby release",
                                                            operation,
                                                            retired -> success(
                                                                    ((CommandSourceStack) context.getSource()),
                                                                    "command.veiled.lobby.inventory_retired",
                                                                    retired.identity().releaseId()
                                                            )
                                                    );
                                                }))))))
                .then(Commands.literal("reconcile")
                        .then(Commands.argument("operation", UuidArgument.uuid())
                                .executes(context -> CommandRunner.run(context, "Reconcile lobby release retirement", () -> {
                                    var operation = administration(context).reconcileRetirement(
                                            UuidArgument.getUuid(context, "operation")
                                    );
                                    complete(
                                            ((CommandSourceStack) context.getSource()),
                                            "Reconcile lobby release retirement",
                                            operation,
                                            retired -> success(
                                                    ((CommandSourceStack) context.getSource()),
                                                    "command.veiled.lobby.inventory_retired",
                                                    retired.identity().releaseId()
                                            )
                                    );
                                }))));
    }

    /**
     * Commands for manifests the inventory could not read. The incident UUIDs they take are the
     * ones listed beside inventory_issue lines in showInventory. There is no requires call of its
     * own, so access comes from the parent inventory node.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> rawManifestRecovery() {
        return Commands.literal("recovery")
                .then(Commands.literal("inspect")
                        .then(Commands.argument("incident", UuidArgument.uuid())
                                .executes(context -> CommandRunner.run(context, "Inspect invalid lobby manifest", () -> {
                                    var source = ((CommandSourceStack) context.getSource());
                                    administration(context)
                                            .inspectRawManifest(UuidArgument.getUuid(context, "incident"))
                                            .whenComplete((evidence, failure) -> source.getServer().execute(() -> {
                                                if (failure != null) {
                                                    CommandRunner.reportFailure(
                                                            source,
                                                            "Inspect invalid lobby manifest",
                                                            failure
                                                    );
                                                } else {
                                                    success(
                                                            source,
                                                            "command.veiled.lobby.manifest_evidence",
                                                            evidence.basename(),
                                                            evidence.byteLength(),
                                                            evidence.sha256(),
                                                            evidence.inventoryGeneration(),
                                                            evidence.diagnosticCode()
                                                    );
                                                }
                                            }));
                                }))))
                .then(Commands.literal("quarantine")
                        .then(Commands.argument("incident", UuidArgument.uuid())
                                .then(Commands.argument("digest", StringArgumentType.word())
                                        .then(Commands.argument("generation", LongArgumentType.longArg(0L))
                                                .executes(context -> CommandRunner.run(
                                                        context,
                                                        "Quarantine invalid lobby manifest",
                                                        () -> {
                                                            var operation = administration(context).quarantineManifest(
                                                                    UuidArgument.getUuid(context, "incident"),
                                                                    word(context, "digest"),
                                                                    LongArgumentType.getLong(context, "generation")
                                                            );
                                                            complete(
                                                                    ((CommandSourceStack) context.getSource()),
                                                                    "Quarantine invalid lobby manifest",
                                                                    operation,
                                                                    quarantined -> success(
                                                                            ((CommandSourceStack) context.getSource()),
                                                                            "command.veiled.lobby.manifest_quarantined",
                                                                            quarantined.evidence().basename()
                                                                    )
                                                            );
                                                        }))))))
                .then(Commands.literal("reconcile")
                        .then(Commands.argument("operation", UuidArgument.uuid())
                                .executes(context -> CommandRunner.run(
                                        context,
                                        "Reconcile lobby manifest quarantine",
                                        () -> {
                                            var operation = administration(context).reconcileManifestQuarantine(
                                                    UuidArgument.getUuid(context, "operation")
                                            );
                                            complete(
                                                    ((CommandSourceStack) context.getSource()),
                                                    "Reconcile lobby manifest quarantine",
                                                    operation,
                                                    quarantined -> success(
                                                            ((CommandSourceStack) context.getSource()),
                                                            "command.veiled.lobby.manifest_quarantined",
                                                            quarantined.evidence().basename()
                                                    )
                                            );
                                        }))));
    }

    /**
     * Runs synchronously on the calling thread against the administration's current snapshot. Page
     * validation happens before any header is sent, so an out-of-range request produces only the
     * failure.
     */
    private static void showInventory(CommandContext<CommandSourceStack> context, int requestedPage) {
        LobbyReleaseAdministration administration = administration(context);
        LobbyReleaseInventory.Snapshot snapshot = administration.inventory();
        CommandSourceStack source = ((CommandSourceStack) context.getSource());
        // ceilDiv rounds up, and max keeps an empty inventory at one page so page 1 is always
        // valid. For example, 60 entries gives ceilDiv(60, 25) = 3 pages, and 0 entries gives 1.
        int pageCount = Math.max(1, Math.ceilDiv(snapshot.entries().size(), INVENTORY_PAGE_SIZE));
        // Only the upper bound needs checking, because the argument type already rejects pages
        // below 1. In the 60-entry example, page 4 fails and names 3 as the page count.
        if (requestedPage > pageCount) {
            source.sendFailure(Component.translatable(
                    "command.veiled.lobby.inventory_invalid_page", pageCount));
            return;
        }
        success(source, "command.veiled.lobby.inventory", snapshot.generation(),
                snapshot.entries().size(), Component.translatable(snapshot.complete()
                        ? "command.veiled.lobby.inventory_complete"
                        : "command.veiled.lobby.inventory_incomplete"));
        // The page indicator is omitted when everything fits on one page.
        if (pageCount > 1) {
            success(source, "command.veiled.lobby.inventory_page", requestedPage, pageCount);
        }
        // A pending unresolved retirement is shown on every listing as a failure line with its
        // operation id. The operator can then run inventory reconcile with that id.
        administration.unresolvedRetirement().ifPresent(operation ->
                source.sendFailure(Component.translatable(
                        "command.veiled.lobby.write_unresolved",
                        operation.toString()
                )));
        // Pages are 1-based. In the 60-entry example, page 3 gives start 50 and end min(75, 60) =
        // 60, so 10 entries are shown.
        int start = (requestedPage - 1) * INVENTORY_PAGE_SIZE;
        int end = Math.min(start + INVENTORY_PAGE_SIZE, snapshot.entries().size());
        // start is always below the size for a valid page of a non-empty list. An empty list gives
        // start 0 and end 0, which yields an empty slice rather than an exception.
        for (LobbyReleaseInventory.Entry entry : snapshot.entries().subList(start, end)) {
            LobbyReleaseIdentity identity = entry.identity();
            // A null identity marks a file that did not load as a release. Its line shows the file
            // name, then the diagnostic and incident id joined by a space, and the incident id
            // feeds the recovery commands.
            if (identity == null) {
                success(source, "command.veiled.lobby.inventory_issue",
                        entry.path().getFileName().toString(),
                        entry.diagnostic() + " " + entry.incidentId());
                continue;
            }
            // Loaded releases show only id and manifest digest; inventory inspect gives the full
            // identity.
            success(source, "command.veiled.lobby.inventory_release",
                    identity.releaseId(), identity.releaseManifestSha256());
        }
    }

    // Reports the outcome of a durable write back on the server thread.
    private static <T> void complete(CommandSourceStack source, String action,
                                     CompletableFuture<DurableWriteResult<T>> operation,
                                     Consumer<T> committed) {
        // An exceptional future reaches the failure branch with a null result. The early return
        // therefore also skips the warning loop, which needs a result.
        operation.whenComplete((result, failure) -> source.getServer().execute(() -> {
            if (failure != null) {
                CommandRunner.reportFailure(source, action, failure);
                return;
            }
            // The pattern switch must be exhaustive, so these three cases cover every
            // DurableWriteResult kind. Only Committed reaches the caller's consumer.
            switch (result) {
                case DurableWriteResult.Committed<T> success -> committed.accept(success.value());
                // The write was definitely not applied, so it is reported like any other failure,
                // with the rejection cause.
                case DurableWriteResult.NotCommitted<T> rejected ->
                        CommandRunner.reportFailure(source, action, rejected.cause());
                // Commit state is unknown. The full attempt and cause go to the log, and the
                // player sees only the operation id, which is what the reconcile subcommands
                // expect.
                case DurableWriteResult.Unresolved<T> unresolved -> {
                    Veiled.LOGGER.warn("{} requires reconciliation for {}", action,
                            unresolved.attempt(), unresolved.cause());
                    source.sendFailure(Component.translatable(
                            "command.veiled.lobby.write_unresolved",
                            unresolved.attempt().operationId().toString()
                    ));
                }
            }
            // Runs after every outcome, including rejections and unresolved writes. Storage
            // warnings therefore reach the log even when the chat message reports failure.
            for (StorageWarning warning : result.warnings()) {
                Veiled.LOGGER.warn("{} warning during {}", action, warning.operation(), warning.cause());
            }
        }));
    }

    /**
     * Looked up on each call rather than cached, so every command uses whatever administration the
     * source's managers hold at execution time.
     */
    private static LobbyReleaseAdministration administration(CommandContext<CommandSourceStack> context) {
        return CommandManagers.require(context.getSource()).lobbyReleaseAdministration();
    }

    /**
     * Creating or forking a workspace needs both administrator rights and permission to open the
     * editor. Either check alone is not enough.
     */
    private static boolean canAuthor(CommandSourceStack source) {
        return VeiledPermissions.canAdminister(source) && CommandAccess.canOpenEditor(source);
    }

    /**
     * Reads a string argument. Every call site registers that argument as a single word.
     */
    private static String word(CommandContext<CommandSourceStack> context, String name) {
        return StringArgumentType.getString(context, name);
    }

    /**
     * The supplier builds the translated component only when sendSuccess needs it. false keeps the
     * message from being broadcast to other operators.
     */
    private static void success(CommandSourceStack source, String key, Object... arguments) {
        source.sendSuccess(() -> Component.translatable(key, arguments), false);
    }
}
