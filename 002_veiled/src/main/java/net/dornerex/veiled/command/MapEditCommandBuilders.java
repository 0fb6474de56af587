/*
 * Builds the Brigadier subtrees for editing a map draft: the play area, player slots with their
 * house and seat regions, single and listed positions, and the map's game-default settings. Each
 * executing node passes its body to execute, which hands it to CommandRunner.run along with a
 * readable action label. The body looks up the GameManager through CommandManagers.require, calls
 * the map administration service with the invoking player and the parsed arguments, and then sends
 * a translated confirmation. The small functional interfaces at the end let callers choose which
 * administration method a generic position or list command calls.
 */
package net.dornerex.veiled.command;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;

import net.dornerex.veiled.map.MapAdministrationService;
import net.dornerex.veiled.map.MapDraft;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.VeiledOperationException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Static factory holder with a private constructor, so it is never instantiated.
 */
final class MapEditCommandBuilders
{
    private MapEditCommandBuilders()
    {
    }

    /**
     * Produces "area center" and "area radius <radius>"; the double parser rejects radii below 0.1
     * before the body runs.
     */
    static LiteralArgumentBuilder<CommandSourceStack> mapAreaCommands()
    {
        return literal("area")
            .requires(CommandAccess::administratorPlayer)
            .then(literal("center").executes(context -> execute(context, "Set map area center", () -> {
                CommandSourceStack source = context.getSource();
                // getPlayerOrException throws a CommandSyntaxException when the source is not a
                // player, so console or command-block sources fail here before any map state is
                // touched.
                manager(source).mapAdmin().setPlayAreaCenter(source.getPlayerOrException());
                CommandOutput.sendTranslated(source, "command.veiled.maps.area_center_updated");
            })))
            .then(literal("radius")
                .then(argument("radius", DoubleArgumentType.doubleArg(0.1))
                    .executes(context -> execute(context, "Set map radius", () -> {
                        CommandSourceStack source = context.getSource();
                        manager(source).mapAdmin().setMapRadius(source.getPlayerOrException(), DoubleArgumentType.getDouble(context, "radius"));
                        CommandOutput.sendTranslated(source, "command.veiled.maps.radius_updated");
                    }))));
    }

    /**
     * Produces the "slot" subtree: add, insert, swap, list, remove and move, plus the house and
     * seat region subtrees, all under the administrator-player requirement.
     */
    static LiteralArgumentBuilder<CommandSourceStack> slotCommands()
    {
        LiteralArgumentBuilder<CommandSourceStack> root = literal("slot").requires(CommandAccess::administratorPlayer);
        root.then(literal("add").executes(context -> execute(context, "Add player slot", () -> {
            CommandSourceStack source = context.getSource();
            // addSlot returns the index the new slot received, and that index is passed on as the
            // message argument.
            int index = manager(source).mapAdmin().addSlot(source.getPlayerOrException());
            CommandOutput.sendTranslated(source, "command.veiled.maps.slot_added", index);
        })));
        root.then(literal("insert")
            .then(argument("index", IntegerArgumentType.integer(0))
                .suggests(MapCommandSuggestions::slotInsertTargets)
                .executes(context -> execute(context, "Insert player slot", () -> {
                    CommandSourceStack source = context.getSource();
                    manager(source).mapAdmin().insertSlot(source.getPlayerOrException(), IntegerArgumentType.getInteger(context, "index"));
                    CommandOutput.sendTranslated(source, "command.veiled.maps.slot_inserted");
                }))));
        root.then(literal("swap")
            .then(argument("first", IntegerArgumentType.integer(0))
                .suggests(MapCommandSuggestions::slotIndices)
                .then(argument("second", IntegerArgumentType.integer(0))
                    .suggests(MapCommandSuggestions::slotIndices)
                    .executes(context -> execute(context, "Swap player slots", () -> {
                        CommandSourceStack source = context.getSource();
                        manager(source).mapAdmin().swapSlots(
                            source.getPlayerOrException(),
                            IntegerArgumentType.getInteger(context, "first"),
                            IntegerArgumentType.getInteger(context, "second"));
                        CommandOutput.sendTranslated(source, "command.veiled.maps.slots_swapped");
                    })))));
        root.then(literal("list").executes(context -> execute(context, "List player slots", () -> {
            CommandSourceStack source = context.getSource();
            MapDraft draft = manager(source).mapAdmin().draft(source.getPlayerOrException().getUUID());
            // Listing needs an open draft for this player; a null draft means no edit is in
            // progress, which is reported as a translated operation error.
            if (draft == null) {
                throw VeiledOperationException.translated("error.veiled.map.no_edit_in_progress");
            }
            // The slots are displayed from the result of draft.build(), not from the draft object
            // itself.
            MapCommandFormatting.showSlots(source, draft.build());
        })));
        root.then(literal("remove")
            .then(argument("index", IntegerArgumentType.integer(0))
                .suggests(MapCommandSuggestions::slotIndices)
                .executes(context -> execute(context, "Remove player slot", () -> {
                    CommandSourceStack source = context.getSource();
                    manager(source).mapAdmin().removeSlot(source.getPlayerOrException(), IntegerArgumentType.getInteger(context, "index"));
                    CommandOutput.sendTranslated(source, "command.veiled.maps.slot_removed");
                }))));
        root.then(literal("move")
            .then(argument("from", IntegerArgumentType.integer(0))
                .suggests(MapCommandSuggestions::slotIndices)
                .then(argument("to", IntegerArgumentType.integer(0))
                    .suggests(MapCommandSuggestions::slotMoveTargets)
                    .executes(context -> execute(context, "Move player slot", () -> {
                        CommandSourceStack source = context.getSource();
                        manager(source).mapAdmin().moveSlot(
                            source.getPlayerOrException(),
                            IntegerArgumentType.getInteger(context, "from"),
                            IntegerArgumentType.getInteger(context, "to"));
                        CommandOutput.sendTranslated(source, "command.veiled.maps.slot_moved");
                    })))));
        // The boolean selects the service call and the message label: true gives the house methods
        // and the "house" label, false gives the seat ones.
        root.then(slotRegionCommands("house", true));
        root.then(slotRegionCommands("seat", false));
        return root;
    }

    /**
     * Produces "<name> set <index> <radius>" and "<name> clear <index>" for one slot region kind,
     * chosen by the house flag.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> slotRegionCommands(String name, boolean house)
    {
        return literal(name)
            .requires(CommandAccess::administratorPlayer)
            .then(slotPositionCommand("set", house))
            .then(slotPositionClearCommand("clear", house));
    }

    /**
     * The region command needs both a slot index and a radius of at least 0.1; only the house flag
     * decides whether setSlotHouse or setSlotSeat is called.
     */
    static LiteralArgumentBuilder<CommandSourceStack> slotPositionCommand(String name, boolean house)
    {
        LiteralArgumentBuilder<CommandSourceStack> root = literal(name).requires(CommandAccess::administratorPlayer);
        root.then(argument("index", IntegerArgumentType.integer(0))
            .suggests(MapCommandSuggestions::slotIndices)
            .then(argument("radius", DoubleArgumentType.doubleArg(0.1))
                .executes(context -> execute(context, "Set slot " + name, () -> {
                    CommandSourceStack source = context.getSource();
                    MapAdministrationService admin = manager(source).mapAdmin();
                    ServerPlayer player = source.getPlayerOrException();
                    int index = IntegerArgumentType.getInteger(context, "index");
                    double radius = DoubleArgumentType.getDouble(context, "radius");
                    if (house) {
                        admin.setSlotHouse(player, index, radius);
                    }
                    else {
                        admin.setSlotSeat(player, index, radius);
                    }
                    // The confirmation names the region with its own translation key, chosen by
                    // the flag rather than by the literal name.
                    CommandOutput.sendTranslated(
                        source,
                        "command.veiled.maps.slot_position_updated",
                        Component.translatable(house ? "command.veiled.maps.house" : "command.veiled.maps.seat"));
                }))));
        return root;
    }

    /**
     * Adds no requirement of its own, so access is decided by the parent node; suggestions list
     * only slots that already have a house or a seat, matching the flag.
     */
    static LiteralArgumentBuilder<CommandSourceStack> slotPositionClearCommand(String name, boolean house)
    {
        return literal(name)
            .then(argument("index", IntegerArgumentType.integer(0))
                .suggests(house ? MapCommandSuggestions::slotsWithHouse : MapCommandSuggestions::slotsWithSeat)
                .executes(context -> execute(context, "Clear slot position", () -> {
                    CommandSourceStack source = context.getSource();
                    MapAdministrationService admin = manager(source).mapAdmin();
                    int index = IntegerArgumentType.getInteger(context, "index");
                    if (house) {
                        admin.clearSlotHouse(source.getPlayerOrException(), index);
                    }
                    else {
                        admin.clearSlotSeat(source.getPlayerOrException(), index);
                    }
                    CommandOutput.sendTranslated(
                        source,
                        "command.veiled.maps.slot_position_cleared",
                        Component.translatable(house ? "command.veiled.maps.house" : "command.veiled.maps.seat"));
                })));
    }

    /**
     * The name serves as the literal, as part of the action label and as a translation key suffix,
     * so "day" needs a "command.veiled.maps.day" entry. The node has no requirement, so access
     * comes from the parent.
     */
    static LiteralArgumentBuilder<CommandSourceStack> positionCommand(String name, PositionAction action)
    {
        return literal(name)
            .then(argument("radius", DoubleArgumentType.doubleArg(0.1))
                .executes(context -> execute(context, "Set " + name + " position", () -> {
                    CommandSourceStack source = context.getSource();
                    // The caller's action decides which administration method receives the player
                    // and the parsed radius.
                    action.run(manager(source), source.getPlayerOrException(), DoubleArgumentType.getDouble(context, "radius"));
                    CommandOutput.sendTranslated(
                        source,
                        "command.veiled.maps.position_updated",
                        Component.translatable("command.veiled.maps." + name));
                })));
    }

    /**
     * Produces "<name> add|list|set|remove|clear" for an ordered list of positions, with each
     * mutating subcommand delegated to the matching caller-supplied action; the name also forms
     * the translation key of the list's label.
     */
    static LiteralArgumentBuilder<CommandSourceStack> positionListCommand(
        String name,
        PositionAction add,
        ClearAction clear,
        IndexedPositionAction set,
        RemovePositionAction remove)
    {
        LiteralArgumentBuilder<CommandSourceStack> root = literal(name).requires(CommandAccess::administratorPlayer);
        root.then(literal("add")
            .then(argument("radius", DoubleArgumentType.doubleArg(0.1))
                .executes(context -> execute(context, "Add " + name + " position", () -> {
                    CommandSourceStack source = context.getSource();
                    add.run(manager(source), source.getPlayerOrException(), DoubleArgumentType.getDouble(context, "radius"));
                    CommandOutput.sendTranslated(
                        source,
                        "command.veiled.maps.position_added",
                        Component.translatable("command.veiled.maps." + name));
                }))));
        root.then(literal("list").executes(context -> execute(context, "List " + name + " positions", () -> {
            CommandSourceStack source = context.getSource();
            // Listing only needs the player and the list name; the formatter picks the positions
            // to show from that name.
            MapCommandFormatting.showDraftPositions(source, source.getPlayerOrException(), name);
        })));
        root.then(literal("set")
            .then(argument("index", IntegerArgumentType.integer(0))
                .suggests(MapCommandSuggestions::executionIndices)
                .then(argument("radius", DoubleArgumentType.doubleArg(0.1))
                    .executes(context -> execute(context, "Set " + name + " position", () -> {
                        CommandSourceStack source = context.getSource();
                        set.run(
                            manager(source),
                            source.getPlayerOrException(),
                            IntegerArgumentType.getInteger(context, "index"),
                            DoubleArgumentType.getDouble(context, "radius"));
                        // The index is read from the context again so the message can echo which
                        // entry was changed.
                        CommandOutput.sendTranslated(
                            source,
                            "command.veiled.maps.indexed_position_updated",
                            Component.translatable("command.veiled.maps." + name),
                            IntegerArgumentType.getInteger(context, "index"));
                    })))));
        root.then(literal("remove")
            .then(argument("index", IntegerArgumentType.integer(0))
                .suggests(MapCommandSuggestions::executionIndices)
                .executes(context -> execute(context, "Remove " + name + " position", () -> {
                    CommandSourceStack source = context.getSource();
                    remove.run(manager(source), source.getPlayerOrException(), IntegerArgumentType.getInteger(context, "index"));
                    CommandOutput.sendTranslated(
                        source,
                        "command.veiled.maps.indexed_position_removed",
                        Component.translatable("command.veiled.maps." + name),
                        IntegerArgumentType.getInteger(context, "index"));
                }))));
        // Clear takes no arguments, and its confirmation names only the list.
        root.then(literal("clear").executes(context -> execute(context, "Clear " + name + " positions", () -> {
            CommandSourceStack source = context.getSource();
            clear.run(manager(source), source.getPlayerOrException());
            CommandOutput.sendTranslated(source, "command.veiled.maps.positions_cleared", Component.translatable("command.veiled.maps." + name));
        })));
        return root;
    }

    /**
     * Produces "settings show" and "settings set <setting> <value>" for the game defaults stored
     * with the map draft.
     */
    static LiteralArgumentBuilder<CommandSourceStack> mapSettingsCommands()
    {
        return literal("settings")
            .requires(CommandAccess::administratorPlayer)
            .then(literal("show").executes(context -> execute(context, "Show map settings", () -> {
                CommandSourceStack source = context.getSource();
                MapDraft draft = manager(source).mapAdmin().draft(source.getPlayerOrException().getUUID());
                // As with slot listing, showing settings fails with a translated error when the
                // player has no draft open.
                if (draft == null) {
                    throw VeiledOperationException.translated("error.veiled.map.no_edit_in_progress");
                }
                // The formatted config arrives as a list of lines and goes through the list
                // overload of send, which joins them into one message.
                send(source, MapCommandFormatting.formattedGameConfig(draft.gameDefaults()));
            })))
            .then(literal("set")
                .then(argument("setting", StringArgumentType.word())
                    .suggests(MapCommandSuggestions::suggestGameSettings)
                    .then(argument("value", StringArgumentType.word())
                        .suggests(MapCommandSuggestions::suggestCurrentMapSettingValue)
                        .executes(context -> execute(context, "Set map game default", () -> {
                            CommandSourceStack source = context.getSource();
                            String key = StringArgumentType.getString(context, "setting");
                            // Setting a default goes through the GameManager itself rather than
                            // the map administration service, and the raw key and value strings
                            // are passed on unparsed; the key is echoed back in the confirmation.
                            manager(source).setMapGameDefault(source.getPlayerOrException(), key, StringArgumentType.getString(context, "value"));
                            CommandOutput.sendTranslated(source, "command.veiled.maps.setting_updated", key);
                        })))));
    }

    /**
     * Adapts the private CommandAction through a method reference, so bodies may throw checked
     * exceptions; the int that Brigadier receives is whatever CommandRunner.run returns.
     */
    private static int execute(CommandContext<CommandSourceStack> context, String action, CommandAction command)
    {
        return CommandRunner.run(context, action, command::run);
    }

    private static GameManager manager(CommandSourceStack source)
    {
        return CommandManagers.require(source);
    }

    private static void send(CommandSourceStack source, String message)
    {
        CommandOutput.send(source, message);
    }

    /**
     * Joins the lines with newline characters and sends them as a single message, not one message
     * per line.
     */
    private static void send(CommandSourceStack source, List<String> lines)
    {
        send(source, String.join("\n", lines));
    }

    /**
     * Single-position action: the player plus a radius, used by positionCommand and by a list's
     * add.
     */
    @FunctionalInterface
    interface PositionAction
    {
        void run(GameManager manager, ServerPlayer player, double radius);
    }

    /**
     * Clears a whole position list for the player.
     */
    @FunctionalInterface
    interface ClearAction
    {
        void run(GameManager manager, ServerPlayer player);
    }

    /**
     * Replaces the list entry at an index with a new radius.
     */
    @FunctionalInterface
    interface IndexedPositionAction
    {
        /**
         * The index is the parsed argument, only bounded below by 0, so range checks belong to the
         * implementation.
         */
        void run(GameManager manager, ServerPlayer player, int index, double radius);
    }

    /**
     * Removes the list entry at an index.
     */
    @FunctionalInterface
    interface RemovePositionAction
    {
        void run(GameManager manager, ServerPlayer player, int index);
    }

    @FunctionalInterface
    private interface CommandAction
    {
        /**
         * Declared with throws Exception so bodies can call getPlayerOrException and the service
         * methods without wrapping their checked exceptions.
         */
        void run() throws Exception;
    }
}
