/*
 * Builds the "settings" command subtree and attaches it to the given root node. "edit" opens the
 * settings editor on the calling player's client, but only when the selected map is loaded. "show"
 * prints each catalog setting's effective value and whether it is an override or the map default.
 * "set" and "clear" add or remove overrides by catalog key id. The suggestion providers draw on
 * the same catalog and on the waiting configuration's current overrides.
 */
package net.dornerex.veiled.command.setup;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.command.CommandAccess;
import net.dornerex.veiled.command.CommandOutput;
import net.dornerex.veiled.command.CommandRunner;
import net.dornerex.veiled.command.CommandSuggestions;
import net.dornerex.veiled.config.settings.GameSettingCatalog;
import net.dornerex.veiled.network.payload.setup.settings.GameSettingsPayload;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupSnapshotPayload;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public final class SettingsCommands
{
    private SettingsCommands() {}

    public static void register(LiteralArgumentBuilder<CommandSourceStack> root)
    {
        var settings = Commands.literal("settings").requires(CommandAccess::administrator);
        settings.then(Commands.literal("edit")
                .requires(CommandAccess::canConfigureWaitingPlayer)
                .executes(context -> CommandRunner.run(context, "Open game settings", () ->
                {
                    var source = context.getSource();
                    var manager = manager(source);
                    String id = manager.configuration().waitingConfig().mapId();
                    // A missing map id and an id that names no loaded map both stop the command
                    // before anything is sent; a null id is printed as "none".
                    if (id == null || manager.maps().get(id) == null) {
                        CommandOutput.sendTranslated(source, "command.veiled.maps.selected_unavailable", id == null ? "none" : id);
                        return;
                    }

                    // The player is looked up only after the map check, so a source that is not a
                    // player and has no valid map gets the map warning instead of the player
                    // error.
                    var player = source.getPlayerOrException();
                    manager.setupAccess().sendSetupSnapshot(player, SetupSnapshotPayload.PUSH);
                    ServerPlayNetworking.send(player, new GameSettingsPayload(
                            manager.configuration().gameSettingsView(),
                            true));
                })));
        settings.then(Commands.literal("show").executes(context -> CommandRunner.run(context, "Show game settings", () ->
        {
            var manager = manager(context.getSource());
            var map = manager.maps().require(manager.configuration().waitingConfig().mapId());
            var overrides = manager.configuration().waitingConfig().gameOverrides();
            var effective = manager.configuration().effectiveGameConfig();
            CommandOutput.sendTranslated(context.getSource(), "command.veiled.settings.heading", map.id());
            // The value comes from the effective config, while the label comes from the waiting
            // config's overrides: a null override means the map default applies.
            for (var key : GameSettingCatalog.all()) {
                Object override = key.overrideValue(overrides);
                CommandOutput.sendTranslated(
                        context.getSource(),
                        "command.veiled.settings.value",
                        key.id(),
                        key.format(key.configuredValue(effective)),
                        Component.translatable(override == null
                                ? "command.veiled.settings.map_default"
                                : "command.veiled.settings.custom"));
            }
        })));
        // The value is read as a single word, so text containing spaces cannot be entered. The
        // catalog key's id is passed on rather than the typed text.
        settings.then(Commands.literal("set").requires(CommandAccess::canConfigureWaiting)
                .then(Commands.argument("setting", StringArgumentType.word()).suggests(SettingsCommands::settings)
                        .then(Commands.argument("value", StringArgumentType.word()).suggests(SettingsCommands::currentValue)
                                .executes(context -> CommandRunner.run(
                                        context,
                                        "Set game setting",
                                        () ->
                                        {
                                            var key = GameSettingCatalog.require(StringArgumentType.getString(context, "setting"));
                                            manager(context.getSource()).configuration()
                                                    .setGameOverride(key.id(), StringArgumentType.getString(context, "value"));
                                            CommandOutput.sendTranslated(context.getSource(),
                                                    "command.veiled.settings.updated", key.id());
                                        })))));
        // Brigadier chooses a matching literal over an argument, so typing "all" always clears
        // every override.
        var clear = Commands.literal("clear").requires(CommandAccess::canConfigureWaiting);
        clear.then(Commands.literal("all").executes(context -> CommandRunner.run(context, "Clear game settings", () ->
        {
            manager(context.getSource()).configuration().clearGameOverrides();
            CommandOutput.sendTranslated(context.getSource(), "command.veiled.settings.cleared_all");
        })));
        // Suggests only the settings that currently have an override, which are the ones "show"
        // labels as custom.
        clear.then(Commands.argument("setting", StringArgumentType.word()).suggests(SettingsCommands::overrides)
                .executes(context -> CommandRunner.run(context, "Clear game setting", () ->
                {
                    var key = GameSettingCatalog.require(StringArgumentType.getString(context, "setting"));
                    manager(context.getSource()).configuration().clearGameOverride(key.id());
                    CommandOutput.sendTranslated(context.getSource(), "command.veiled.settings.cleared", key.id());
                })));
        settings.then(clear);
        root.then(settings);
    }

    private static CompletableFuture<Suggestions> settings(
            CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder)
    {
        return CommandSuggestions.suggest(builder, GameSettingCatalog.all().stream().map(definition -> definition.id()));
    }

    /**
     * Keeps the catalog keys whose override value in the waiting config is not null.
     */
    private static CompletableFuture<Suggestions> overrides(
            CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder)
    {
        var values = manager(context.getSource()).configuration().waitingConfig().gameOverrides();
        return CommandSuggestions.suggest(builder,
                GameSettingCatalog.all().stream()
                        .filter(key -> key.overrideValue(values) != null)
                        .map(definition -> definition.id()));
    }

    /**
     * Suggests the setting's current effective value, converted back to input form by inputValue,
     * so the current value can be completed and then edited. Any RuntimeException, such as an
     * unknown setting name or a missing "setting" argument, leaves the builder empty.
     */
    private static CompletableFuture<Suggestions> currentValue(
            CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder)
    {
        try {
            var key = GameSettingCatalog.require(StringArgumentType.getString(context, "setting"));
            builder.suggest(key.inputValue(key.configuredValue(
                    manager(context.getSource()).configuration().effectiveGameConfig())));
        } catch (RuntimeException ignored) {
            // Unknown setting or unavailable configuration: offer no suggestion
        }
        return builder.buildFuture();
    }

    /**
     * Looks the manager up again from the source's server on every call.
     */
    private static GameManager manager(CommandSourceStack source)
    {
        return ServerRuntime.get(source.getServer());
    }
}
