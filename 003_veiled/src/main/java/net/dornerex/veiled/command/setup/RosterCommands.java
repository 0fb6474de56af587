/*
 * Builds the "roster" command subtree and attaches it to the given root node. "edit" pushes a
 * setup snapshot and then a roster setup payload to the calling player. "show" prints the roster
 * source, the waiting player count against the count total, the five per-group counts and the
 * possible roles. "counts" replaces all five counts at once, "roles" lists or toggles roles, and
 * "preset" lists, shows or applies presets. Each branch looks up the game manager from the command
 * source's server, so all state is read from and written to that manager's configuration; this
 * class holds none.
 */
package net.dornerex.veiled.command.setup;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.command.CommandAccess;
import net.dornerex.veiled.command.CommandOutput;
import net.dornerex.veiled.command.CommandRunner;
import net.dornerex.veiled.command.CommandSuggestions;
import net.dornerex.veiled.config.presets.PresetRegistry;
import net.dornerex.veiled.config.presets.RosterPreset;
import net.dornerex.veiled.game.content.ContentCatalog;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.RoleRegistry;
import net.dornerex.veiled.game.content.role.roster.model.RosterCounts;
import net.dornerex.veiled.network.payload.setup.roster.RosterSetupPayload;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupSnapshotPayload;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public final class RosterCommands
{
    private RosterCommands() {}

    /**
     * The roster node requires administrator access. Brigadier checks the requirement of every
     * node on the path, so a child's own requires adds to that check rather than replacing it.
     */
    public static void register(LiteralArgumentBuilder<CommandSourceStack> root)
    {
        var roster = Commands.literal("roster").requires(CommandAccess::administrator);
        roster.then(Commands.literal("edit")
                .requires(CommandAccess::canConfigureWaitingPlayer)
                .executes(context -> CommandRunner.run(context, "Open roster editor", () ->
                {
                    var source = context.getSource();
                    var manager = manager(source);
                    var player = source.getPlayerOrException();
                    // The selected map id may be null; a null id produces no warning here.
                    String selectedId = manager.configuration().waitingConfig().mapId();

                    // A selected id that names no loaded map only produces a warning, and the
                    // editor still opens, unlike "settings edit", which stops in the same case.
                    if (selectedId != null && manager.maps().get(selectedId) == null) {
                        CommandOutput.sendTranslated(source, "command.veiled.maps.selected_unavailable", selectedId);
                    }

                    // The snapshot is sent ahead of the roster setup payload, so the player
                    // receives the setup state before the roster view.
                    manager.setupAccess().sendSetupSnapshot(player, SetupSnapshotPayload.PUSH);
                    ServerPlayNetworking.send(player, new RosterSetupPayload(
                            manager.configuration().rosterSetupView(),
                            true));
                })));
        // This branch does not go through CommandRunner and reports success by returning 1
        // directly.
        roster.then(Commands.literal("show").executes(context ->
        {
            var source = context.getSource();
            var gameManager = manager(source);
            var rosterConfig = gameManager.configuration().waitingConfig().roster();
            var configuration = rosterConfig.configuration();
            CommandOutput.sendTranslated(source, "command.veiled.roster.heading");
            // A null source preset id is shown with the translated "custom" label instead of a
            // preset id.
            CommandOutput.sendTranslated(
                    source,
                    "command.veiled.roster.source",
                    rosterConfig.sourcePresetId() == null
                            ? Component.translatable("screen.veiled.roster_setup.custom")
                            : rosterConfig.sourcePresetId());
            // Prints the number of waiting participants next to the total of the public counts,
            // for example 7 waiting against a total of 8, so the two can be compared.
            CommandOutput.sendTranslated(
                    source,
                    "command.veiled.roster.players",
                    gameManager.connections().waitingParticipants().size(),
                    configuration.publicCounts().total());
            var counts = configuration.publicCounts();
            CommandOutput.sendTranslated(source, "command.veiled.roster.counts",
                    counts.villagers(), counts.burdeners(), counts.accomplices(), counts.instigators(), counts.neutrals());
            // The possible role ids are sorted, so the list prints in the same order each time.
            CommandOutput.sendTranslated(source, "command.veiled.roster.possible", configuration.possibleRoleIds().stream().sorted().toList());
            return 1;
        }));

        // Each integer(0) argument rejects negative numbers while the command is parsed. All five
        // values are required, in the same order in which they are passed to the RosterCounts
        // constructor below.
        roster.then(Commands.literal("counts").requires(CommandAccess::canConfigureWaiting).then(Commands.argument("villagers", IntegerArgumentType.integer(0))
                .then(Commands.argument("burdeners", IntegerArgumentType.integer(0))
                        .then(Commands.argument("accomplices", IntegerArgumentType.integer(0))
                                .then(Commands.argument("instigators", IntegerArgumentType.integer(0))
                                        .then(Commands.argument("neutrals", IntegerArgumentType.integer(0))
                                                .executes(context -> CommandRunner.run(context, "Set roster counts", () ->
                                                {
                                                    // Builds one new RosterCounts from the five parsed
                                                    // arguments and hands it over as a whole, replacing
                                                    // all five counts at once.
                                                    manager(context.getSource()).configuration().setRosterCounts(new RosterCounts(
                                                            IntegerArgumentType.getInteger(context, "villagers"),
                                                            IntegerArgumentType.getInteger(context, "burdeners"),
                                                            IntegerArgumentType.getInteger(context, "accomplices"),
                                                            IntegerArgumentType.getInteger(context, "instigators"),
                                                            IntegerArgumentType.getInteger(context, "neutrals")));
                                                    CommandOutput.sendTranslated(context.getSource(), "command.veiled.roster.counts_updated");
                                                }))))))));
        // Without an argument, "roles" lists every registered role id in sorted order. Each id is
        // tagged enabled or disabled by whether it is in the configured role ids. This listing has
        // no requirement beyond the roster node's.
        var roles = Commands.literal("roles");
        roles.executes(context ->
        {
            var manager = manager(context.getSource());
            RoleRegistry.all().stream().map(RoleDefinition::id).sorted().forEach(id -> CommandOutput.sendTranslated(
                    context.getSource(),
                    manager.configuration().configuredRoleIds().contains(id)
                            ? "command.veiled.roster.role_enabled"
                            : "command.veiled.roster.role_disabled",
                    id));
            return 1;
        });
        // Both toggles are built by roleToggle and differ only in the boolean they pass.
        roles.then(roleToggle("enable", true));
        roles.then(roleToggle("disable", false));
        roster.then(roles);
        var preset = Commands.literal("preset");
        preset.then(Commands.literal("list").executes(context ->
        {
            CommandOutput.sendTranslated(
                    context.getSource(),
                    "command.veiled.roster.presets",
                    PresetRegistry.all().stream().map(RosterPreset::id).sorted().toList());
            return 1;
        }));
        preset.then(Commands.literal("show").then(Commands.argument("preset", StringArgumentType.word())
                .suggests(RosterCommands::suggestPresetIds)
                .executes(context -> CommandRunner.run(context, "Show roster preset", () ->
                        showPreset(context.getSource(), StringArgumentType.getString(context, "preset"))))));
        // The apply argument is built on its own so it can run with or without the optional
        // player-count argument. Without it the one-argument applyPreset is called; with it the
        // count is passed as well.
        var apply = Commands.argument("preset", StringArgumentType.word()).suggests(RosterCommands::suggestPresetIds);
        apply.executes(context -> CommandRunner.run(context, "Apply roster preset", () ->
                manager(context.getSource()).configuration().applyPreset(StringArgumentType.getString(context, "preset"))));
        // The player count must be at least 1; lower values are rejected while parsing.
        apply.then(Commands.argument("players", IntegerArgumentType.integer(1)).executes(context ->
                CommandRunner.run(context, "Apply roster preset", () ->
                        manager(context.getSource()).configuration().applyPreset(
                                StringArgumentType.getString(context, "preset"),
                                IntegerArgumentType.getInteger(context, "players")))));
        // Only "apply" requires canConfigureWaiting; "list" and "show" need only the administrator
        // check on the roster node.
        preset.then(Commands.literal("apply").requires(CommandAccess::canConfigureWaiting).then(apply));
        roster.then(preset);
        root.then(roster);
    }

    /**
     * Suggestions are built with the opposite of the enabled flag, so "enable" offers the roles
     * that are currently not configured and "disable" offers the configured ones. The typed id is
     * passed to setRoleEnabled as typed, without checking it against those suggestions.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> roleToggle(String name, boolean enabled)
    {
        return Commands.literal(name)
                .requires(CommandAccess::canConfigureWaiting)
                .then(Commands.argument("role", StringArgumentType.word())
                        .suggests((context, builder) -> suggestRoles(context, builder, !enabled))
                        .executes(context -> CommandRunner.run(context, enabled ? "Enable roster role" : "Disable roster role", () ->
                        {
                            String id = StringArgumentType.getString(context, "role");
                            manager(context.getSource()).configuration().setRoleEnabled(id, enabled);
                            CommandOutput.sendTranslated(
                                    context.getSource(),
                                    enabled ? "command.veiled.roster.role_enabled" : "command.veiled.roster.role_disabled",
                                    id);
                        })));
    }

    /**
     * Keeps the registered role ids whose membership in the configured set equals the given flag,
     * in registry order. For example, a flag of false yields only the roles not yet configured.
     */
    private static CompletableFuture<Suggestions> suggestRoles(
            CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder,
            boolean enabled)
    {
        Set<String> configured = manager(context.getSource()).configuration().configuredRoleIds();
        return CommandSuggestions.suggest(
                builder,
                RoleRegistry.all().stream()
                        .map(RoleDefinition::id)
                        .filter(id -> configured.contains(id) == enabled));
    }

    /**
     * Offers every preset id; "preset show" and "preset apply" both use these suggestions.
     */
    private static CompletableFuture<Suggestions> suggestPresetIds(
            CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder)
    {
        return CommandSuggestions.suggest(builder, PresetRegistry.all().stream().map(RosterPreset::id));
    }

    /**
     * The supported player counts are sorted by key and printed as "count=value" entries, so
     * entries for 8 and 6 players print as 6 first, then 8. The possible roles come from a catalog
     * built from the registries on each call.
     */
    private static void showPreset(CommandSourceStack source, String id)
    {
        RosterPreset preset = PresetRegistry.get(id);
        CommandOutput.sendTranslated(source, "command.veiled.roster.preset", preset.id());
        CommandOutput.sendTranslated(source, "command.veiled.roster.supported_counts",
                preset.countsByPlayerCount().entrySet().stream()
                        .sorted(Map.Entry.comparingByKey())
                        .map(entry -> entry.getKey() + "=" + entry.getValue())
                        .toList());
        Set<String> roles = ContentCatalog.fromRegistries().possibleRoleIds(preset);
        CommandOutput.sendTranslated(source, "command.veiled.roster.possible_count", roles.size(), roles.stream().sorted().toList());
    }

    /**
     * Looks the manager up again from the source's server on every call instead of keeping a
     * reference.
     */
    private static GameManager manager(CommandSourceStack source)
    {
        return ServerRuntime.get(source.getServer());
    }
}
