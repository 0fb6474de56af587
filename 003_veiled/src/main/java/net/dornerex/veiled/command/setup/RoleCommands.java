/*
 * Registers role commands: listing and inspecting registry definitions, setting a player's role in
 * the active session, and managing reservations for the next match. Changes to current roles and
 * reservations go through AdminCommandRunner.runAdmin with a supplier that returns a result.
 * Read-only commands use CommandRunner.run or return directly. The role literal has no requirement
 * of its own; each child sets its own, and the next branch is gated by mayManageNextAssignments,
 * with set and clear also needing canEditNextAssignments.
 */
package net.dornerex.veiled.command.setup;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;

import net.dornerex.veiled.command.AdminCommandRunner;
import net.dornerex.veiled.command.AdminParticipantResolver;
import net.dornerex.veiled.command.CommandAccess;
import net.dornerex.veiled.command.CommandOutput;
import net.dornerex.veiled.command.CommandRunner;
import net.dornerex.veiled.command.CommandSuggestions;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.RoleRegistry;
import net.dornerex.veiled.game.participant.admin.TeamPolicy;
import net.dornerex.veiled.game.session.error.GameRuleException;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.map.validation.ValidationIssue;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.admin.AdminAuthority;
import net.dornerex.veiled.server.runtime.VeiledOperationException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public final class RoleCommands {
    private RoleCommands() {
    }

    public static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        LiteralArgumentBuilder<CommandSourceStack> role = Commands.literal("role");

        // Sends every registry id, sorted, as a single message and returns 1 without going through
        // CommandRunner.
        role.then(Commands.literal("list").requires(CommandAccess::administrator)
                .executes(context -> {
                    CommandOutput.send(context.getSource(), RoleRegistry.all().stream()
                            .map(RoleDefinition::id).sorted().toList());
                    return 1;
                }));

        role.then(Commands.literal("show").requires(CommandAccess::administrator)
                .then(Commands.argument("role", StringArgumentType.word())
                        .suggests((context, builder) -> CommandSuggestions.suggest(builder, RoleRegistry.all().stream().map(RoleDefinition::id)))
                        .executes(context -> CommandRunner.run(context, "Show role", () -> {
                            String id = StringArgumentType.getString(context, "role");
                            // An id missing from the registry becomes a translated operation error
                            // that carries the typed id.
                            RoleDefinition definition = RoleRegistry.find(id)
                                    .orElseThrow(() -> VeiledOperationException.translated("error.veiled.role.unknown", id));
                            CommandOutput.sendTranslated(context.getSource(), "command.veiled.role.id", definition.id());
                            // The archetype and team enum names are lowercased into translation
                            // keys under "archetype.veiled." and "team.veiled.".
                            CommandOutput.sendTranslated(context.getSource(), "command.veiled.role.archetype", Component.translatable("archetype.veiled." + definition.archetype().name().toLowerCase(java.util.Locale.ROOT)));
                            CommandOutput.sendTranslated(context.getSource(), "command.veiled.role.team", Component.translatable("team.veiled." + definition.team().name().toLowerCase(java.util.Locale.ROOT)));
                            CommandOutput.sendTranslated(context.getSource(), "command.veiled.role.abilities", definition.abilityIds());
                            CommandOutput.sendTranslated(context.getSource(), "command.veiled.role.name_key", definition.nameTranslationKey());
                            CommandOutput.sendTranslated(context.getSource(), "command.veiled.role.ability_key", definition.abilityTranslationKey());
                        }))));

        // Kept as a separate builder so its children can be attached before it is added under
        // role. Its requirement also covers list and validate, which have none of their own.
        LiteralArgumentBuilder<CommandSourceStack> next = Commands.literal("next")
                .requires(AdminAuthority::mayManageNextAssignments);

        role.then(Commands.literal("set").requires(CommandAccess::canSetRole)
                .then(Commands.argument("player", StringArgumentType.word())
                        .then(Commands.argument("role", StringArgumentType.word())
                                .suggests((context, builder) -> {
                                    GameSession session = ServerRuntime.get(context.getSource().getServer()).session();
                                    if (session != null) {
                                        session.possibleRoleIds().stream()
                                                .filter(session::supportsRoleAcquisition).sorted().forEach(builder::suggest);
                                    }
                                    return builder.buildFuture();
                                })
                                .executes(context -> setRole(context, TeamPolicy.ROLE_DEFAULT))
                                .then(Commands.literal("keep-team").executes(context -> setRole(context, TeamPolicy.KEEP_EFFECTIVE))))));

        next.then(Commands.literal("set").requires(CommandAccess::canEditNextAssignments)
                .then(Commands.argument("player", StringArgumentType.word())
                        .then(Commands.argument("role", StringArgumentType.word())
                                .suggests((context, builder) -> CommandSuggestions.suggest(builder,
                                        ServerRuntime.get(context.getSource().getServer()).configuration().configuredRoleIds().stream()))
                                .executes(context -> AdminCommandRunner.runAdmin(context, "Reserve next role", () -> {
                                    GameManager manager = ServerRuntime.get(context.getSource().getServer());
                                    // The player is resolved with resolveKnown against the source
                                    // rather than against a session, so no active game is
                                    // required.
                                    return manager.nextMatchRoles().setNextRoleAssignment(AdminParticipantResolver.resolveKnown(context.getSource(),
                                            StringArgumentType.getString(context, "player")), StringArgumentType.getString(context, "role"));
                                })))));
        next.then(Commands.literal("clear").requires(CommandAccess::canEditNextAssignments)
                .then(Commands.argument("player", StringArgumentType.word())
                        .executes(context -> AdminCommandRunner.runAdmin(context, "Clear next role", () -> {
                            GameManager manager = ServerRuntime.get(context.getSource().getServer());
                            return manager.nextMatchRoles().clearNextRoleAssignment(AdminParticipantResolver.resolveKnown(context.getSource(),
                                    StringArgumentType.getString(context, "player")));
                        }))));
        next.then(Commands.literal("list").executes(context -> CommandRunner.run(context, "List next roles", () -> {
            GameManager manager = ServerRuntime.get(context.getSource().getServer());
            CommandOutput.sendTranslated(context.getSource(), "command.veiled.admin.reservations_session");
            // Entries are sorted by player UUID, not by name. Each line shows the known name, the
            // UUID and the reserved role id.
            manager.nextMatchRoles().nextRoleAssignmentsSnapshot().roleIds().entrySet().stream()
                    .sorted(java.util.Map.Entry.comparingByKey())
                    .forEach(entry -> CommandOutput.sendTranslated(context.getSource(),
                            "command.veiled.admin.reservation", manager.connections().knownPlayerName(entry.getKey()),
                            entry.getKey(), entry.getValue()));
        })));
        next.then(Commands.literal("validate").executes(context -> CommandRunner.run(context, "Validate next roles", () -> {
            List<ValidationIssue> issues = ServerRuntime.get(context.getSource().getServer())
                    .nextMatchRoles().validateNextRoleAssignments();
            // With no issues a single confirmation is sent; otherwise each issue is sent as a
            // failure message built from its translation key and arguments.
            if (issues.isEmpty()) {
                CommandOutput.sendTranslated(context.getSource(), "command.veiled.admin.reservations_valid");
            } else {
                issues.forEach(issue -> context.getSource().sendFailure(Component.translatable(issue.translationKey(),
                        issue.arguments().toArray())));
            }
        })));
        role.then(next);

        root.then(role);
    }

    /**
     * Fails with NO_ACTIVE_GAME when no session exists. Otherwise it resolves the player within
     * the session and applies the role with the given team policy, passing the acting admin and
     * "command" as the change source.
     */
    private static int setRole(CommandContext<CommandSourceStack> context, TeamPolicy policy) {
        return AdminCommandRunner.runAdmin(context, "Set current role", () -> {
            GameManager manager = ServerRuntime.get(context.getSource().getServer());
            GameSession session = manager.session();
            if (session == null) {
                throw new GameRuleException("NO_ACTIVE_GAME");
            }
            return manager.matchAdministration().setPlayerRole(AdminParticipantResolver.resolve(session,
                            StringArgumentType.getString(context, "player")),
                    StringArgumentType.getString(context, "role"), policy,
                    AdminCommandRunner.actor(context.getSource()), "command");
        });
    }
}
