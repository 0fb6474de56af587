/*
 * Converts a map editing session's status and its map definition into the plain MapEditorView
 * records that MapEditorViewCodec sends to the client. Nullable domain parts stay null through the
 * region and area helpers, slots are numbered by their list position, and each validation issue
 * gets a display category and an editor target taken from its path. It keeps no state: each call
 * builds a fresh view from its arguments.
 */
package net.dornerex.veiled.network;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.dornerex.veiled.config.GameSettingCatalog;
import net.dornerex.veiled.config.GameSettingDefinition;
import net.dornerex.veiled.map.CircularPlayArea;
import net.dornerex.veiled.map.MapDefinition;
import net.dornerex.veiled.map.MapEditorStatus;
import net.dornerex.veiled.map.PlayerSlot;
import net.dornerex.veiled.map.PositionRegion;
import net.dornerex.veiled.network.view.MapEditorAreaView;
import net.dornerex.veiled.network.view.MapEditorIssueView;
import net.dornerex.veiled.network.view.MapEditorRegionView;
import net.dornerex.veiled.network.view.MapEditorSlotView;
import net.dornerex.veiled.network.view.MapEditorVerticalBoundsView;
import net.dornerex.veiled.network.view.MapEditorView;

public final class MapEditorViewProjector {
    private MapEditorViewProjector() {
    }

    /**
     * levelId is supplied by the caller rather than taken from the status.
     */
    public static MapEditorView project(MapEditorStatus status, String levelId) {
        MapDefinition map = status.definition();
        // A slot's index is its position in map.playerSlots(), and that is the number the codec
        // later sends explicitly.
        List<MapEditorSlotView> slots = IntStream.range(0, map.playerSlots().size())
                .mapToObj(index -> {
                    PlayerSlot slot = map.playerSlots().get(index);
                    // A missing house or meeting seat becomes a null region, which the codec
                    // encodes as an absent flag.
                    return new MapEditorSlotView(index, region(slot.house()), region(slot.meetingSeat()));
                })
                .toList();
        // An issue's category is chosen by the first prefix its code matches, in the order
        // acoustic, navigation, world, then position. For example, "map.navigation.blocked" gives
        // "navigation", while a code such as "map.slot.missing" falls through to "definition".
        // Game defaults list every setting in GameSettingCatalog.all(), including those the map
        // leaves unset, each turned into its input form; duplicate setting ids would make
        // Collectors.toMap throw IllegalStateException.
        return new MapEditorView(
                status.sessionId(),
                status.draftRevision(),
                status.viewRevision(),
                map.id(),
                map.displayName(),
                levelId,
                area(map.playArea()),
                map.verticalBounds() == null
                        ? null
                        : new MapEditorVerticalBoundsView(
                                map.verticalBounds().minY(), map.verticalBounds().maxY()),
                region(map.daySpawn()),
                slots,
                map.executionPositions().stream().map(MapEditorViewProjector::region).toList(),
                status.validation().issues().stream()
                        .map(issue -> new MapEditorIssueView(
                                issue.severity(),
                                issue.code(),
                                issue.path(),
                                issue.arguments(),
                                issue.code().startsWith("map.acoustic.")
                                        ? "acoustics"
                                        : issue.code().startsWith("map.navigation.")
                                                ? "navigation"
                                                : issue.code().startsWith("map.world.")
                                                        ? "world"
                                                        : issue.code().startsWith("map.position.")
                                                                ? "geometry"
                                                                : "definition",
                                EditorTargetProjection.fromValidationPath(issue.path()),
                                issue.location()))
                        .toList(),
                region(map.meetingArea()),
                status.dirty(),
                status.canUndo(),
                status.canRedo(),
                GameSettingCatalog.all().stream()
                        .collect(Collectors.toMap(
                                GameSettingDefinition::id,
                                key -> key.inputValue(key.configuredValue(map.gameDefaults())))),
                status.editorNames(),
                status.saving(),
                status.undoAuthor());
    }

    /**
     * The vertical tolerance is taken from the region's target, not from the region itself.
     */
    private static MapEditorRegionView region(PositionRegion value) {
        if (value == null) {
            return null;
        }
        return new MapEditorRegionView(
                value.x(),
                value.y(),
                value.z(),
                value.radius(),
                value.yaw(),
                value.pitch(),
                value.target().verticalTolerance());
    }

    /**
     * Only the centre X/Z and the radius are copied, which matches the three doubles the codec
     * writes.
     */
    private static MapEditorAreaView area(CircularPlayArea value) {
        if (value == null) {
            return null;
        }
        return new MapEditorAreaView(value.centerX(), value.centerZ(), value.radius());
    }
}
