/*
 * Serialises the map editor snapshot that the server sends to an editing administrator, one field
 * at a time in a fixed order that read must repeat exactly. Nullable parts such as the play area,
 * vertical bounds, each region, and an issue's target and location get a leading boolean presence
 * flag, and every collection gets a varint count. read checks each count through readSize and
 * collects the fields into locals first, because the MapEditorView constructor takes them in a
 * different order from the wire. The private writeRegion/readRegion, writeArea/readArea and
 * writeTarget/readTarget pairs must stay symmetric.
 */
package net.dornerex.veiled.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.map.EditorTarget;
import net.dornerex.veiled.map.EditorTargetKind;
import net.dornerex.veiled.map.validation.IssueLocation;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.network.view.MapEditorAreaView;
import net.dornerex.veiled.network.view.MapEditorIssueView;
import net.dornerex.veiled.network.view.MapEditorRegionView;
import net.dornerex.veiled.network.view.MapEditorSlotView;
import net.dornerex.veiled.network.view.MapEditorVerticalBoundsView;
import net.dornerex.veiled.network.view.MapEditorView;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class MapEditorViewCodec {
    public static final StreamCodec<RegistryFriendlyByteBuf, MapEditorView> CODEC =
            StreamCodec.of(MapEditorViewCodec::write, MapEditorViewCodec::read);

    private MapEditorViewCodec() {
    }

    /**
     * Wire order is session id, two revisions, map id, display name, level id, game defaults, play
     * area, vertical bounds, day spawn, meeting area, three state flags, editor names, saving
     * flag, undo author, slots, execution positions and issues.
     */
    private static void write(RegistryFriendlyByteBuf buffer, MapEditorView view) {
        buffer.writeUUID(view.sessionId());
        buffer.writeVarLong(view.draftRevision());
        buffer.writeVarLong(view.viewRevision());
        buffer.writeUtf(view.mapId());
        buffer.writeUtf(view.displayName());
        buffer.writeUtf(view.levelId());
        // Each default goes out as a key followed by its value. The source map's iteration order
        // does not matter, because read puts the pairs into a HashMap.
        buffer.writeVarInt(view.gameDefaults().size());
        view.gameDefaults().forEach((key, value) -> {
            buffer.writeUtf(key);
            buffer.writeUtf(value);
        });
        writeArea(buffer, view.playArea());
        buffer.writeBoolean(view.verticalBounds() != null);
        if (view.verticalBounds() != null) {
            // writeInt sends a fixed four bytes per bound, so a negative Y costs the same as a
            // positive one.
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
        buffer.writeVarInt(view.slots().size());
        for (MapEditorSlotView slot : view.slots()) {
            // The slot index is sent explicitly rather than implied by list position, and it is
            // followed by the house and then the seat, either of which may be null.
            buffer.writeVarInt(slot.index());
            writeRegion(buffer, slot.house());
            writeRegion(buffer, slot.seat());
        }
        buffer.writeVarInt(view.executionPositions().size());
        view.executionPositions().forEach(region -> writeRegion(buffer, region));
        buffer.writeVarInt(view.issues().size());
        for (MapEditorIssueView issue : view.issues()) {
            // Severity travels as the constant's name rather than its ordinal. Renaming an
            // IssueSeverity constant breaks decoding, because valueOf throws on an unknown name,
            // while reordering the constants does not.
            buffer.writeUtf(issue.severity().name());
            buffer.writeUtf(issue.code());
            buffer.writeUtf(issue.path());
            TranslationArgumentsCodec.write(buffer, issue.arguments());
            buffer.writeUtf(issue.category());
            buffer.writeBoolean(issue.target() != null);
            if (issue.target() != null) {
                writeTarget(buffer, issue.target());
            }
            buffer.writeBoolean(issue.location() != null);
            if (issue.location() != null) {
                buffer.writeInt(issue.location().x());
                buffer.writeInt(issue.location().y());
                buffer.writeInt(issue.location().z());
            }
        }
    }

    /**
     * Each local is read in wire order, and then all of them are passed to the constructor in its
     * own order.
     */
    private static MapEditorView read(RegistryFriendlyByteBuf buffer) {
        UUID sessionId = buffer.readUUID();
        long draftRevision = buffer.readVarLong();
        long viewRevision = buffer.readVarLong();
        String mapId = buffer.readUtf();
        String displayName = buffer.readUtf();
        String levelId = buffer.readUtf();
        int settingCount = readSize(buffer);
        Map<String, String> gameDefaults = new HashMap<>();
        for (int index = 0; index < settingCount; ++index) {
            // The key read runs before the value read because arguments are evaluated from left to
            // right. A repeated key keeps its last value.
            gameDefaults.put(buffer.readUtf(), buffer.readUtf());
        }
        MapEditorAreaView area = readArea(buffer);
        MapEditorVerticalBoundsView vertical =
                buffer.readBoolean() ? new MapEditorVerticalBoundsView(buffer.readInt(), buffer.readInt()) : null;
        MapEditorRegionView day = readRegion(buffer);
        MapEditorRegionView meeting = readRegion(buffer);
        boolean dirty = buffer.readBoolean();
        boolean canUndo = buffer.readBoolean();
        boolean canRedo = buffer.readBoolean();
        int editorCount = readSize(buffer);
        List<String> editors = new ArrayList<>(editorCount);
        for (int i = 0; i < editorCount; ++i) {
            editors.add(buffer.readUtf());
        }
        boolean saving = buffer.readBoolean();
        String undoAuthor = buffer.readUtf();
        int slotCount = readSize(buffer);
        List<MapEditorSlotView> slots = new ArrayList<>(slotCount);
        for (int index = 0; index < slotCount; ++index) {
            slots.add(new MapEditorSlotView(
                    buffer.readVarInt(), readRegion(buffer), readRegion(buffer)));
        }
        int executionCount = readSize(buffer);
        List<MapEditorRegionView> executions = new ArrayList<>(executionCount);
        for (int index = 0; index < executionCount; ++index) {
            executions.add(readRegion(buffer));
        }
        int issueCount = readSize(buffer);
        List<MapEditorIssueView> issues = new ArrayList<>(issueCount);
        for (int index = 0; index < issueCount; ++index) {
            // Throws IllegalArgumentException when the name has no matching constant.
            IssueSeverity severity = IssueSeverity.valueOf(buffer.readUtf());
            String code = buffer.readUtf();
            String path = buffer.readUtf();
            List<String> arguments = TranslationArgumentsCodec.read(buffer);
            String category = buffer.readUtf();
            EditorTarget target = buffer.readBoolean() ? readTarget(buffer) : null;
            IssueLocation location =
                    buffer.readBoolean() ? new IssueLocation(buffer.readInt(), buffer.readInt(), buffer.readInt()) : null;
            issues.add(new MapEditorIssueView(
                    severity, code, path, arguments, category, target, location));
        }
        // The constructor order differs from the wire: day spawn is followed by slots, executions
        // and issues, and meeting area comes only after those.
        return new MapEditorView(
                sessionId,
                draftRevision,
                viewRevision,
                mapId,
                displayName,
                levelId,
                area,
                vertical,
                day,
                slots,
                executions,
                issues,
                meeting,
                dirty,
                canUndo,
                canRedo,
                gameDefaults,
                editors,
                saving,
                undoAuthor);
    }

    /**
     * A present region costs 49 bytes: a 1-byte flag, five 8-byte doubles (x, y, z, radius and
     * vertical tolerance) and two 4-byte floats (yaw and pitch). A null region costs only the
     * flag.
     */
    private static void writeRegion(RegistryFriendlyByteBuf buffer, MapEditorRegionView region) {
        buffer.writeBoolean(region != null);
        if (region == null) {
            return;
        }
        buffer.writeDouble(region.x());
        buffer.writeDouble(region.y());
        buffer.writeDouble(region.z());
        buffer.writeDouble(region.radius());
        buffer.writeFloat(region.yaw());
        buffer.writeFloat(region.pitch());
        buffer.writeDouble(region.verticalTolerance());
    }

    private static MapEditorRegionView readRegion(RegistryFriendlyByteBuf buffer) {
        if (!buffer.readBoolean()) {
            return null;
        }
        return new MapEditorRegionView(
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readDouble());
    }

    /**
     * Only the horizontal centre and radius are sent, so a present area takes 25 bytes: a flag and
     * three doubles.
     */
    private static void writeArea(RegistryFriendlyByteBuf buffer, MapEditorAreaView area) {
        buffer.writeBoolean(area != null);
        if (area == null) {
            return;
        }
        buffer.writeDouble(area.centerX());
        buffer.writeDouble(area.centerZ());
        buffer.writeDouble(area.radius());
    }

    private static MapEditorAreaView readArea(RegistryFriendlyByteBuf buffer) {
        if (!buffer.readBoolean()) {
            return null;
        }
        return new MapEditorAreaView(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    /**
     * Every collection on read, including the game defaults map, is limited to 256 entries. write
     * does not check this, so a view with, say, 300 issues would encode and then fail here on
     * decode.
     */
    private static int readSize(RegistryFriendlyByteBuf buffer) {
        int size = buffer.readVarInt();
        if (size < 0 || size > 256) {
            throw new IllegalArgumentException("Invalid editor view list size");
        }
        return size;
    }

    /**
     * The index is written only for kinds whose indexed() is true; for other kinds readTarget
     * fills in 0, so any index those targets hold is not carried across.
     */
    private static void writeTarget(RegistryFriendlyByteBuf buffer, EditorTarget target) {
        buffer.writeEnum(target.kind());
        if (target.kind().indexed()) {
            buffer.writeVarInt(target.index());
        }
    }

    private static EditorTarget readTarget(RegistryFriendlyByteBuf buffer) {
        EditorTargetKind kind = buffer.readEnum(EditorTargetKind.class);
        return new EditorTarget(kind, kind.indexed() ? buffer.readVarInt() : 0);
    }
}
