/*
 * Builds the /veiled command tree each time command registration fires. commandTree lets each
 * feature group attach its subcommands to a scratch root, then rebuilds every child through
 * hideEmptyBranches into a fresh root. The rebuild hides grouping branches from sources that could
 * run nothing beneath them. register then adds a help literal that walks the live dispatcher tree
 * along a space-separated path and prints the usages reachable by the caller.
 */
package net.dornerex.veiled.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.CommandNode;

import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.dornerex.veiled.command.admin.PlayerAdminCommands;
import net.dornerex.veiled.command.diagnostics.AcousticDebugCommands;
import net.dornerex.veiled.command.diagnostics.AuditCommands;
import net.dornerex.veiled.command.diagnostics.PerformanceCommands;
import net.dornerex.veiled.command.map.EditorCommands;
import net.dornerex.veiled.command.map.MaintenanceCommands;
import net.dornerex.veiled.command.map.MapCommands;
import net.dornerex.veiled.command.match.MatchCommands;
import net.dornerex.veiled.command.match.ObserverCommands;
import net.dornerex.veiled.command.match.ParticipationCommands;
import net.dornerex.veiled.command.setup.ConfigCommands;
import net.dornerex.veiled.command.setup.RoleCommands;
import net.dornerex.veiled.command.setup.RosterCommands;
import net.dornerex.veiled.command.setup.SettingsCommands;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

public final class VeiledCommands {
    private VeiledCommands() {
    }

    public static void register() {
        // The help literal is added here rather than in commandTree because it needs the
        // dispatcher, and it is attached after filtering, so hideEmptyBranches never wraps it.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            final LiteralArgumentBuilder<CommandSourceStack> root = commandTree();
            root.then(Commands.literal("help")
                    .executes(context -> showHelp(dispatcher, context, ""))
                    .then(Commands.argument("path", StringArgumentType.greedyString())
                            .executes(context -> showHelp(dispatcher, context, StringArgumentType.getString(context, "path")))));
            dispatcher.register(root);
        });
    }

    static LiteralArgumentBuilder<CommandSourceStack> commandTree() {
        final LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("veiled");
        ParticipationCommands.register(root);
        ObserverCommands.register(root);
        MatchCommands.register(root);
        PlayerAdminCommands.register(root);
        RosterCommands.register(root);
        RoleCommands.register(root);
        SettingsCommands.register(root);
        MapCommands.register(root);
        EditorCommands.register(root);
        ConfigCommands.register(root);
        AuditCommands.register(root);
        MaintenanceCommands.register(root);
        AcousticDebugCommands.register(root);
        PerformanceCommands.register(root);
        // Children are rebuilt through createBuilder into a second root because a new requirement
        // can be set on a builder but not on an already built node; the scratch root is then
        // dropped.
        final LiteralArgumentBuilder<CommandSourceStack> visibleRoot = Commands.literal("veiled");
        for (final CommandNode<CommandSourceStack> child : root.getArguments()) {
            visibleRoot.then(VeiledCommands.hideEmptyBranches(child));
        }
        return visibleRoot;
    }

    /**
     * Hides requirement-only branches which have no executable descendant.
     */
    private static CommandNode<CommandSourceStack> hideEmptyBranches(
            final CommandNode<CommandSourceStack> node
    ) {
        // Children are filtered first (post-order), so a parent's predicate tests the already
        // filtered children.
        final List<CommandNode<CommandSourceStack>> children = node.getChildren().stream()
                .map(VeiledCommands::hideEmptyBranches)
                .toList();
        final ArgumentBuilder<CommandSourceStack, ?> builder = node.createBuilder();
        // Only pure grouping nodes, with no command and no redirect, get the extra check. The
        // node's own requirement is kept by calling node.canUse inside the replacement predicate,
        // and a grouping node with no children is always hidden because anyMatch on an empty
        // stream is false.
        if (node.getCommand() == null && node.getRedirect() == null) {
            builder.requires(source -> node.canUse(source)
                    && children.stream().anyMatch(child -> child.canUse(source))
            );
        }
        for (final CommandNode<CommandSourceStack> child : children) {
            builder.then(child);
        }
        return builder.build();
    }

    private static int showHelp(
            final CommandDispatcher<CommandSourceStack> dispatcher,
            final CommandContext<CommandSourceStack> context,
            final String path
    ) {
        return CommandRunner.run(context, "Show command help", () -> {
            final CommandSourceStack source = context.getSource();
            CommandNode<CommandSourceStack> node = dispatcher.getRoot().getChild("veiled");
            String prefix = "/veiled";
            // An empty or blank path gives a single empty token, which is skipped, so plain help
            // lists the root's usages. For "player voice" the loop descends twice and the prefix
            // becomes "/veiled player voice".
            for (final String name : path.trim().split("\\s+")) {
                if (name.isEmpty()) {
                    continue;
                }
                node = node.getChild(name);
                // A missing child and a child the source may not use raise the same error, so help
                // does not reveal branches the caller cannot reach.
                if (node == null || !node.canUse(source)) {
                    throw new IllegalArgumentException("Command branch is unavailable: " + name);
                }
                prefix = prefix + " " + name;
            }
            // getSmartUsage maps each child the source can use to its usage text, which is printed
            // after the accumulated prefix.
            final Map<CommandNode<CommandSourceStack>, String> usages = dispatcher
                    .getSmartUsage(node, source);
            for (final String usage : usages.values()) {
                CommandOutput.send(source, prefix + " " + usage);
            }
        });
    }
}
