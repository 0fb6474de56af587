/*
 * Registers commands that let a player jump to, move, resize or rotate the markers of the map
 * draft they are editing, plus a lookup of the nearest placed marker. addTo builds a tree of
 * operation, then marker kind, with an index argument only for house, seat and execution markers.
 * arguments adds the tail each operation needs and ends in execute. execute turns the kind string
 * into an EditorTarget and the operation string into one MapAdministrationService call, inside
 * CommandRunner.run.
 */
package net.dornerex.veiled.command.map;

import static com.mojang.brigadier.arguments.DoubleArgumentType.getDouble;
import static com.mojang.brigadier.arguments.FloatArgumentType.getFloat;
import static com.mojang.brigadier.arguments.IntegerArgumentType.getInteger;
import static com.mojang.brigadier.arguments.IntegerArgumentType.integer;
import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.dornerex.veiled.command.CommandAccess;
import net.dornerex.veiled.command.CommandManagers;
import net.dornerex.veiled.command.CommandOutput;
import net.dornerex.veiled.command.CommandRunner;
import net.dornerex.veiled.map.authoring.MapAdministrationService;
import net.dornerex.veiled.map.authoring.MapDraft;
import net.dornerex.veiled.map.authoring.target.EditorTarget;
import net.dornerex.veiled.map.authoring.target.EditorTargetKind;
import net.dornerex.veiled.map.authoring.target.EditorTargets;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

final class MapMarkerCommands {
    private MapMarkerCommands() {}

    static void addTo(LiteralArgumentBuilder<CommandSourceStack> root) {
        // Each operation becomes its own branch; goto is gated by canInspectEditor, while move,
        // resize and rotate are gated by canModifyEditor.
        for (String operation : List.of("goto", "move", "resize", "rotate")) {
            var branch = literal(operation).requires(operation.equals("goto")
                    ? CommandAccess::canInspectEditor : CommandAccess::canModifyEditor);
            for (String kind : List.of("day", "meeting", "house", "seat", "execution")) {
                var marker = literal(kind);
                // Day spawn and meeting area are single markers, so they get no index node;
                // execute never reads an index for them and passes 0 instead.
                boolean indexed = !kind.equals("day") && !kind.equals("meeting");
                if (indexed) {
                    // integer(0) rejects negative indices while parsing, but no upper bound is set
                    // here. Suggestions come from the execution list for execution markers, and
                    // from slots that have a house or a seat for the other two kinds.
                    var index = argument("index", integer(0)).suggests((context, builder) -> {
                        if (kind.equals("execution")) return MapCommandSuggestions.executionIndices(context, builder);
                        return kind.equals("house")
                                ? MapCommandSuggestions.slotsWithHouse(context, builder)
                                : MapCommandSuggestions.slotsWithSeat(context, builder);
                    });
                    // The operation tail hangs under the index node, so a full command reads like
                    // "rotate house 2 <yaw> <pitch>".
                    arguments(index, operation, kind, true);
                    marker.then(index);
                } else arguments(marker, operation, kind, false);
                branch.then(marker);
            }
            root.then(branch);
        }
        // Collects every possible target of the caller's draft and keeps those that
        // EditorTargets.get resolves to a non-null region. It then picks the one with the smallest
        // squared distance to the player, which orders the same way as true distance.
        root.then(literal("nearest").requires(CommandAccess::canInspectEditor).executes(context -> CommandRunner.run(context, "Find nearest marker", () -> {
            CommandSourceStack source = context.getSource();
            ServerPlayer player = source.getPlayerOrException();
            MapAdministrationService admin = CommandManagers.require(source).mapAdmin();
            MapDraft draft = admin.draft(player.getUUID());
            var targets = new ArrayList<EditorTarget>();
            targets.add(EditorTarget.daySpawn());
            targets.add(EditorTarget.meetingArea());
            // One house candidate and one seat candidate are added per player slot; markers not
            // yet placed drop out at the null filter below.
            for (int i = 0; i < draft.playerSlots().size(); i++) {
                targets.add(new EditorTarget(EditorTargetKind.HOUSE, i));
                targets.add(new EditorTarget(EditorTargetKind.SEAT, i));
            }
            for (int i = 0; i < draft.executionPositions().size(); i++) targets.add(new EditorTarget(EditorTargetKind.EXECUTION, i));
            // When the filter leaves nothing, orElseThrow raises an IllegalArgumentException
            // saying no markers have been placed, and nothing is sent.
            EditorTarget nearest = targets.stream().filter(value -> EditorTargets.get(draft, value) != null)
                    .min(Comparator.comparingDouble(value -> {
                        var candidateRegion = EditorTargets.get(draft, value);
                        return player.distanceToSqr(candidateRegion.x(), candidateRegion.y(), candidateRegion.z());
                    })).orElseThrow(() -> new IllegalArgumentException("No markers have been placed."));
            var region = EditorTargets.get(draft, nearest);
            CommandOutput.sendTranslated(source,
                    "command.veiled.maps.marker_details", nearest.validationPath(), region.x(), region.y(), region.z(),
                    region.radius(), region.yaw(), region.pitch());
            // After the details, the whole draft is validated, and only issues whose path starts
            // with this marker's validation path are printed.
            admin.validateDraftReport(player).issues().stream()
                    .filter(issue -> issue.path().startsWith(nearest.validationPath()))
                    .forEach(issue -> CommandOutput.send(source,
                            Component.translatable(issue.translationKey(), issue.arguments().toArray())));
        })));
    }

    /**
     * The generic builder type lets both a literal kind node and an index node receive the same
     * tail. resize needs a radius of at least 0.1, rotate needs a yaw of any float and then a
     * pitch from -90 to 90, and goto and move execute with no further arguments.
     */
    private static <T extends ArgumentBuilder<CommandSourceStack, T>> void arguments(
            T branch, String operation, String kind, boolean indexed) {
        if (operation.equals("resize")) branch.then(argument("radius", DoubleArgumentType.doubleArg(0.1))
                .executes(context -> execute(context, operation, kind, indexed)));
        else if (operation.equals("rotate")) branch.then(argument("yaw", FloatArgumentType.floatArg())
                .then(argument("pitch", FloatArgumentType.floatArg(-90.0F, 90.0F))
                        .executes(context -> execute(context, operation, kind, indexed))));
        else branch.executes(context -> execute(context, operation, kind, indexed));
    }

    /**
     * The default branches below cannot be reached from the tree addTo builds, because kinds and
     * operations come from the same fixed lists.
     */
    private static int execute(CommandContext<CommandSourceStack> context, String operation, String kind, boolean indexed) {
        return CommandRunner.run(context, "Edit marker", () -> {
            ServerPlayer player = context.getSource().getPlayerOrException();
            MapAdministrationService admin = CommandManagers.require(context.getSource()).mapAdmin();
            int index = indexed ? getInteger(context, "index") : 0;
            EditorTarget target = switch (kind) {
                case "day" -> EditorTarget.daySpawn();
                case "meeting" -> EditorTarget.meetingArea();
                case "house" -> new EditorTarget(EditorTargetKind.HOUSE, index);
                case "seat" -> new EditorTarget(EditorTargetKind.SEAT, index);
                case "execution" -> new EditorTarget(EditorTargetKind.EXECUTION, index);
                default -> throw new IllegalArgumentException("Unknown editor target");
            };
            switch (operation) {
                case "goto" -> admin.gotoMarker(player, target);
                case "move" -> admin.moveMarker(player, target);
                // The radius, yaw and pitch are read only in their own cases, since those
                // arguments exist only on the resize and rotate paths.
                case "resize" -> admin.resize(player, target, getDouble(context, "radius"));
                case "rotate" -> admin.rotate(player, target, getFloat(context, "yaw"), getFloat(context, "pitch"));
                default -> throw new IllegalArgumentException("Unknown marker operation");
            }
            // The completion message is sent only if the admin call returned without throwing.
            CommandOutput.sendTranslated(context.getSource(),
                    "command.veiled.maps.marker_complete", target.validationPath());
        });
    }
}
