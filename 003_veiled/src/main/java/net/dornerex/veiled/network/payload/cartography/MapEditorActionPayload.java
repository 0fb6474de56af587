/*
 * Encodes and decodes one map-editor action as a custom network payload, together with a session
 * id, a revision and an operation id. The write method puts those three header values first, then
 * a Kind ordinal that names the action variant, then that variant's fields in a fixed order.
 * Structured values are handed to the cartography and spatial codecs. The read method consumes the
 * same sequence and rebuilds the matching MapEditorAction record. Both directions cap string
 * lengths and byte arrays, and they reject anything larger than 24 * 1024 = 24576 bytes; CODEC
 * pairs the two methods into one StreamCodec.
 */
package net.dornerex.veiled.network.payload.cartography;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.map.authoring.MapEditorAction;
import net.dornerex.veiled.map.cartography.editing.CartographyPaintSource;
import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.map.cartography.model.MapPageWindow;
import net.dornerex.veiled.network.codec.cartography.EditorTargetCodec;
import net.dornerex.veiled.network.codec.cartography.MapElementCodec;
import net.dornerex.veiled.network.codec.cartography.MapHotspotCodec;
import net.dornerex.veiled.network.codec.cartography.MapPaletteCodec;
import net.dornerex.veiled.network.codec.cartography.MapProjectionCodec;
import net.dornerex.veiled.network.codec.cartography.MapWorldRegionCodec;
import net.dornerex.veiled.network.codec.cartography.PixelCodec;
import net.dornerex.veiled.network.codec.cartography.PlayAreaCodec;
import net.dornerex.veiled.network.codec.common.SpatialMetadataCodec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Each instance carries its action plus three header values that travel ahead of it on the wire.
 * The decoder builds instances through this canonical four-argument form, so a received payload
 * keeps the operation id the sender chose.
 */
public record MapEditorActionPayload(UUID sessionId, long revision, UUID operationId, MapEditorAction action)
	implements CustomPacketPayload {

	/**
	 * Creates a fresh random operation id on every call, so two payloads built from the same
	 * session, revision and action still differ in operationId. To send a payload with a given
	 * operation id again, use the four-argument constructor.
	 */
	public MapEditorActionPayload(UUID sessionId, long revision, MapEditorAction action) {
		this(sessionId, revision, UUID.randomUUID(), action);
	}

	/**
	 * This is the resource id that payloads of this type are matched by, so sender and receiver
	 * must build it from the same string.
	 */
	public static final Type<MapEditorActionPayload> TYPE =
		new Type<>(Veiled.id("map_editor_action_v2"));

	/**
	 * Uses write as the encoder and read as the decoder. For every Kind the two must handle
	 * exactly the same byte sequence, otherwise every later field of the payload is misread.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, MapEditorActionPayload> CODEC =
		StreamCodec.of(MapEditorActionPayload::write, MapEditorActionPayload::read);

	// Sent by ordinal, so the order of these constants is part of the wire format.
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
		EXIT,
		PAINT_MAP_PIXELS,
		CREATE_MAP,
		DISABLE_MAP,
		ADD_PAGE,
		REMOVE_PAGE,
		RENAME_PAGE,
		SET_BASE_PAGE,
		SET_MAP_SETTINGS,
		SET_PAGE_PROJECTION,
		ADD_MAP_ELEMENT,
		REPLACE_MAP_ELEMENT,
		REMOVE_MAP_ELEMENT,
		ADD_MAP_HOTSPOT,
		REPLACE_MAP_HOTSPOT,
		REMOVE_MAP_HOTSPOT,
		SET_PAGE_WORLD_REGIONS,
		COPY_MAP_DRAWING,
		CAPTURE_MAP_CORNER,
		ADD_RECIPROCAL_MAP_HOTSPOT,
		SET_PAGE_DIMENSIONS,
		START_WORLD_BRUSH,
		CONTROL_WORLD_BRUSH,
		SET_PLAY_AREA,
		MOVE_MAP_PAGE,
		DUPLICATE_MAP_PAGE,
		SET_MAP_PALETTE,
		UNDO_CARTOGRAPHY,
		REDO_CARTOGRAPHY,
		REDIRECT_REMOVE_PAGE,
		EDIT_PAGE_WINDOW,
		PAINT_MAP_TERRAIN,
		PUT_LOCATION,
		REMOVE_LOCATION,
		PUT_TRIGGER_VOLUME,
		REMOVE_TRIGGER_VOLUME,
		GOTO_ISSUE,
		/**
		 * Ordinal 64, the last of 65 constants. Ordinals up to 127 encode as a single varint byte,
		 * so the Kind tag stays one byte long. Adding a constant at the end leaves existing
		 * ordinals unchanged, while inserting one earlier shifts every ordinal after it.
		 */
		RECOVER_SAVE
	}

	@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

	/**
	 * Writes the header, then the Kind tag, then the variant's fields, and each case's write order
	 * is the order read must follow. The switch uses record patterns with no default, so the
	 * compiler requires a case for every permitted MapEditorAction subtype. A null action throws
	 * NullPointerException once the header has been written.
	 */
	private static void write(RegistryFriendlyByteBuf buffer, MapEditorActionPayload payload) {
		// Records where this payload starts, so the size check at the end counts only this
		// payload's bytes and not anything the buffer already held.
		int start = buffer.writerIndex();
		// writeUUID sends two fixed longs, 16 bytes per UUID, so the two UUIDs cost 32 bytes.
		// Adding the revision varint and the Kind tag makes a header of at least 34 bytes.
		buffer.writeUUID(payload.sessionId());
		// A varlong uses one byte per seven bits, so revision 100 takes one byte and revision 300
		// takes two.
		buffer.writeVarLong(payload.revision());
		buffer.writeUUID(payload.operationId());
		switch (payload.action()) {
			case MapEditorAction.Place(var target) -> {
				buffer.writeEnum(Kind.PLACE); EditorTargetCodec.write(buffer, target);
			}
			case MapEditorAction.Goto(var target) -> {
				buffer.writeEnum(Kind.GOTO);
				EditorTargetCodec.write(buffer, target);
			}
			case MapEditorAction.Resize(var target, var radius) -> {
				buffer.writeEnum(Kind.RESIZE);
				EditorTargetCodec.write(buffer, target);
				buffer.writeDouble(radius);
			}
			case MapEditorAction.SetVerticalTolerance(var target, var tolerance) -> {
				buffer.writeEnum(Kind.VERTICAL_TOLERANCE);
				EditorTargetCodec.write(buffer, target);
				buffer.writeDouble(tolerance);
			}
			case MapEditorAction.Rotate(var target, var yaw, var pitch) -> {
				buffer.writeEnum(Kind.ROTATE);
				EditorTargetCodec.write(buffer, target);
				buffer.writeFloat(yaw);
				buffer.writeFloat(pitch);
			}
			// Variants without fields send only their Kind tag, and read rebuilds them from the
			// tag alone.
			case MapEditorAction.Undo ignored -> buffer.writeEnum(Kind.UNDO);
			case MapEditorAction.Redo ignored -> buffer.writeEnum(Kind.REDO);
			case MapEditorAction.UndoCartography ignored -> buffer.writeEnum(Kind.UNDO_CARTOGRAPHY);
			case MapEditorAction.RedoCartography ignored -> buffer.writeEnum(Kind.REDO_CARTOGRAPHY);
			case MapEditorAction.AddSlot ignored -> buffer.writeEnum(Kind.ADD_SLOT);
			// Slot indices go as varints, so any index from 0 to 127 takes a single byte.
			case MapEditorAction.InsertSlot(var index) -> {
				buffer.writeEnum(Kind.INSERT_SLOT);
				buffer.writeVarInt(index);
			}
			case MapEditorAction.RemoveSlot(var index) -> {
				buffer.writeEnum(Kind.REMOVE_SLOT);
				buffer.writeVarInt(index);
			}
			case MapEditorAction.MoveSlot(var from, var to) -> {
				buffer.writeEnum(Kind.MOVE_SLOT);
				buffer.writeVarInt(from);
				buffer.writeVarInt(to);
			}
			case MapEditorAction.SwapSlots(var first, var second) -> {
				buffer.writeEnum(Kind.SWAP_SLOTS);
				buffer.writeVarInt(first);
				buffer.writeVarInt(second);
			}
			case MapEditorAction.AddExecution(var radius) -> {
				buffer.writeEnum(Kind.ADD_EXECUTION);
				buffer.writeDouble(radius);
			}
			case MapEditorAction.RemoveExecution(var index) -> {
				buffer.writeEnum(Kind.REMOVE_EXECUTION);
				buffer.writeVarInt(index);
			}
			case MapEditorAction.Save ignored -> buffer.writeEnum(Kind.SAVE);
			case MapEditorAction.SaveDraft ignored -> buffer.writeEnum(Kind.SAVE_DRAFT);
			case MapEditorAction.RecoverSave ignored -> buffer.writeEnum(Kind.RECOVER_SAVE);
			case MapEditorAction.SaveAndExit ignored -> buffer.writeEnum(Kind.SAVE_AND_EXIT);
			case MapEditorAction.Cancel ignored -> buffer.writeEnum(Kind.CANCEL);
			case MapEditorAction.Clear(var target) -> {
				buffer.writeEnum(Kind.CLEAR);
				EditorTargetCodec.write(buffer, target);
			}
			case MapEditorAction.SetPlayAreaRadius(var radius) -> {
				buffer.writeEnum(Kind.SET_PLAY_AREA_RADIUS);
				buffer.writeDouble(radius);
			}
			case MapEditorAction.SetPlayAreaCenter ignored -> buffer.writeEnum(Kind.SET_PLAY_AREA_CENTER);
			case MapEditorAction.InspectAcoustic ignored -> buffer.writeEnum(Kind.INSPECT_ACOUSTIC);
			// These are fixed four-byte ints rather than varints, so a negative bound such as -64
			// takes four bytes instead of the five a varint needs for any negative value.
			case MapEditorAction.SetVerticalBounds(var min, var max) -> {
				buffer.writeEnum(Kind.SET_VERTICAL_BOUNDS);
				buffer.writeInt(min);
				buffer.writeInt(max);
			}
			case MapEditorAction.FitVerticalBounds ignored -> buffer.writeEnum(Kind.FIT_VERTICAL_BOUNDS);
			case MapEditorAction.SetDisplayName(var name) -> {
				buffer.writeEnum(Kind.SET_DISPLAY_NAME);
				// writeUtf with a maximum throws when the string exceeds that length, so a
				// 300-character name fails here. Each limit on this side matches the one read
				// passes to readUtf for the same field (256 for the display name, 64 and 256 for
				// the game default), and the paired limits must change together.
				buffer.writeUtf(name, 256);
			}
			case MapEditorAction.SetGameDefault(var setting, var value) -> {
				buffer.writeEnum(Kind.SET_GAME_DEFAULT);
				buffer.writeUtf(setting, 64);
				buffer.writeUtf(value, 256);
			}
			case MapEditorAction.SaveDraftAndExit ignored -> buffer.writeEnum(Kind.SAVE_DRAFT_AND_EXIT);
			case MapEditorAction.Exit ignored -> buffer.writeEnum(Kind.EXIT);
			case MapEditorAction.CreateMap ignored -> buffer.writeEnum(Kind.CREATE_MAP);
			case MapEditorAction.DisableMap ignored -> buffer.writeEnum(Kind.DISABLE_MAP);
			case MapEditorAction.AddPage(var id, var name, var width, var height, var projection) -> {
				buffer.writeEnum(Kind.ADD_PAGE); buffer.writeUtf(id, 80); buffer.writeUtf(name, 80);
				// A presence flag guards the optional tail: width, height and projection are
				// written only when projection is non-null. With a null projection, only the id,
				// the name and a false flag are sent. Read then uses the two-argument AddPage
				// constructor, so width and height travel only together with a projection.
				buffer.writeBoolean(projection != null);
				if (projection != null) { buffer.writeVarInt(width); buffer.writeVarInt(height); MapProjectionCodec.write(buffer, projection); }
			}
			case MapEditorAction.RemovePage(var id) -> {
				buffer.writeEnum(Kind.REMOVE_PAGE); buffer.writeUtf(id, 80);
			}
			case MapEditorAction.RedirectRemovePage(var pageId, var destination) -> {
				buffer.writeEnum(Kind.REDIRECT_REMOVE_PAGE); buffer.writeUtf(pageId, 80); buffer.writeUtf(destination, 80);
			}
			case MapEditorAction.MoveMapPage(var id, var index) -> {
				buffer.writeEnum(Kind.MOVE_MAP_PAGE); buffer.writeUtf(id, 80); buffer.writeVarInt(index);
			}
			case MapEditorAction.DuplicateMapPage(var source, var id, var name) -> {
				buffer.writeEnum(Kind.DUPLICATE_MAP_PAGE); buffer.writeUtf(source, 80); buffer.writeUtf(id, 80); buffer.writeUtf(name, 80);
			}
			case MapEditorAction.RenamePage(var id, var name) -> {
				buffer.writeEnum(Kind.RENAME_PAGE); buffer.writeUtf(id, 80); buffer.writeUtf(name, 80);
			}
			case MapEditorAction.SetBasePage(var id) -> {
				buffer.writeEnum(Kind.SET_BASE_PAGE); buffer.writeUtf(id, 80);
			}
			case MapEditorAction.SetMapSettings(var automatic, var fallback) -> {
				// Enum fields inside a variant are also sent by ordinal. The constant order of
				// this fallback enum is therefore part of the wire format, as is the order of the
				// Mode, CartographyPaintSource and Command enums written below.
				buffer.writeEnum(Kind.SET_MAP_SETTINGS); buffer.writeBoolean(automatic); buffer.writeEnum(fallback);
			}
			case MapEditorAction.SetMapPalette(var colors) -> {
				buffer.writeEnum(Kind.SET_MAP_PALETTE);
				MapPaletteCodec.write(buffer, colors);
			}
			case MapEditorAction.SetPageProjection(var id, var projection) -> {
				buffer.writeEnum(Kind.SET_PAGE_PROJECTION); buffer.writeUtf(id, 80); MapProjectionCodec.write(buffer, projection);
			}
			case MapEditorAction.SetPageDimensions(var id, var width, var height, var mode) -> {
				buffer.writeEnum(Kind.SET_PAGE_DIMENSIONS); buffer.writeUtf(id, 80);
				buffer.writeVarInt(width); buffer.writeVarInt(height); buffer.writeEnum(mode);
			}
			case MapEditorAction.PaintMapPixels(var id, var spans) -> {
				buffer.writeEnum(Kind.PAINT_MAP_PIXELS); buffer.writeUtf(id, 80);
				// The spans are compressed and then sent as a length-prefixed byte array. Read
				// accepts at most 24 * 1024 bytes of that array, the same figure as the
				// whole-payload cap, before it decompresses.
				buffer.writeByteArray(PixelCodec.compress(spans));
			}
			case MapEditorAction.EditPageWindow(var id, var window, var discard) -> {
				buffer.writeEnum(Kind.EDIT_PAGE_WINDOW); buffer.writeUtf(id, 80);
				// The corners go out as left, top, right, bottom. Read passes the four ints to the
				// MapPageWindow constructor in the order they arrive, so that constructor's
				// parameters must keep this order.
				buffer.writeInt(window.left()); buffer.writeInt(window.top());
				buffer.writeInt(window.right()); buffer.writeInt(window.bottom());
				buffer.writeBoolean(discard);
			}
			case MapEditorAction.PaintMapTerrain(var id, var coverage) -> {
				buffer.writeEnum(Kind.PAINT_MAP_TERRAIN); buffer.writeUtf(id, 80);
				buffer.writeByteArray(PixelCodec.compress(coverage));
			}
			case MapEditorAction.AddMapElement(var id, var element) -> {
				buffer.writeEnum(Kind.ADD_MAP_ELEMENT); buffer.writeUtf(id, 80);
				MapElementCodec.write(buffer, element);
			}
			case MapEditorAction.ReplaceMapElement(var id, var element) -> {
				buffer.writeEnum(Kind.REPLACE_MAP_ELEMENT); buffer.writeUtf(id, 80);
				MapElementCodec.write(buffer, element);
			}
			case MapEditorAction.RemoveMapElement(var pageId, var elementId) -> {
				buffer.writeEnum(Kind.REMOVE_MAP_ELEMENT); buffer.writeUtf(pageId, 80); buffer.writeUtf(elementId, 80);
			}
			case MapEditorAction.AddMapHotspot(var id, var hotspot) -> {
				buffer.writeEnum(Kind.ADD_MAP_HOTSPOT); buffer.writeUtf(id, 80);
				MapHotspotCodec.write(buffer, hotspot);
			}
			case MapEditorAction.AddReciprocalMapHotspot(var id, var forward, var reverse) -> {
				buffer.writeEnum(Kind.ADD_RECIPROCAL_MAP_HOTSPOT); buffer.writeUtf(id, 80);
				MapHotspotCodec.write(buffer, forward); MapHotspotCodec.write(buffer, reverse);
			}
			case MapEditorAction.ReplaceMapHotspot(var id, var hotspot) -> {
				buffer.writeEnum(Kind.REPLACE_MAP_HOTSPOT); buffer.writeUtf(id, 80);
				MapHotspotCodec.write(buffer, hotspot);
			}
			case MapEditorAction.RemoveMapHotspot(var pageId, var hotspotId) -> {
				buffer.writeEnum(Kind.REMOVE_MAP_HOTSPOT); buffer.writeUtf(pageId, 80); buffer.writeUtf(hotspotId, 80);
			}
			case MapEditorAction.SetPageWorldRegions(var id, var regions) -> {
				buffer.writeEnum(Kind.SET_PAGE_WORLD_REGIONS); buffer.writeUtf(id, 80); MapWorldRegionCodec.write(buffer, regions);
			}
			case MapEditorAction.CopyMapDrawing(var target, var source) -> {
				buffer.writeEnum(Kind.COPY_MAP_DRAWING); buffer.writeUtf(target, 80); buffer.writeUtf(source, 80);
			}
			case MapEditorAction.CaptureMapCorner(
				var id, var region, var first, var priority, var name
			) -> {
				buffer.writeEnum(Kind.CAPTURE_MAP_CORNER); buffer.writeUtf(id, 80);
				buffer.writeUtf(region, 80); buffer.writeBoolean(first); buffer.writeInt(priority); buffer.writeUtf(name, 80);
			}
			case MapEditorAction.StartWorldBrush(
				var id, var color, var diameter, var outline,
				var restrictY, var minY, var maxY, var source
			) -> {
				buffer.writeEnum(Kind.START_WORLD_BRUSH); buffer.writeUtf(id, 80);
				// The colour is a fixed four-byte int and the diameter is a varint. minY and maxY
				// are written even when restrictY is false, so every StartWorldBrush has the same
				// layout whatever the flag says.
				buffer.writeInt(color); buffer.writeVarInt(diameter); buffer.writeBoolean(outline);
				buffer.writeBoolean(restrictY); buffer.writeInt(minY); buffer.writeInt(maxY); buffer.writeEnum(source);
			}
			case MapEditorAction.ControlWorldBrush(var command) -> {
				buffer.writeEnum(Kind.CONTROL_WORLD_BRUSH);
				buffer.writeEnum(command);
			}
			case MapEditorAction.SetPlayArea(var area) -> {
				buffer.writeEnum(Kind.SET_PLAY_AREA);
				PlayAreaCodec.write(buffer, area);
			}
			case MapEditorAction.PutLocation(var location) -> {
				// Locations and trigger volumes are written by the two-argument
				// SpatialMetadataCodec methods; read calls the one-argument forms, which must
				// consume the same bytes.
				buffer.writeEnum(Kind.PUT_LOCATION); SpatialMetadataCodec.location(buffer, location);
			}
			case MapEditorAction.RemoveLocation(var id) -> {
				buffer.writeEnum(Kind.REMOVE_LOCATION); buffer.writeUtf(id, 80);
			}
			case MapEditorAction.PutTriggerVolume(var volume) -> {
				buffer.writeEnum(Kind.PUT_TRIGGER_VOLUME); SpatialMetadataCodec.volume(buffer, volume);
			}
			case MapEditorAction.RemoveTriggerVolume(var id) -> {
				buffer.writeEnum(Kind.REMOVE_TRIGGER_VOLUME); buffer.writeUtf(id, 80);
			}
			case MapEditorAction.GotoIssue(var code, var path, var target) -> {
				// The issue path allows up to 512 characters, the largest string limit in this
				// payload, and the editor target follows it.
				buffer.writeEnum(Kind.GOTO_ISSUE); buffer.writeUtf(code, 256); buffer.writeUtf(path, 512); EditorTargetCodec.write(buffer, target);
			}
		}
		// The check runs after encoding, so it sees the exact encoded size including the header. A
		// payload that comes to 24577 bytes throws, while one of exactly 24576 bytes passes.
		if (buffer.writerIndex() - start > 24 * 1024)
			throw new IllegalArgumentException("Editor action exceeds size limit");
	}

	/**
	 * Reads fields in the order write emitted them. Java evaluates constructor arguments left to
	 * right, which is why one-line cases such as Resize read the target before the double.
	 * Reordering the arguments of any case here changes which bytes feed which field.
	 */
	private static MapEditorActionPayload read(RegistryFriendlyByteBuf buffer) {
		// Rejects the payload before any field is decoded when more than 24576 bytes remain. The
		// count covers everything still readable in the buffer, not only the bytes this payload
		// will use.
		if (buffer.readableBytes() > 24 * 1024)
			throw new IllegalArgumentException("Editor action exceeds size limit");
		var sessionId = buffer.readUUID();
		long revision = buffer.readVarLong();
		var operationId = buffer.readUUID();
		// readEnum reads a varint ordinal and indexes Kind's constants, so an ordinal of 65 or
		// more ends in an exception and never maps to an action. The switch expression must cover
		// every Kind constant, so a newly added constant does not compile until it has a case
		// here.
		MapEditorAction action = switch (buffer.readEnum(Kind.class)) {
			case PLACE -> new MapEditorAction.Place(EditorTargetCodec.read(buffer));
			case GOTO -> new MapEditorAction.Goto(EditorTargetCodec.read(buffer));
			case RESIZE -> new MapEditorAction.Resize(EditorTargetCodec.read(buffer), buffer.readDouble());
			case VERTICAL_TOLERANCE -> new MapEditorAction.SetVerticalTolerance(EditorTargetCodec.read(buffer), buffer.readDouble());
			case ROTATE -> new MapEditorAction.Rotate(EditorTargetCodec.read(buffer), buffer.readFloat(), buffer.readFloat());
			case UNDO -> new MapEditorAction.Undo();
			case REDO -> new MapEditorAction.Redo();
			case UNDO_CARTOGRAPHY -> new MapEditorAction.UndoCartography();
			case REDO_CARTOGRAPHY -> new MapEditorAction.RedoCartography();
			case ADD_SLOT -> new MapEditorAction.AddSlot();
			case INSERT_SLOT -> new MapEditorAction.InsertSlot(buffer.readVarInt());
			case REMOVE_SLOT -> new MapEditorAction.RemoveSlot(buffer.readVarInt());
			case MOVE_SLOT -> new MapEditorAction.MoveSlot(buffer.readVarInt(), buffer.readVarInt());
			case SWAP_SLOTS -> new MapEditorAction.SwapSlots(buffer.readVarInt(), buffer.readVarInt());
			case ADD_EXECUTION -> new MapEditorAction.AddExecution(buffer.readDouble());
			case REMOVE_EXECUTION -> new MapEditorAction.RemoveExecution(buffer.readVarInt());
			case SAVE -> new MapEditorAction.Save();
			case SAVE_DRAFT -> new MapEditorAction.SaveDraft();
			case RECOVER_SAVE -> new MapEditorAction.RecoverSave();
			case SAVE_AND_EXIT -> new MapEditorAction.SaveAndExit();
			case CANCEL -> new MapEditorAction.Cancel();
			case CLEAR -> new MapEditorAction.Clear(EditorTargetCodec.read(buffer));
			case SET_PLAY_AREA_RADIUS -> new MapEditorAction.SetPlayAreaRadius(buffer.readDouble());
			case SET_PLAY_AREA_CENTER -> new MapEditorAction.SetPlayAreaCenter();
			case SET_PLAY_AREA -> new MapEditorAction.SetPlayArea(PlayAreaCodec.read(buffer));
			case INSPECT_ACOUSTIC -> new MapEditorAction.InspectAcoustic();
			case SET_VERTICAL_BOUNDS -> new MapEditorAction.SetVerticalBounds(buffer.readInt(), buffer.readInt());
			case FIT_VERTICAL_BOUNDS -> new MapEditorAction.FitVerticalBounds();
			case SET_DISPLAY_NAME -> new MapEditorAction.SetDisplayName(buffer.readUtf(256));
			case SET_GAME_DEFAULT -> new MapEditorAction.SetGameDefault(buffer.readUtf(64), buffer.readUtf(256));
			case SAVE_DRAFT_AND_EXIT -> new MapEditorAction.SaveDraftAndExit();
			case EXIT -> new MapEditorAction.Exit();
			case CREATE_MAP -> new MapEditorAction.CreateMap();
			case DISABLE_MAP -> new MapEditorAction.DisableMap();
			case ADD_PAGE -> {
				var id = buffer.readUtf(80); var name = buffer.readUtf(80);
				// This boolean is the flag write set from projection != null. The reader takes
				// width and height through MapElementCodec.count with a bound of 8192, while write
				// sent plain varints, so count must accept exactly what writeVarInt produces.
				yield buffer.readBoolean()
					? new MapEditorAction.AddPage(id, name, MapElementCodec.count(buffer, 8192),
						MapElementCodec.count(buffer, 8192), MapProjectionCodec.read(buffer))
					: new MapEditorAction.AddPage(id, name);
			}
			case REMOVE_PAGE -> new MapEditorAction.RemovePage(buffer.readUtf(80));
			case REDIRECT_REMOVE_PAGE -> new MapEditorAction.RedirectRemovePage(buffer.readUtf(80), buffer.readUtf(80));
			// The page index comes back through the same count helper with a bound of 63, much
			// tighter than the 8192 used for page dimensions, although write sent it as an
			// ordinary varint.
			case MOVE_MAP_PAGE -> new MapEditorAction.MoveMapPage(buffer.readUtf(80), MapElementCodec.count(buffer, 63));
			case DUPLICATE_MAP_PAGE -> new MapEditorAction.DuplicateMapPage(buffer.readUtf(80), buffer.readUtf(80), buffer.readUtf(80));
			case RENAME_PAGE -> new MapEditorAction.RenamePage(buffer.readUtf(80), buffer.readUtf(80));
			case SET_BASE_PAGE -> new MapEditorAction.SetBasePage(buffer.readUtf(80));
			// Read order is the flag first and the fallback ordinal second, matching the write
			// case.
			case SET_MAP_SETTINGS -> new MapEditorAction.SetMapSettings(buffer.readBoolean(), buffer.readEnum(CartographyDefinition.PageFallback.class));
			case SET_MAP_PALETTE -> new MapEditorAction.SetMapPalette(MapPaletteCodec.read(buffer));
			case SET_PAGE_PROJECTION -> new MapEditorAction.SetPageProjection(buffer.readUtf(80), MapProjectionCodec.read(buffer));
			// Width and height come through count with a bound of 8192 each, then the Mode ordinal
			// follows, in the order write used.
			case SET_PAGE_DIMENSIONS -> new MapEditorAction.SetPageDimensions(buffer.readUtf(80), MapElementCodec.count(buffer, 8192), MapElementCodec.count(buffer, 8192), buffer.readEnum(MapEditorAction.SetPageDimensions.Mode.class));
			// readByteArray rejects a length prefix above 24 * 1024 before it allocates the array,
			// and only after that are the bytes decompressed.
			case PAINT_MAP_PIXELS -> new MapEditorAction.PaintMapPixels(buffer.readUtf(80), PixelCodec.decompress(buffer.readByteArray(24 * 1024)));
			case EDIT_PAGE_WINDOW -> new MapEditorAction.EditPageWindow(buffer.readUtf(80), new MapPageWindow(buffer.readInt(), buffer.readInt(), buffer.readInt(), buffer.readInt()), buffer.readBoolean());
			case PAINT_MAP_TERRAIN -> new MapEditorAction.PaintMapTerrain(buffer.readUtf(80), PixelCodec.decompress(buffer.readByteArray(24 * 1024)));
			case ADD_MAP_ELEMENT -> new MapEditorAction.AddMapElement(buffer.readUtf(80), MapElementCodec.read(buffer));
			case REPLACE_MAP_ELEMENT -> new MapEditorAction.ReplaceMapElement(buffer.readUtf(80), MapElementCodec.read(buffer));
			case REMOVE_MAP_ELEMENT -> new MapEditorAction.RemoveMapElement(buffer.readUtf(80), buffer.readUtf(80));
			case ADD_MAP_HOTSPOT -> new MapEditorAction.AddMapHotspot(buffer.readUtf(80), MapHotspotCodec.read(buffer));
			case ADD_RECIPROCAL_MAP_HOTSPOT -> new MapEditorAction.AddReciprocalMapHotspot(buffer.readUtf(80), MapHotspotCodec.read(buffer), MapHotspotCodec.read(buffer));
			case REPLACE_MAP_HOTSPOT -> new MapEditorAction.ReplaceMapHotspot(buffer.readUtf(80), MapHotspotCodec.read(buffer));
			case REMOVE_MAP_HOTSPOT -> new MapEditorAction.RemoveMapHotspot(buffer.readUtf(80), buffer.readUtf(80));
			case SET_PAGE_WORLD_REGIONS -> new MapEditorAction.SetPageWorldRegions(buffer.readUtf(80), MapWorldRegionCodec.read(buffer));
			case COPY_MAP_DRAWING -> new MapEditorAction.CopyMapDrawing(buffer.readUtf(80), buffer.readUtf(80));
			case CAPTURE_MAP_CORNER -> new MapEditorAction.CaptureMapCorner(buffer.readUtf(80), buffer.readUtf(80), buffer.readBoolean(), buffer.readInt(), buffer.readUtf(80));
			// These eight values must stay in the order write emitted them: id, colour, diameter,
			// outline, restrictY, minY, maxY, paint source.
			case START_WORLD_BRUSH -> new MapEditorAction.StartWorldBrush(buffer.readUtf(80), buffer.readInt(), buffer.readVarInt(), buffer.readBoolean(), buffer.readBoolean(), buffer.readInt(), buffer.readInt(), buffer.readEnum(CartographyPaintSource.class));
			case CONTROL_WORLD_BRUSH -> new MapEditorAction.ControlWorldBrush(buffer.readEnum(MapEditorAction.ControlWorldBrush.Command.class));
			case PUT_LOCATION -> new MapEditorAction.PutLocation(SpatialMetadataCodec.location(buffer));
			case REMOVE_LOCATION -> new MapEditorAction.RemoveLocation(buffer.readUtf(80));
			case PUT_TRIGGER_VOLUME -> new MapEditorAction.PutTriggerVolume(SpatialMetadataCodec.volume(buffer));
			case REMOVE_TRIGGER_VOLUME -> new MapEditorAction.RemoveTriggerVolume(buffer.readUtf(80));
			case GOTO_ISSUE -> new MapEditorAction.GotoIssue(buffer.readUtf(256), buffer.readUtf(512), EditorTargetCodec.read(buffer));
		};
		// The decoded operation id is passed through unchanged. Going through the three-argument
		// constructor would replace it with a random one.
		return new MapEditorActionPayload(sessionId, revision, operationId, action);
	}
}
