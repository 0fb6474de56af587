/*
 * Serializes one map editor action together with a session id and a revision number. The encoder
 * writes the session id, then the revision as a var-long, then a Kind tag chosen by pattern
 * matching on the action's type, followed by only the fields that action carries. The decoder
 * reads the tag and rebuilds the matching action from the same fields in the same order. Targets
 * go through writeTarget and readTarget, which send an index only for indexed target kinds. Kind
 * is private and serves only as the wire tag.
 */
package net.dornerex.veiled.network.payload;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.map.EditorTarget;
import net.dornerex.veiled.map.EditorTargetKind;
import net.dornerex.veiled.map.MapEditorAction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record MapEditorActionPayload(UUID sessionId, long revision, MapEditorAction action) implements CustomPacketPayload {
    public static final Type<MapEditorActionPayload> TYPE = new Type<>(Veiled.id("map_editor_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MapEditorActionPayload> CODEC =
        StreamCodec.of((buffer, payload) -> write(buffer, payload), buffer -> read(buffer));

    /**
     * Tags are written with writeEnum as their ordinal, so the order of these constants is the
     * wire format. Inserting or reordering constants shifts the meaning of every later tag, while
     * appending at the end keeps existing tags. The order in which the switch cases below are
     * written does not matter, because cases match by constant, not by position.
     */
    private enum Kind {
        PLACE,
        GOTO,
        RESIZE,
        VERTICAL_TOLERANCE,
        ROTATE,
        UNDO,
        REDO,
        ADD_SLOT,
        INSERT_SLOT,
        REMOVE_SLOT,
        MOVE_SLOT,
        SWAP_SLOTS,
        ADD_EXECUTION,
        REMOVE_EXECUTION,
        SAVE,
        SAVE_AND_EXIT,
        CANCEL,
        CLEAR,
        SET_PLAY_AREA_RADIUS,
        SET_PLAY_AREA_CENTER,
        SET_DISPLAY_NAME,
        SET_GAME_DEFAULT,
        SAVE_DRAFT,
        INSPECT_ACOUSTIC,
        SET_VERTICAL_BOUNDS,
        FIT_VERTICAL_BOUNDS,
        SAVE_DRAFT_AND_EXIT,
        EXIT
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The pattern switch has to cover every MapEditorAction type to compile, so adding an action
     * type forces a new case here. Each case must write exactly the fields that its case in read
     * consumes, or every later field is misread. A null action makes the switch throw
     * NullPointerException.
     */
    private static void write(RegistryFriendlyByteBuf buffer, MapEditorActionPayload payload) {
        // The session id and the revision always come first, before the tag, in both write and
        // read.
        buffer.writeUUID(payload.sessionId());
        buffer.writeVarLong(payload.revision());
        switch (payload.action()) {
            // Actions that carry a target write the tag first and then the target, because the
            // reader needs the tag to know that a target follows.
            case MapEditorAction.Place action -> {
                buffer.writeEnum(Kind.PLACE);
                writeTarget(buffer, action.target());
            }
            case MapEditorAction.Clear action -> {
                buffer.writeEnum(Kind.CLEAR);
                writeTarget(buffer, action.target());
            }
            case MapEditorAction.SetPlayAreaRadius action -> {
                buffer.writeEnum(Kind.SET_PLAY_AREA_RADIUS);
                buffer.writeDouble(action.radius());
            }
            // This action carries no fields, so only its tag is written.
            case MapEditorAction.SetPlayAreaCenter ignored ->
                buffer.writeEnum(Kind.SET_PLAY_AREA_CENTER);
            case MapEditorAction.SetVerticalBounds action -> {
                buffer.writeEnum(Kind.SET_VERTICAL_BOUNDS);
                // Min and max go as fixed four-byte ints, min first, matching the reader's
                // argument order.
                buffer.writeInt(action.minY());
                buffer.writeInt(action.maxY());
            }
            case MapEditorAction.SetDisplayName action -> {
                buffer.writeEnum(Kind.SET_DISPLAY_NAME);
                // The reader caps the name at 256 characters, so a longer name written here would
                // fail to decode on the other side.
                buffer.writeUtf(action.name());
            }
            case MapEditorAction.SetGameDefault action -> {
                buffer.writeEnum(Kind.SET_GAME_DEFAULT);
                // The setting key is written before the value. The reader caps the key at 64
                // characters and the value at 256.
                buffer.writeUtf(action.setting());
                buffer.writeUtf(action.value());
            }
            case MapEditorAction.Goto action -> {
                buffer.writeEnum(Kind.GOTO);
                writeTarget(buffer, action.target());
            }
            case MapEditorAction.Resize action -> {
                buffer.writeEnum(Kind.RESIZE);
                writeTarget(buffer, action.target());
                // The target comes before the radius. The reader relies on left-to-right argument
                // evaluation to read them in that order.
                buffer.writeDouble(action.radius());
            }
            case MapEditorAction.SetVerticalTolerance action -> {
                buffer.writeEnum(Kind.VERTICAL_TOLERANCE);
                writeTarget(buffer, action.target());
                buffer.writeDouble(action.tolerance());
            }
            case MapEditorAction.Rotate action -> {
                buffer.writeEnum(Kind.ROTATE);
                writeTarget(buffer, action.target());
                // Yaw and then pitch are written as four-byte floats. Swapping them on either side
                // would silently exchange the two angles.
                buffer.writeFloat(action.yaw());
                buffer.writeFloat(action.pitch());
            }
            // These actions have no fields, so each sends only its tag.
            case MapEditorAction.Undo ignored -> buffer.writeEnum(Kind.UNDO);
            case MapEditorAction.Redo ignored -> buffer.writeEnum(Kind.REDO);
            case MapEditorAction.AddSlot ignored -> buffer.writeEnum(Kind.ADD_SLOT);
            case MapEditorAction.InsertSlot action -> {
                buffer.writeEnum(Kind.INSERT_SLOT);
                // Slot indexes go as var-ints, so indexes under 128 take one byte.
                buffer.writeVarInt(action.index());
            }
            case MapEditorAction.RemoveSlot action -> {
                buffer.writeEnum(Kind.REMOVE_SLOT);
                buffer.writeVarInt(action.index());
            }
            case MapEditorAction.MoveSlot action -> {
                buffer.writeEnum(Kind.MOVE_SLOT);
                // The source index is written before the destination, and MoveSlot is rebuilt with
                // them in that order.
                buffer.writeVarInt(action.from());
                buffer.writeVarInt(action.to());
            }
            case MapEditorAction.SwapSlots action -> {
                buffer.writeEnum(Kind.SWAP_SLOTS);
                buffer.writeVarInt(action.first());
                buffer.writeVarInt(action.second());
            }
            case MapEditorAction.AddExecution action -> {
                buffer.writeEnum(Kind.ADD_EXECUTION);
                buffer.writeDouble(action.radius());
            }
            case MapEditorAction.RemoveExecution action -> {
                buffer.writeEnum(Kind.REMOVE_EXECUTION);
                buffer.writeVarInt(action.index());
            }
            case MapEditorAction.Save ignored -> buffer.writeEnum(Kind.SAVE);
            case MapEditorAction.SaveDraft ignored -> buffer.writeEnum(Kind.SAVE_DRAFT);
            case MapEditorAction.SaveAndExit ignored -> buffer.writeEnum(Kind.SAVE_AND_EXIT);
            case MapEditorAction.Cancel ignored -> buffer.writeEnum(Kind.CANCEL);
            case MapEditorAction.InspectAcoustic ignored -> buffer.writeEnum(Kind.INSPECT_ACOUSTIC);
            case MapEditorAction.FitVerticalBounds ignored -> buffer.writeEnum(Kind.FIT_VERTICAL_BOUNDS);
            case MapEditorAction.SaveDraftAndExit ignored ->
                buffer.writeEnum(Kind.SAVE_DRAFT_AND_EXIT);
            case MapEditorAction.Exit ignored -> buffer.writeEnum(Kind.EXIT);
        }
    }

    /**
     * Each action is rebuilt from one constructor call whose arguments read the buffer left to
     * right. The order of arguments in each call is therefore the wire order.
     */
    private static MapEditorActionPayload read(RegistryFriendlyByteBuf buffer) {
        UUID sessionId = buffer.readUUID();
        long revision = buffer.readVarLong();
        // This switch expression over Kind must be exhaustive, so a new Kind constant also needs a
        // case here to compile.
        MapEditorAction action = switch (buffer.readEnum(Kind.class)) {
            case PLACE -> new MapEditorAction.Place(readTarget(buffer));
            case GOTO -> new MapEditorAction.Goto(readTarget(buffer));
            case RESIZE -> new MapEditorAction.Resize(readTarget(buffer), buffer.readDouble());
            case VERTICAL_TOLERANCE ->
                new MapEditorAction.SetVerticalTolerance(readTarget(buffer), buffer.readDouble());
            // The first readFloat becomes the yaw and the second becomes the pitch, mirroring the
            // write order.
            case ROTATE -> new MapEditorAction.Rotate(readTarget(buffer), buffer.readFloat(), buffer.readFloat());
            case UNDO -> new MapEditorAction.Undo();
            case REDO -> new MapEditorAction.Redo();
            case ADD_SLOT -> new MapEditorAction.AddSlot();
            case INSERT_SLOT -> new MapEditorAction.InsertSlot(buffer.readVarInt());
            case REMOVE_SLOT -> new MapEditorAction.RemoveSlot(buffer.readVarInt());
            case MOVE_SLOT -> new MapEditorAction.MoveSlot(buffer.readVarInt(), buffer.readVarInt());
            case SWAP_SLOTS -> new MapEditorAction.SwapSlots(buffer.readVarInt(), buffer.readVarInt());
            case ADD_EXECUTION -> new MapEditorAction.AddExecution(buffer.readDouble());
            case REMOVE_EXECUTION -> new MapEditorAction.RemoveExecution(buffer.readVarInt());
            case SAVE -> new MapEditorAction.Save();
            case SAVE_AND_EXIT -> new MapEditorAction.SaveAndExit();
            case CANCEL -> new MapEditorAction.Cancel();
            case CLEAR -> new MapEditorAction.Clear(readTarget(buffer));
            case SET_PLAY_AREA_RADIUS -> new MapEditorAction.SetPlayAreaRadius(buffer.readDouble());
            case SET_PLAY_AREA_CENTER -> new MapEditorAction.SetPlayAreaCenter();
            // The 256-character limit bounds how much text a single packet can make the reader
            // accept for a name.
            case SET_DISPLAY_NAME -> new MapEditorAction.SetDisplayName(buffer.readUtf(256));
            case SET_GAME_DEFAULT ->
                new MapEditorAction.SetGameDefault(buffer.readUtf(64), buffer.readUtf(256));
            case SAVE_DRAFT -> new MapEditorAction.SaveDraft();
            case INSPECT_ACOUSTIC -> new MapEditorAction.InspectAcoustic();
            case SET_VERTICAL_BOUNDS -> new MapEditorAction.SetVerticalBounds(buffer.readInt(), buffer.readInt());
            case FIT_VERTICAL_BOUNDS -> new MapEditorAction.FitVerticalBounds();
            case SAVE_DRAFT_AND_EXIT -> new MapEditorAction.SaveDraftAndExit();
            case EXIT -> new MapEditorAction.Exit();
        };
        return new MapEditorActionPayload(sessionId, revision, action);
    }

    /**
     * The target kind goes as an ordinal, and the index is sent only when that kind reports itself
     * as indexed.
     */
    private static void writeTarget(RegistryFriendlyByteBuf buffer, EditorTarget target) {
        buffer.writeEnum(target.kind());
        if (target.kind().indexed()) {
            buffer.writeVarInt(target.index());
        }
    }

    /**
     * Non-indexed kinds are rebuilt with index 0. For example, a non-indexed target sent with
     * index 3 arrives with index 0, because its index is never written.
     */
    private static EditorTarget readTarget(RegistryFriendlyByteBuf buffer) {
        EditorTargetKind kind = buffer.readEnum(EditorTargetKind.class);
        return new EditorTarget(kind, kind.indexed() ? buffer.readVarInt() : 0);
    }
}
