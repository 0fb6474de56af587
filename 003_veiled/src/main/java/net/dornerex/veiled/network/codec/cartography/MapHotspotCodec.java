/*
 * Encodes a MapHotspot as its id, label, priority, polygon points and an action.
 * CartographyValidator.validHotspot is checked on both write and read. OpenPage is the only
 * action, tagged with byte 0 and carrying a target page id and a focus point.
 */
package net.dornerex.veiled.network.codec.cartography;

import java.util.ArrayList;

import net.dornerex.veiled.map.cartography.model.MapHotspot;
import net.dornerex.veiled.map.cartography.model.MapHotspotAction;
import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.dornerex.veiled.map.cartography.validation.CartographyValidator;
import net.minecraft.network.FriendlyByteBuf;

public final class MapHotspotCodec {

    private MapHotspotCodec() {
    }

    public static void write(FriendlyByteBuf buffer, MapHotspot value) {
        if (!CartographyValidator.validHotspot(value)) throw CartographyValidator.invalid("polygon");
        buffer.writeUtf(value.id(), 80);
        buffer.writeUtf(value.label(), 80);
        buffer.writeInt(value.priority());
        // Points go through MapElementCodec.point, which validates each one. The reader accepts at
        // most 64 points.
        buffer.writeVarInt(value.polygon().size());
        value.polygon().forEach(point -> MapElementCodec.point(buffer, point));
        switch (value.action()) {
            case MapHotspotAction.OpenPage action -> {
                buffer.writeByte(0);
                buffer.writeUtf(action.pageId(), 80);
                MapElementCodec.point(buffer, action.focus());
            }
        }
    }

    public static MapHotspot read(FriendlyByteBuf buffer) {
        var id = buffer.readUtf(80);
        var label = buffer.readUtf(80);
        var priority = buffer.readInt();
        int count = MapElementCodec.count(buffer, 64);
        var polygon = new ArrayList<MapPoint>(count);
        for (int i = 0; i < count; i++) polygon.add(MapElementCodec.point(buffer));
        // Only tag 0 is accepted, because OpenPage is the only action layout the reader knows.
        if (buffer.readUnsignedByte() != 0) throw new IllegalArgumentException("Unknown hotspot action");
        var value = new MapHotspot(
                id, label, polygon, priority,
                new MapHotspotAction.OpenPage(buffer.readUtf(80), MapElementCodec.point(buffer))
        );
        if (!CartographyValidator.validHotspot(value)) throw CartographyValidator.invalid("polygon");
        return value;
    }
}
