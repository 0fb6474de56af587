/*
 * Defines the stream codec that carries a MapEditorView between sides. It combines inline fields
 * with helper codecs for spatial metadata, panorama references, play areas, translation arguments,
 * issue locations, editor targets, validation evidence and save progress. Write and read walk the
 * same field sequence, so reordering either side misaligns every field after it. Nullable parts
 * use a leading boolean and lists use a var-int count. The reader caps each count through readSize
 * or MapElementCodec.count before allocating.
 */
package net.dornerex.veiled.network.codec.cartography;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dornerex.veiled.map.cartography.editing.CartographyIssueTarget;
import net.dornerex.veiled.map.model.MapKind;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.network.codec.common.IssueLocationCodec;
import net.dornerex.veiled.network.codec.common.SpatialMetadataCodec;
import net.dornerex.veiled.network.codec.common.TranslationArgumentsCodec;
import net.dornerex.veiled.network.payload.setup.map.PanoramaProtocol;
import net.dornerex.veiled.network.view.cartography.CartographyEditorSummary;
import net.dornerex.veiled.network.view.cartography.MapEditorAreaView;
import net.dornerex.veiled.network.view.cartography.MapEditorIssueView;
import net.dornerex.veiled.network.view.cartography.MapEditorRegionView;
import net.dornerex.veiled.network.view.cartography.MapEditorSlotView;
import net.dornerex.veiled.network.view.cartography.MapEditorVerticalBoundsView;
import net.dornerex.veiled.network.view.cartography.MapEditorView;
import net.dornerex.veiled.network.view.cartography.MapPageSummary;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class MapEditorViewCodec {

    /**
     * CODEC is the only public entry point; the private write and read are paired through
     * StreamCodec.of.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MapEditorView> CODEC =
            StreamCodec.of(MapEditorViewCodec::write, MapEditorViewCodec::read);

    private MapEditorViewCodec() {
    }

    private static void write(RegistryFriendlyByteBuf buffer, MapEditorView view) {
        buffer.writeEnum(view.kind());
        SpatialMetadataCodec.write(buffer, view.spatial());
        PanoramaProtocol.writeRef(buffer, view.panorama());
        buffer.writeUUID(view.sessionId());
        buffer.writeVarLong(view.draftRevision());
        buffer.writeVarLong(view.viewRevision());
        buffer.writeUtf(view.mapId());
        buffer.writeUtf(view.displayName());
        buffer.writeUtf(view.levelId());
        // Default game settings travel as key/value string pairs after a count. Read puts them
        // into a HashMap, so a key repeated in the stream keeps its last value.
        buffer.writeVarInt(view.gameDefaults().size());
        view.gameDefaults().forEach((key, value) -> {
            buffer.writeUtf(key);
            buffer.writeUtf(value);
        });
        writeArea(buffer, view.playArea());
        // Vertical bounds are optional; when present they are two fixed-width ints, minY then
        // maxY.
        buffer.writeBoolean(view.verticalBounds() != null);
        if (view.verticalBounds() != null) {
            buffer.writeInt(view.verticalBounds().minY());
            buffer.writeInt(view.verticalBounds().maxY());
        }
        writeRegion(buffer, view.daySpawn());
        writeRegion(buffer, view.meetingArea());
        buffer.writeBoolean(view.dirty());
        buffer.writeBoolean(view.canUndo());
        buffer.writeBoolean(view.canRedo());
        buffer.writeVarInt(view.editorNames().size());
        view.editorNames().forEach(buffer::writeUtf);
        buffer.writeBoolean(view.saving());
        buffer.writeUtf(view.undoAuthor());
        // The cartography summary is flattened inline rather than through its own codec. Read
        // rebuilds CartographyEditorSummary with the base page id and pages ahead of the revision,
        // a different order from the wire.
        buffer.writeBoolean(view.cartography().configured());
        buffer.writeVarLong(view.cartography().revision());
        buffer.writeBoolean(view.cartography().unpublished());
        buffer.writeBoolean(view.cartography().canUndo());
        buffer.writeBoolean(view.cartography().canRedo());
        // Page ids and names are capped at 80 characters on both sides. The page count is capped
        // at 64 only when reading.
        buffer.writeUtf(view.cartography().basePageId(), 80);
        buffer.writeVarInt(view.cartography().pages().size());
        for (var page : view.cartography().pages()) {
            buffer.writeUtf(page.id(), 80);
            buffer.writeUtf(page.displayName(), 80);
        }
        buffer.writeVarInt(view.slots().size());
        for (var slot : view.slots()) {
            buffer.writeVarInt(slot.index());
            writeRegion(buffer, slot.house());
            writeRegion(buffer, slot.seat());
        }
        buffer.writeVarInt(view.executionPositions().size());
        view.executionPositions().forEach(position -> writeRegion(buffer, position));
        buffer.writeVarInt(view.issues().size());
        for (var issue : view.issues()) {
            // Severity is sent by enum name, so read's valueOf throws IllegalArgumentException on
            // a name it does not know.
            buffer.writeUtf(issue.severity().name());
            buffer.writeUtf(issue.code());
            buffer.writeUtf(issue.path());
            TranslationArgumentsCodec.write(buffer, issue.arguments());
            buffer.writeUtf(issue.category());
            buffer.writeBoolean(issue.target() != null);
            if (issue.target() != null) EditorTargetCodec.write(buffer, issue.target());
            IssueLocationCodec.write(buffer, issue.location());
            // The cartography target is optional and, when present, carries page id, object id and
            // section, each capped at 80 characters.
            buffer.writeBoolean(issue.cartography() != null);
            if (issue.cartography() != null) {
                buffer.writeUtf(issue.cartography().pageId(), 80);
                buffer.writeUtf(issue.cartography().objectId(), 80);
                buffer.writeUtf(issue.cartography().section(), 80);
            }
        }
        // The issue count is not sent again. Write passes view.issues().size() and read passes the
        // size of the list it just decoded, so the per-issue evidence lines up with that list.
        EditorValidationEvidenceCodec.write(buffer, view.evidence(), view.issues().size());
        buffer.writeBoolean(view.saveProgress() != null);
        if (view.saveProgress() != null) EditorSaveProgressCodec.write(buffer, view.saveProgress());
    }

    private static MapEditorView read(RegistryFriendlyByteBuf buffer) {
        var kind = buffer.readEnum(MapKind.class);
        var spatial = SpatialMetadataCodec.read(buffer);
        var panorama = PanoramaProtocol.readRef(buffer);
        var sessionId = buffer.readUUID();
        var draftRevision = buffer.readVarLong();
        var viewRevision = buffer.readVarLong();
        var mapId = buffer.readUtf();
        var displayName = buffer.readUtf();
        var levelId = buffer.readUtf();
        // Counts go through readSize, which allows 0 to 256. A count of 300 throws before any list
        // is allocated.
        var settingCount = readSize(buffer);
        Map<String, String> gameDefaults = new HashMap<>();
        for (var index = 0; index < settingCount; index++) {
            gameDefaults.put(buffer.readUtf(), buffer.readUtf());
        }
        var area = readArea(buffer);
        // Java evaluates constructor arguments left to right, so minY is read before maxY,
        // matching write.
        var vertical = buffer.readBoolean() ?
                new MapEditorVerticalBoundsView(buffer.readInt(), buffer.readInt()) : null;
        var day = readRegion(buffer);
        var meeting = readRegion(buffer);
        var dirty = buffer.readBoolean();
        var canUndo = buffer.readBoolean();
        var canRedo = buffer.readBoolean();
        var editorCount = readSize(buffer);
        List<String> editors = new ArrayList<>(editorCount);
        for (var index = 0; index < editorCount; index++) editors.add(buffer.readUtf());
        var saving = buffer.readBoolean();
        var undoAuthor = buffer.readUtf();
        var configured = buffer.readBoolean();
        var cartographyRevision = buffer.readVarLong();
        var unpublished = buffer.readBoolean();
        var canUndoCartography = buffer.readBoolean();
        var canRedoCartography = buffer.readBoolean();
        var base = buffer.readUtf(80);
        // The page count uses a limit of 64 here instead of readSize's 256.
        var pageCount = MapElementCodec.count(buffer, 64);
        List<MapPageSummary> pages = new ArrayList<>(pageCount);
        for (var index = 0; index < pageCount; index++) {
            pages.add(new MapPageSummary(buffer.readUtf(80), buffer.readUtf(80)));
        }
        var slotCount = readSize(buffer);
        List<MapEditorSlotView> slots = new ArrayList<>(slotCount);
        for (var index = 0; index < slotCount; index++) {
            // Left-to-right argument evaluation reads the index, then house, then seat, the same
            // order write uses.
            slots.add(new MapEditorSlotView(
                    buffer.readVarInt(), readRegion(buffer), readRegion(buffer)
            ));
        }
        var executionCount = readSize(buffer);
        List<MapEditorRegionView> executions = new ArrayList<>(executionCount);
        for (var index = 0; index < executionCount; index++) executions.add(readRegion(buffer));
        var issueCount = readSize(buffer);
        List<MapEditorIssueView> issues = new ArrayList<>(issueCount);
        for (var index = 0; index < issueCount; index++) {
            var severity = IssueSeverity.valueOf(buffer.readUtf());
            var code = buffer.readUtf();
            var path = buffer.readUtf();
            var arguments = TranslationArgumentsCodec.read(buffer);
            var category = buffer.readUtf();
            var target = buffer.readBoolean() ? EditorTargetCodec.read(buffer) : null;
            var location = IssueLocationCodec.read(buffer);
            // The three strings are read as page id, object id and section, in write's order.
            var cartographyTarget = buffer.readBoolean() ?
                    new CartographyIssueTarget(
                            buffer.readUtf(80), buffer.readUtf(80), buffer.readUtf(80)
                    ) : null;
            issues.add(new MapEditorIssueView(
                    severity, code, path, arguments, category, target, location, cartographyTarget
            ));
        }
        var evidence = EditorValidationEvidenceCodec.read(buffer, issues.size());
        var progress = buffer.readBoolean() ? EditorSaveProgressCodec.read(buffer) : null;
        // The constructor's parameter order differs from the wire order, so each local must be
        // matched to its parameter by meaning, not by position in the stream.
        return new MapEditorView(
                sessionId, draftRevision, viewRevision, mapId, displayName, levelId, area, vertical,
                day, slots, executions, issues, meeting, dirty, canUndo, canRedo, gameDefaults,
                editors, saving, undoAuthor, new CartographyEditorSummary(
                        configured, base, pages, cartographyRevision, unpublished,
                        canUndoCartography, canRedoCartography
                ), kind, spatial, panorama, evidence, progress
        );
    }

    /**
     * A present region costs 49 bytes: the flag (1) plus x, y, z, radius and vertical tolerance as
     * doubles (40) plus yaw and pitch as floats (8). A null region costs only the false flag.
     */
    private static void writeRegion(RegistryFriendlyByteBuf buffer, MapEditorRegionView region) {
        buffer.writeBoolean(region != null);
        if (region == null) return;
        buffer.writeDouble(region.x());
        buffer.writeDouble(region.y());
        buffer.writeDouble(region.z());
        buffer.writeDouble(region.radius());
        buffer.writeFloat(region.yaw());
        buffer.writeFloat(region.pitch());
        buffer.writeDouble(region.verticalTolerance());
    }

    /**
     * The reads follow writeRegion's order: four doubles, two floats, then the vertical tolerance
     * double.
     */
    private static MapEditorRegionView readRegion(RegistryFriendlyByteBuf buffer) {
        if (!buffer.readBoolean()) return null;
        return new MapEditorRegionView(
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readFloat(), buffer.readFloat(), buffer.readDouble()
        );
    }

    /**
     * A play area is sent as its shape alone through PlayAreaCodec, behind a presence flag.
     */
    private static void writeArea(RegistryFriendlyByteBuf buffer, MapEditorAreaView area) {
        buffer.writeBoolean(area != null);
        if (area == null) return;
        PlayAreaCodec.write(buffer, area.shape());
    }

    private static MapEditorAreaView readArea(RegistryFriendlyByteBuf buffer) {
        if (!buffer.readBoolean()) return null;
        return new MapEditorAreaView(PlayAreaCodec.read(buffer));
    }

    /**
     * Shared bound for settings, editors, slots, execution positions and issues. It rejects
     * negative values as well as values above 256.
     */
    private static int readSize(RegistryFriendlyByteBuf buffer) {
        var size = buffer.readVarInt();
        if (size < 0 || size > 256) throw new IllegalArgumentException("Invalid editor view list size");
        return size;
    }
}
