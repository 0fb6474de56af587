/*
 * Builds the Brigadier subtree for editing the markers of a player's map draft. For goto, move,
 * resize and rotate it adds one literal per marker kind, with an index argument only for house,
 * seat and execution, and routes every leaf to the shared execute method. That method turns the
 * strings back into an EditorTarget and calls the matching MapAdministrationService method. A
 * separate "nearest" command scans the draft's markers, picks the closest placed one by squared
 * distance, prints its details and the validation issues under its path. Both paths read marker
 * regions through targetRegion.
 */
package net.dornerex.veiled.command;

import static com.mojang.brigadier.arguments.DoubleArgumentType.doubleArg;
import static com.mojang.brigadier.arguments.DoubleArgumentType.getDouble;
import static com.mojang.brigadier.arguments.FloatArgumentType.floatArg;
import static com.mojang.brigadier.arguments.FloatArgumentType.getFloat;
import static com.mojang.brigadier.arguments.IntegerArgumentType.getInteger;
import static com.mojang.brigadier.arguments.IntegerArgumentType.integer;
import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.dornerex.veiled.map.EditorTarget;
import net.dornerex.veiled.map.EditorTargetKind;
import net.dornerex.veiled.map.MapAdministrationService;
import net.dornerex.veiled.map.MapDraft;
import net.dornerex.veiled.map.PositionRegion;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

final class MapMarkerCommands {
    private MapMarkerCommands() {
    }

    static void addTo(LiteralArgumentBuilder<CommandSourceStack> root) {
        // The permission check is chosen per operation: goto uses canInspectEditor, and the three
        // editing operations use canModifyEditor. The lambdas below capture this loop's own
        // operation and kind strings.
        for (String operation : List.of("goto", "move", "resize", "rotate")) {
            LiteralArgumentBuilder<CommandSourceStack> branch = literal(operation)
                    .requires(operation.equals("goto") ? CommandAccess::canInspectEditor : CommandAccess::canModifyEditor);
            for (String kind : List.of("day", "meeting", "house", "seat", "execution")) {
                LiteralArgumentBuilder<CommandSourceStack> marker = literal(kind);
                // Day spawn and meeting area come from static EditorTarget factories with no
                // index, so they get no index argument. House and seat are per player slot, and
                // execution is per execution position, so those need one.
                boolean indexed = !kind.equals("day") && !kind.equals("meeting");
                if (indexed) {
                    // integer(0) rejects negative indices at parse time; the upper bound is not
                    // checked in this class.
                    RequiredArgumentBuilder<CommandSourceStack, Integer> index = argument("index", integer(0));
                    // Picks a suggestion provider by kind: executionIndices for execution,
                    // slotsWithHouse for house, slotsWithSeat for seat.
                    index.suggests((context, suggestions) -> kind.equals("execution")
                            ? MapCommandSuggestions.executionIndices(context, suggestions)
                            : (kind.equals("house")
                                    ? MapCommandSuggestions.slotsWithHouse(context, suggestions)
                                    : MapCommandSuggestions.slotsWithSeat(context, suggestions)));
                    // For indexed kinds the trailing arguments hang off the index node, giving
                    // paths such as "resize house 2 <radius>". For day and meeting they attach
                    // straight to the kind literal.
                    arguments(index, operation, kind, true);
                    marker.then(index);
                } else {
                    arguments(marker, operation, kind, false);
                }
                branch.then(marker);
            }
            root.then(branch);
        }

        root.then(literal("nearest")
                .requires(CommandAccess::canInspectEditor)
                .executes(context -> CommandRunner.run(context, "Find nearest marker", () -> {
                    CommandSourceStack source = context.getSource();
                    ServerPlayer player = source.getPlayerOrException();
                    MapAdministrationService admin = CommandManagers.require(source).mapAdmin();
                    MapDraft draft = admin.draft(player.getUUID());
                    // The candidate list holds day spawn, meeting area, a house and a seat per
                    // player slot, and one entry per execution position. A draft with 3 slots and
                    // 2 execution positions gives 2 + 6 + 2 = 10 candidates.
                    ArrayList<EditorTarget> targets = new ArrayList<>();
                    targets.add(EditorTarget.daySpawn());
                    targets.add(EditorTarget.meetingArea());
                    for (int i = 0; i < draft.playerSlots().size(); i++) {
                        targets.add(new EditorTarget(EditorTargetKind.HOUSE, i));
                        targets.add(new EditorTarget(EditorTargetKind.SEAT, i));
                    }
                    for (int i = 0; i < draft.executionPositions().size(); i++) {
                        targets.add(new EditorTarget(EditorTargetKind.EXECUTION, i));
                    }
                    // Targets whose region is null are dropped before comparing, because the
                    // comparator reads the region's coordinates. If nothing remains, orElseThrow
                    // ends the command with the "No markers" exception.
                    EditorTarget nearestTarget = targets.stream()
                            .filter(value -> targetRegion(draft, value) != null)
                            .min(Comparator.comparingDouble(value -> {
                                PositionRegion candidateRegion = targetRegion(draft, value);
                                // Squared distance orders candidates the same way as real
                                // distance, so no square root is needed. The region is looked up
                                // again on every comparison.
                                return player.distanceToSqr(candidateRegion.x(), candidateRegion.y(), candidateRegion.z());
                            }))
                            .orElseThrow(() -> new IllegalArgumentException("No markers have been placed."));
                    // The stream yields only the target, so its region is fetched once more for
                    // the output.
                    PositionRegion region = targetRegion(draft, nearestTarget);
                    CommandOutput.sendTranslated(source, "command.veiled.maps.marker_details",
                            nearestTarget.validationPath(), region.x(), region.y(), region.z(),
                            region.radius(), region.yaw(), region.pitch());
                    // Runs a full draft validation and keeps issues whose path starts with the
                    // marker's validationPath, so issues nested under that marker are listed too.
                    admin.validateDraftReport(player).issues().stream()
                            .filter(issue -> issue.path().startsWith(nearestTarget.validationPath()))
                            .forEach(issue -> CommandOutput.send(source, Component.translatable(
                                    issue.translationKey(), issue.arguments().toArray())));
                })));
    }

    /**
     * Maps a target to its region in the draft; house and seat both read from playerSlots at the
     * target's index. An index beyond the list makes List.get throw IndexOutOfBoundsException. A
     * null result means an unplaced marker to the nearest command.
     */
    private static PositionRegion targetRegion(MapDraft draft, EditorTarget target) {
        return switch (target.kind()) {
            case DAY_SPAWN -> draft.daySpawn();
            case MEETING_AREA -> draft.meetingArea();
            case HOUSE -> draft.playerSlots().get(target.index()).house();
            case SEAT -> draft.playerSlots().get(target.index()).meetingSeat();
            case EXECUTION -> draft.executionPositions().get(target.index());
        };
    }

    /**
     * Attaches each operation's trailing arguments and executor to branch. It is generic over the
     * builder type so it works for both the kind literal and the index argument node. resize takes
     * a radius of at least 0.1, and rotate takes any yaw plus a pitch that must lie in -90..90 or
     * parsing fails. goto and move execute on branch itself.
     */
    private static <T extends ArgumentBuilder<CommandSourceStack, T>> void arguments(
            T branch,
            String operation,
            String kind,
            boolean indexed
    ) {
        if (operation.equals("resize")) {
            branch.then(argument("radius", doubleArg(0.1))
                    .executes(context -> execute(context, operation, kind, indexed)));
        } else if (operation.equals("rotate")) {
            branch.then(argument("yaw", floatArg())
                    .then(argument("pitch", floatArg(-90.0f, 90.0f))
                            .executes(context -> execute(context, operation, kind, indexed))));
        } else {
            branch.executes(context -> execute(context, operation, kind, indexed));
        }
    }

    /**
     * Shared executor for every marker leaf. The index is read only when indexed is true, because
     * getInteger throws if the argument is absent; day and meeting use 0, which their factories
     * ignore. The default branches match no string that addTo registers. A completion message with
     * the target's validation path follows only if the service call returns normally.
     */
    private static int execute(
            CommandContext<CommandSourceStack> context,
            String operation,
            String kind,
            boolean indexed
    ) {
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
                case "resize" -> admin.resize(player, target, getDouble(context, "radius"));
                case "rotate" -> admin.rotate(player, target, getFloat(context, "yaw"), getFloat(context, "pitch"));
                default -> throw new IllegalArgumentException("Unknown marker operation");
            }
            CommandOutput.sendTranslated(context.getSource(), "command.veiled.maps.marker_complete", target.validationPath());
        });
    }
}
