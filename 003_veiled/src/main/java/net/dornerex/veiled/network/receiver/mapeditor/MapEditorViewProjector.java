/*
 * Turns a MapEditorStatus and a level name into the MapEditorView record sent to the editing
 * client, converting definition geometry into view types. Player slots are numbered by their list
 * position. Each validation issue gets a category plus editor and cartography targets resolved
 * from its path. Game settings are listed with their input values except on lobby maps.
 * Cartography is summarised as page ids and names, or marked unavailable when the definition has
 * none.
 */
package net.dornerex.veiled.network.receiver.mapeditor;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.dornerex.veiled.config.settings.GameSettingCatalog;
import net.dornerex.veiled.config.settings.GameSettingDefinition;
import net.dornerex.veiled.map.authoring.MapEditorStatus;
import net.dornerex.veiled.map.authoring.target.EditorTargetProjection;
import net.dornerex.veiled.map.cartography.editing.CartographyIssueTarget;
import net.dornerex.veiled.map.model.MapKind;
import net.dornerex.veiled.map.model.geometry.PlayArea;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.network.view.cartography.CartographyEditorSummary;
import net.dornerex.veiled.network.view.cartography.MapEditorAreaView;
import net.dornerex.veiled.network.view.cartography.MapEditorIssueView;
import net.dornerex.veiled.network.view.cartography.MapEditorRegionView;
import net.dornerex.veiled.network.view.cartography.MapEditorSlotView;
import net.dornerex.veiled.network.view.cartography.MapEditorVerticalBoundsView;
import net.dornerex.veiled.network.view.cartography.MapEditorView;
import net.dornerex.veiled.network.view.cartography.MapPageSummary;

public final class MapEditorViewProjector {
    private MapEditorViewProjector() {
    }

    /**
     * Treats the cartography as having no unpublished changes.
     */
    public static MapEditorView project(MapEditorStatus status, String level) {
        return project(status, level, false);
    }

    public static MapEditorView project(MapEditorStatus status, String level, boolean hasUnpublishedCartographyChanges) {
        var definition = status.definition();
        // The slot index is the slot's position in playerSlots, so reordering that list changes
        // which index the client sees for a slot.
        var slots = IntStream.range(0, definition.playerSlots().size())
                .mapToObj(index -> {
                    var slot = definition.playerSlots().get(index);
                    return new MapEditorSlotView(index, region(slot.house()), region(slot.meetingSeat()));
                })
                .toList();
        // Issue categories are checked in this prefix order: acoustics, navigation, cartography,
        // world, geometry. The first match wins, and any other code falls back to "definition".
        // For example, "map.position.x" becomes geometry. Lobby maps get an empty settings map.
        // For other kinds, Collectors.toMap builds the map from every catalogue setting and throws
        // if two settings share an id. Null vertical bounds and null cartography become null and
        // the unavailable summary respectively.
        return new MapEditorView(status.sessionId(), status.draftRevision(), status.viewRevision(), definition.id(),
                definition.displayName(), level, area(definition.playArea()),
                definition.verticalBounds() == null ? null : new MapEditorVerticalBoundsView(
                        definition.verticalBounds().minY(), definition.verticalBounds().maxY()),
                region(definition.daySpawn()), slots,
                definition.executionPositions().stream().map(MapEditorViewProjector::region).toList(),
                // Issues are grouped into categories by their code prefix
                status.validation().issues().stream().map(issue -> new MapEditorIssueView(issue.severity(),
                        issue.code(), issue.path(), issue.arguments(), issue.code().startsWith("map.acoustic.") ? "acoustics"
                        : issue.code().startsWith("map.navigation.") ? "navigation" : issue.code().startsWith("cartography.")
                        ? "cartography" : issue.code().startsWith("map.world.") ? "world"
                        : issue.code().startsWith("map.position.") ? "geometry" : "definition",
                        EditorTargetProjection.fromValidationPath(issue.path()), issue.location(),
                        CartographyIssueTarget.resolve(definition.cartography(), issue.path()))).toList(),
                region(definition.meetingArea()), status.dirty(), status.canUndo(), status.canRedo(),
                definition.kind() == MapKind.LOBBY
                ? Map.of()
                : GameSettingCatalog.all().stream().collect(Collectors.toMap(GameSettingDefinition::id,
                        setting -> setting.inputValue(setting.configuredValue(definition.gameDefaults())))),
                status.editorNames(), status.saving(), status.undoAuthor(),
                definition.cartography() == null
                        ? CartographyEditorSummary.unavailable()
                        : new CartographyEditorSummary(true, definition.cartography().basePageId(),
                        definition.cartography().pages().stream().map(page -> new MapPageSummary(
                                page.id(), page.displayName())).toList(),
                        status.cartographyRevision(), hasUnpublishedCartographyChanges, status.canUndoCartography(),
                        status.canRedoCartography()), definition.kind(), definition.spatial(), definition.panorama(),
                status.evidence(), status.saveProgress());
    }

    /**
     * Null passes through as null. Otherwise the position, radius, yaw and pitch are copied, plus
     * the vertical tolerance taken from the region's target, so the target must be non-null.
     */
    private static MapEditorRegionView region(PositionRegion region) {
        if (region == null)
            return null;
        return new MapEditorRegionView(region.x(), region.y(), region.z(), region.radius(), region.yaw(),
                region.pitch(), region.target().verticalTolerance());
    }

    /**
     * Null passes through as null. Otherwise the whole play area is wrapped in its view type.
     */
    private static MapEditorAreaView area(PlayArea area) {
        if (area == null)
            return null;
        return new MapEditorAreaView(area);
    }

}
