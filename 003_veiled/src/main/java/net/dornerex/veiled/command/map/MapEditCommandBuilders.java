/*
 * Builds the Brigadier command subtrees used to edit an open map draft: the play area, player
 * slots with their house and seat regions, single and listed positions, and game-default settings.
 * Every executes body goes through execute, which hands it to CommandRunner.run with a readable
 * operation label. Each body resolves the GameManager with CommandManagers.require, reads its
 * parsed arguments and calls the administration service with the calling player. Where a
 * confirmation is sent, it comes after the service call returns, so an exception from that call
 * skips it. The builders return unattached trees, and the caller attaches them and may add its own
 * requirements.
 */
package net.dornerex.veiled.command.map;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;

import net.dornerex.veiled.command.CommandAccess;
import net.dornerex.veiled.command.CommandManagers;
import net.dornerex.veiled.command.CommandOutput;
import net.dornerex.veiled.command.CommandRunner;
import net.dornerex.veiled.map.authoring.MapAdministrationService;
import net.dornerex.veiled.map.authoring.MapDraft;
import net.dornerex.veiled.server.GameManager;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Reusable command-tree builders for map editing.
 */
final class MapEditCommandBuilders {
    /**
     * Holds only static builders, so it is never instantiated.
     */
    private MapEditCommandBuilders() {}

    /**
     * Builds the radius-based map-area commands.
     *
     * @return map-area literal tree
     */
    static LiteralArgumentBuilder<CommandSourceStack> mapAreaCommands() {
        // The center is taken from the calling player passed to setPlayAreaCenter, not from an
        // argument; the radius literal takes a single number.
        return Commands.literal("area")
                .requires(CommandAccess::administratorPlayer)
                .then(Commands.literal("center")
                        .executes(ctx -> execute(ctx, "Set map area center", () -> {
                            CommandSourceStack source = ctx.getSource();
                            // getPlayerOrException throws when the source is not a player, for
                            // example the console, so these commands only work for an in-game
                            // player.
                            manager(source).mapAdmin().setPlayAreaCenter(source.getPlayerOrException());
                            CommandOutput.sendTranslated(source, "command.veiled.maps.area_center_updated");
                        })))
                .then(Commands.literal("radius")
                        .then(Commands.argument("radius", DoubleArgumentType.doubleArg(0.1))
                                .executes(ctx -> execute(ctx, "Set map radius", () -> {
                                    CommandSourceStack source = ctx.getSource();
                                    // doubleArg(0.1) makes Brigadier reject values below 0.1 while
                                    // parsing, for example 0.05, so setMapRadius is never called
                                    // with them.
                                    manager(source).mapAdmin().setMapRadius(source.getPlayerOrException(), DoubleArgumentType.getDouble(ctx, "radius"));
                                    CommandOutput.sendTranslated(source, "command.veiled.maps.radius_updated");
                                }))));
    }

    /**
     * Builds player-slot add, list, swap, reorder, and region commands.
     *
     * @return slot literal tree
     */
    static LiteralArgumentBuilder<CommandSourceStack> slotCommands() {
        // The root is built step by step with then so that the region subtrees can be appended at
        // the end before the root is returned.
        LiteralArgumentBuilder<CommandSourceStack> slot = Commands.literal("slot").requires(CommandAccess::administratorPlayer);
        slot.then(Commands.literal("add")
                .executes(ctx -> execute(ctx, "Add player slot", () -> {
                    CommandSourceStack source = ctx.getSource();
                    // addSlot returns the new slot count, which becomes the argument of the
                    // confirmation message.
                    int total = manager(source).mapAdmin().addSlot(source.getPlayerOrException());
                    CommandOutput.sendTranslated(source, "command.veiled.maps.slot_added", total);
                })));
        // Parsing only enforces index >= 0; any upper bound is left to insertSlot, and suggestions
        // come from a separate insert-target source rather than from the existing slot indices.
        slot.then(Commands.literal("insert")
                .then(Commands.argument("index", IntegerArgumentType.integer(0))
                        .suggests(MapCommandSuggestions::slotInsertTargets)
                        .executes(ctx -> execute(ctx, "Insert player slot", () -> {
                            CommandSourceStack source = ctx.getSource();
                            manager(source).mapAdmin().insertSlot(source.getPlayerOrException(), IntegerArgumentType.getInteger(ctx, "index"));
                            CommandOutput.sendTranslated(source, "command.veiled.maps.slot_inserted");
                        }))));
        // Both indices are only required to be non-negative here; equal or out-of-range values are
        // passed on to swapSlots unchanged.
        slot.then(Commands.literal("swap")
                .then(Commands.argument("first", IntegerArgumentType.integer(0))
                        .suggests(MapCommandSuggestions::slotIndices)
                        .then(Commands.argument("second", IntegerArgumentType.integer(0))
                                .suggests(MapCommandSuggestions::slotIndices)
                                .executes(ctx -> execute(ctx, "Swap player slots", () -> {
                                    CommandSourceStack source = ctx.getSource();
                                    manager(source).mapAdmin().swapSlots(source.getPlayerOrException(),
                                            IntegerArgumentType.getInteger(ctx, "first"), IntegerArgumentType.getInteger(ctx, "second"));
                                    CommandOutput.sendTranslated(source, "command.veiled.maps.slots_swapped");
                                })))));
        slot.then(Commands.literal("list")
                .executes(ctx -> execute(ctx, "List player slots", () -> {
                    CommandSourceStack source = ctx.getSource();
                    // Listing reads the draft instead of changing it, so no confirmation key is
                    // sent; requireDraft handles a player without an open draft.
                    MapDraft draft = MapCommandValidation.requireDraft(source, source.getPlayerOrException());
                    // The draft is built into a map first and the formatter reads the slots from
                    // that result, so an exception from build ends the command before anything is
                    // shown.
                    MapCommandFormatting.showSlots(source, draft.build());
                })));
        slot.then(Commands.literal("remove")
                .then(Commands.argument("index", IntegerArgumentType.integer(0))
                        .suggests(MapCommandSuggestions::slotIndices)
                        .executes(ctx -> execute(ctx, "Remove player slot", () -> {
                            CommandSourceStack source = ctx.getSource();
                            manager(source).mapAdmin().removeSlot(source.getPlayerOrException(), IntegerArgumentType.getInteger(ctx, "index"));
                            CommandOutput.sendTranslated(source, "command.veiled.maps.slot_removed");
                        }))));
        // The target index uses its own suggestion source, separate from the source index, because
        // a move can name a position other than an existing slot index.
        slot.then(Commands.literal("move")
                .then(Commands.argument("from", IntegerArgumentType.integer(0))
                        .suggests(MapCommandSuggestions::slotIndices)
                        .then(Commands.argument("to", IntegerArgumentType.integer(0))
                                .suggests(MapCommandSuggestions::slotMoveTargets)
                                .executes(ctx -> execute(ctx, "Move player slot", () -> {
                                    CommandSourceStack source = ctx.getSource();
                                    manager(source).mapAdmin().moveSlot(source.getPlayerOrException(),
                                            IntegerArgumentType.getInteger(ctx, "from"), IntegerArgumentType.getInteger(ctx, "to"));
                                    CommandOutput.sendTranslated(source, "command.veiled.maps.slot_moved");
                                })))));
        // The boolean picks the service method and the message noun: true for house, false for
        // seat. Both regions share the same set and clear shape.
        slot.then(slotRegionCommands("house", true));
        slot.then(slotRegionCommands("seat", false));
        return slot;
    }

    /**
     * Produces "<kind> set <index> <radius>" and "<kind> clear <index>"; the literals "set" and
     * "clear" are passed in as verbs.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> slotRegionCommands(String kind, boolean house) {
        return Commands.literal(kind).requires(CommandAccess::administratorPlayer)
                .then(slotPositionCommand("set", house))
                .then(slotPositionClearCommand("clear", house));
    }

    /**
     * The verb is only used as the literal name and in the operation label, for example verb "set"
     * gives the label "Set slot set".
     */
    static LiteralArgumentBuilder<CommandSourceStack> slotPositionCommand(String verb, boolean house) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal(verb).requires(CommandAccess::administratorPlayer);
        root.then(Commands.argument("index", IntegerArgumentType.integer(0))
                .suggests(MapCommandSuggestions::slotIndices)
                .then(Commands.argument("radius", DoubleArgumentType.doubleArg(0.1))
                        .executes(ctx -> execute(ctx, "Set slot " + verb, () -> {
                            CommandSourceStack source = ctx.getSource();
                            MapAdministrationService service = manager(source).mapAdmin();
                            ServerPlayer player = source.getPlayerOrException();
                            int index = IntegerArgumentType.getInteger(ctx, "index");
                            double radius = DoubleArgumentType.getDouble(ctx, "radius");
                            // house is captured when the tree is built, so each built subtree
                            // always calls the same one of the two service methods.
                            if (house) {
                                service.setSlotHouse(player, index, radius);
                            } else {
                                service.setSlotSeat(player, index, radius);
                            }
                            // The same message key serves both regions; the translated house or
                            // seat noun is passed in as its argument.
                            CommandOutput.sendTranslated(source, "command.veiled.maps.slot_position_updated", Component.translatable(house ? "command.veiled.maps.house" : "command.veiled.maps.seat"));
                        }))));
        return root;
    }

    /**
     * This literal has no requirement of its own and relies on the parent node's check.
     * Suggestions are fixed at build time to slots that have a house or slots that have a seat.
     */
    static LiteralArgumentBuilder<CommandSourceStack> slotPositionClearCommand(String verb, boolean house) {
        return Commands.literal(verb)
                .then(Commands.argument("index", IntegerArgumentType.integer(0))
                        .suggests(house ? MapCommandSuggestions::slotsWithHouse : MapCommandSuggestions::slotsWithSeat)
                        .executes(ctx -> execute(ctx, "Clear slot position", () -> {
                            CommandSourceStack source = ctx.getSource();
                            MapAdministrationService service = manager(source).mapAdmin();
                            int index = IntegerArgumentType.getInteger(ctx, "index");
                            // No radius is read here, unlike the set variant; clearing needs only
                            // the slot index.
                            if (house) {
                                service.clearSlotHouse(source.getPlayerOrException(), index);
                            } else {
                                service.clearSlotSeat(source.getPlayerOrException(), index);
                            }
                            CommandOutput.sendTranslated(source, "command.veiled.maps.slot_position_cleared", Component.translatable(house ? "command.veiled.maps.house" : "command.veiled.maps.seat"));
                        })));
    }

    /**
     * Builds a single radius-based position command.
     *
     * @param name lower-case position name
     * @param action administration action
     * @return position literal tree
     */
    static LiteralArgumentBuilder<CommandSourceStack> positionCommand(String name, PositionAction action) {
        // The name serves as the literal and also builds the message noun key, for example "day"
        // gives "command.veiled.maps.day", so every name passed in needs a matching translation
        // key.
        return Commands.literal(name)
                .then(Commands.argument("radius", DoubleArgumentType.doubleArg(0.1))
                        .executes(ctx -> execute(ctx, "Set " + name + " position", () -> {
                            CommandSourceStack source = ctx.getSource();
                            // The action receives the whole GameManager, so the caller decides
                            // which service method to call.
                            action.run(manager(source), source.getPlayerOrException(), DoubleArgumentType.getDouble(ctx, "radius"));
                            CommandOutput.sendTranslated(source, "command.veiled.maps.position_updated", Component.translatable("command.veiled.maps." + name));
                        })));
    }

    /**
     * Builds add/list/set/remove/clear commands for a list of positions.
     *
     * @param name position name
     * @param add add action
     * @param clear clear action
     * @param set indexed update action
     * @param remove indexed remove action
     * @return complete list-position literal tree
     */
    static LiteralArgumentBuilder<CommandSourceStack> positionListCommand(
            String name,
            PositionAction add,
            ClearAction clear,
            IndexedPositionAction set,
            RemovePositionAction remove
    ) {
        // Builds "<name> add|list|set|remove|clear". The four actions are supplied by the caller,
        // so this builder knows nothing about which list it changes.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal(name).requires(CommandAccess::administratorPlayer);
        root.then(Commands.literal("add")
                .then(Commands.argument("radius", DoubleArgumentType.doubleArg(0.1))
                        .executes(ctx -> execute(ctx, "Add " + name + " position", () -> {
                            CommandSourceStack source = ctx.getSource();
                            add.run(manager(source), source.getPlayerOrException(), DoubleArgumentType.getDouble(ctx, "radius"));
                            CommandOutput.sendTranslated(source, "command.veiled.maps.position_added", Component.translatable("command.veiled.maps." + name));
                        }))));
        root.then(Commands.literal("list")
                .executes(ctx -> execute(ctx, "List " + name + " positions", () -> MapCommandFormatting.showDraftPositions(ctx.getSource(), ctx.getSource().getPlayerOrException(), name))));
        // Index suggestions come from executionIndices whatever name is given; parsing only
        // enforces index >= 0.
        root.then(Commands.literal("set")
                .then(Commands.argument("index", IntegerArgumentType.integer(0))
                        .suggests(MapCommandSuggestions::executionIndices)
                        .then(Commands.argument("radius", DoubleArgumentType.doubleArg(0.1))
                                .executes(ctx -> execute(ctx, "Set " + name + " position", () -> {
                                    CommandSourceStack source = ctx.getSource();
                                    set.run(manager(source), source.getPlayerOrException(), IntegerArgumentType.getInteger(ctx, "index"), DoubleArgumentType.getDouble(ctx, "radius"));
                                    // The index is read again here so the message reports the
                                    // position that the action was just called with.
                                    CommandOutput.sendTranslated(source, "command.veiled.maps.indexed_position_updated", Component.translatable("command.veiled.maps." + name), IntegerArgumentType.getInteger(ctx, "index"));
                                })))));
        root.then(Commands.literal("remove")
                .then(Commands.argument("index", IntegerArgumentType.integer(0))
                        .suggests(MapCommandSuggestions::executionIndices)
                        .executes(ctx -> execute(ctx, "Remove " + name + " position", () -> {
                            CommandSourceStack source = ctx.getSource();
                            remove.run(manager(source), source.getPlayerOrException(), IntegerArgumentType.getInteger(ctx, "index"));
                            // The removed index is echoed back, for example "remove 2" reports
                            // index 2, even if later entries shift in the service.
                            CommandOutput.sendTranslated(source, "command.veiled.maps.indexed_position_removed", Component.translatable("command.veiled.maps." + name), IntegerArgumentType.getInteger(ctx, "index"));
                        }))));
        root.then(Commands.literal("clear")
                .executes(ctx -> execute(ctx, "Clear " + name + " positions", () -> {
                    CommandSourceStack source = ctx.getSource();
                    // The whole list is cleared in one call with no index or radius argument.
                    clear.run(manager(source), source.getPlayerOrException());
                    CommandOutput.sendTranslated(source, "command.veiled.maps.positions_cleared", Component.translatable("command.veiled.maps." + name));
                })));
        return root;
    }

    /**
     * Builds editable game-default commands.
     *
     * @return settings literal tree
     */
    static LiteralArgumentBuilder<CommandSourceStack> mapSettingsCommands() {
        // Both "show" and "set" read the open draft; "set" writes through mapOperations rather
        // than the mapAdmin service used elsewhere in this class.
        return Commands.literal("settings")
                .requires(CommandAccess::administratorPlayer)
                .then(Commands.literal("show")
                        .executes(ctx -> execute(ctx, "Show map settings", () -> {
                            CommandSourceStack source = ctx.getSource();
                            MapDraft draft = MapCommandValidation.requireDraft(source, source.getPlayerOrException());
                            // formattedGameConfig returns lines, so the list overload of send
                            // joins them into one newline-separated message.
                            send(source, MapCommandFormatting.formattedGameConfig(draft.gameDefaults()));
                        })))
                .then(Commands.literal("set")
                        .then(Commands.argument("setting", StringArgumentType.word())
                                .suggests(MapCommandSuggestions::suggestGameSettings)
                                .then(Commands.argument("value", StringArgumentType.word())
                                        .suggests(MapCommandSuggestions::suggestCurrentMapSettingValue)
                                        .executes(ctx -> execute(ctx, "Set map game default", () -> {
                                            CommandSourceStack source = ctx.getSource();
                                            // The key is read once and used both for the update
                                            // call and as the message argument.
                                            String key = StringArgumentType.getString(ctx, "setting");
                                            // Setting and value are both single words, so a value
                                            // with spaces cannot be entered; checking the key and
                                            // the value is left to setMapGameDefault.
                                            manager(source).mapOperations().setMapGameDefault(source.getPlayerOrException(), key, StringArgumentType.getString(ctx, "value"));
                                            CommandOutput.sendTranslated(source, "command.veiled.maps.setting_updated", key);
                                        })))));
    }

    /**
     * Adapts CommandAction, whose run may throw any checked exception, to CommandRunner.run with a
     * method reference; the returned int is the command's result code.
     */
    private static int execute(CommandContext<CommandSourceStack> context, String operation, CommandAction action) {
        return CommandRunner.run(context, operation, action::run);
    }

    /**
     * Every command body resolves the manager through here, so the handling of a missing manager
     * lives in CommandManagers.require.
     */
    private static GameManager manager(CommandSourceStack source) {
        return CommandManagers.require(source);
    }

    private static void send(CommandSourceStack source, String message) {
        CommandOutput.send(source, message);
    }

    /**
     * Joins the lines with "\n", for example ["a", "b"] becomes "a\nb", and sends them as one
     * message.
     */
    private static void send(CommandSourceStack source, List<String> lines) {
        send(source, String.join("\n", lines));
    }

    /** Player-centred position mutation. */
    @FunctionalInterface interface PositionAction { void run(GameManager manager, ServerPlayer player, double radius); }
    /** Player-scoped clear operation. */
    @FunctionalInterface interface ClearAction { void run(GameManager manager, ServerPlayer player); }
    /** Indexed position mutation. */
    @FunctionalInterface interface IndexedPositionAction { void run(GameManager manager, ServerPlayer player, int index, double radius); }
    /** Indexed position removal. */
    @FunctionalInterface interface RemovePositionAction { void run(GameManager manager, ServerPlayer player, int index); }

    /**
     * Lets lambda bodies call getPlayerOrException and the service methods without wrapping the
     * checked exceptions they throw.
     */
    @FunctionalInterface
    private interface CommandAction {
        void run() throws Exception;
    }
}
