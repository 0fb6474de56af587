/*
 * Registers a client-side "veiled-diagnostics" command tree, but only when the game runs in a
 * development environment and the veiled.developmentControls system property is true. The bare
 * root and "status" reply at once with ClientDiagnostics.status(). Every other subcommand starts
 * work that yields a CompletableFuture<String>, and feedback posts its message to the player when
 * that work completes.
 */
package net.dornerex.veiled.client.diagnostics;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Development-only client commands for profiling and diagnostic collection. */
final class ClientDiagnosticsCommands {
    private ClientDiagnosticsCommands() {
    }

    static void register() {
        // Both checks must pass. Boolean.getBoolean reads a JVM system property, so without
        // -Dveiled.developmentControls=true no callback is registered and the command never
        // exists.
        if (!FabricLoader.getInstance().isDevelopmentEnvironment()
                || !Boolean.getBoolean("veiled.developmentControls")) {
            return;
        }
        // The tree is built inside the registration callback, so it is added to whichever
        // dispatcher the event supplies.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registries) -> {
            LiteralArgumentBuilder<FabricClientCommandSource> root = ClientCommands.literal(
                    "veiled-diagnostics").executes(context -> {
                context.getSource().sendFeedback(Component.literal(
                        ClientDiagnostics.status()));
                return 1;
            });
            root.then(ClientCommands.literal("status").executes(context -> {
                context.getSource().sendFeedback(Component.literal(
                        ClientDiagnostics.status()));
                return 1;
            }));
            root.then(ClientCommands.literal("export").executes(context ->
                    feedback(context.getSource(), ClientDiagnostics.exportLocal())));
            root.then(ClientCommands.literal("test-upload").executes(context ->
                    feedback(context.getSource(), ClientDiagnostics.testUpload())));
            root.then(ClientCommands.literal("report-snapshot").executes(context ->
                    feedback(context.getSource(), ClientDiagnostics.reportIssue())));
            root.then(ClientCommands.literal("clear").executes(context ->
                    feedback(context.getSource(), ClientDiagnostics.clearLocal())));
            root.then(ClientCommands.literal("profile")
                    .then(ClientCommands.literal("start").executes(context ->
                            feedback(context.getSource(), ClientDiagnostics.profile(true))))
                    .then(ClientCommands.literal("stop").executes(context ->
                            feedback(context.getSource(), ClientDiagnostics.profile(false)))));
            dispatcher.register(root);
        });
    }

    private static int feedback(
            FabricClientCommandSource source,
            CompletableFuture<String> result) {
        // thenAccept runs on whichever thread completes the future, so Minecraft.execute moves the
        // chat feedback onto the client thread. If the future completes exceptionally, thenAccept
        // is skipped and no message appears.
        result.thenAccept(message -> Minecraft.getInstance().execute(() ->
                source.sendFeedback(Component.literal(message))));
        // Brigadier sees success immediately, before the asynchronous work has finished.
        return 1;
    }
}
