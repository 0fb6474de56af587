/*
 * Adds an administrator-only "role" branch that reads the static RoleRegistry. "list" prints every
 * role id in sorted order. "show" looks up one id and prints its definition as six translated
 * lines. The suggestions for "show" come from the same registry ids. An unknown id raises a
 * translated VeiledOperationException before anything is printed.
 */
package net.dornerex.veiled.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Locale;

import net.dornerex.veiled.game.role.RoleDefinition;
import net.dornerex.veiled.game.role.RoleRegistry;
import net.dornerex.veiled.server.VeiledOperationException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

final class RoleCommands {

    private RoleCommands() {}

    static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        var role = Commands.literal("role").requires(CommandAccess::administrator);
        // Unlike "show", this body does not go through CommandRunner.run. It sends the sorted id
        // list as one value and returns 1. The sort uses natural String order, so uppercase
        // letters come before lowercase.
        role.then(Commands.literal("list").executes(context -> {
            CommandOutput.send(context.getSource(), RoleRegistry.all().stream()
                    .map(RoleDefinition::id)
                    .sorted()
                    .toList());
            return 1;
        }));
        role.then(Commands.literal("show")
                .then(Commands.argument("role", StringArgumentType.word())
                        .suggests((context, builder) -> CommandSuggestions.suggest(
                                builder,
                                RoleRegistry.all().stream().map(RoleDefinition::id)
                        ))
                        .executes(context -> CommandRunner.run(context, "Show role", () -> {
                            String id = StringArgumentType.getString(context, "role");
                            // Throws before the first line is sent, so an unknown id produces only
                            // the error and no partial role output.
                            RoleDefinition definition = RoleRegistry.find(id)
                                    .orElseThrow(() -> VeiledOperationException.translated(
                                            "error.veiled.role.unknown",
                                            id
                                    ));
                            CommandOutput.sendTranslated(
                                    context.getSource(),
                                    "command.veiled.role.id",
                                    definition.id()
                            );
                            // Archetype and team labels are translation keys built from the enum
                            // constant name, lowercased with Locale.ROOT, under the
                            // "archetype.veiled." and "team.veiled." prefixes.
                            CommandOutput.sendTranslated(
                                    context.getSource(),
                                    "command.veiled.role.archetype",
                                    Component.translatable(
                                            "archetype.veiled."
                                                    + definition.archetype().name().toLowerCase(Locale.ROOT)
                                    )
                            );
                            CommandOutput.sendTranslated(
                                    context.getSource(),
                                    "command.veiled.role.team",
                                    Component.translatable(
                                            "team.veiled."
                                                    + definition.team().name().toLowerCase(Locale.ROOT)
                                    )
                            );
                            // The ability id collection is passed as one translation argument,
                            // unchanged.
                            CommandOutput.sendTranslated(
                                    context.getSource(),
                                    "command.veiled.role.abilities",
                                    definition.abilityIds()
                            );
                            // The two translation keys stored on the definition are passed as
                            // arguments, so the output shows the key values themselves.
                            CommandOutput.sendTranslated(
                                    context.getSource(),
                                    "command.veiled.role.name_key",
                                    definition.nameTranslationKey()
                            );
                            CommandOutput.sendTranslated(
                                    context.getSource(),
                                    "command.veiled.role.ability_key",
                                    definition.abilityTranslationKey()
                            );
                        }))));
        // Attaches the finished role branch to root only after both children have been added.
        root.then(role);
    }
}
