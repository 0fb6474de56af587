/*
 * Encodes cartography map elements and supplies the shared point encoding and bounded count reader
 * used by the hotspot, page header and editor view codecs. Label, tagged with byte 2, is the only
 * element layout handled. Elements are validated with CartographyValidator both before writing and
 * after reading.
 */
package net.dornerex.veiled.network.codec.cartography;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.map.cartography.model.MapElement;
import net.dornerex.veiled.map.cartography.model.MapLabelStyle;
import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.dornerex.veiled.map.cartography.validation.CartographyValidator;
import net.minecraft.network.FriendlyByteBuf;

public final class MapElementCodec {

    private MapElementCodec() {
    }

    /**
     * Reads a var-int and rejects negatives and anything above max. For example, count(buffer, 64)
     * accepts 0 to 64 and throws on 65.
     */
    public static int count(FriendlyByteBuf buffer, int max) {
        int count = buffer.readVarInt();
        if (count < 0 || count > max) throw new IllegalArgumentException("Invalid cartography count");
        return count;
    }

    static List<MapElement> readElements(FriendlyByteBuf buffer) {
        // Element lists are capped at 2048 entries before the list is allocated.
        int count = count(buffer, 2048);
        var elements = new ArrayList<MapElement>(count);
        for (int i = 0; i < count; i++) elements.add(read(buffer));
        return elements;
    }

    public static void point(FriendlyByteBuf buffer, MapPoint point) {
        // Points are checked with validPoint on write as well as on read, so an invalid point
        // throws rather than being sent.
        if (!CartographyValidator.validPoint(point)) throw CartographyValidator.invalid("element");
        buffer.writeDouble(point.x());
        buffer.writeDouble(point.y());
    }

    public static MapPoint point(FriendlyByteBuf buffer) {
        var point = new MapPoint(buffer.readDouble(), buffer.readDouble());
        if (!CartographyValidator.validPoint(point)) throw CartographyValidator.invalid("element");
        return point;
    }

    public static void write(FriendlyByteBuf buffer, MapElement element) {
        CartographyValidator.requireValidElement(element);
        buffer.writeUtf(element.id(), 80);
        switch (element) {
            case MapElement.Label value -> {
                // The tag is followed directly by the color int. Read depends on this because it
                // takes the color before branching on the tag.
                buffer.writeByte(2);
                buffer.writeInt(value.color());
                point(buffer, value.position());
                buffer.writeUtf(value.text(), 256);
                buffer.writeUtf(value.style().category(), 80);
                buffer.writeDouble(value.style().minimumZoom());
                buffer.writeDouble(value.style().maximumZoom());
                buffer.writeInt(value.style().priority());
            }
        }
    }

    public static MapElement read(FriendlyByteBuf buffer) {
        var id = buffer.readUtf(80);
        int type = buffer.readUnsignedByte();
        // The color is read for every tag before the switch, so an unknown tag throws only after
        // these four bytes are consumed.
        var color = buffer.readInt();
        var element = switch (type) {
            // Argument order consumes the position before the text, matching write. Style fields
            // are read as category, minimum zoom, maximum zoom and priority.
            case 2 -> new MapElement.Label(
                    id, point(buffer), buffer.readUtf(256), color, new MapLabelStyle(
                    buffer.readUtf(80), buffer.readDouble(), buffer.readDouble(), buffer.readInt()
            )
            );
            default -> throw new IllegalArgumentException("Unknown drawing element");
        };
        CartographyValidator.requireValidElement(element);
        return element;
    }
}
