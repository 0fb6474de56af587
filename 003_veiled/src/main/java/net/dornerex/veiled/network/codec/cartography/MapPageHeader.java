/*
 * Carries a map page's id, display name, dimensions and projection without its contents. Write
 * takes a full MapPage, while read returns only this header record.
 */
package net.dornerex.veiled.network.codec.cartography;

import net.dornerex.veiled.map.cartography.model.MapPage;
import net.dornerex.veiled.map.cartography.model.MapProjection;
import net.minecraft.network.FriendlyByteBuf;

record MapPageHeader(
        String id,
        String name, int width,
        int height, MapProjection projection
) {
    static void write(FriendlyByteBuf buffer, MapPage page) {
        buffer.writeUtf(page.id(), 80);
        buffer.writeUtf(page.displayName(), 80);
        buffer.writeVarInt(page.width());
        buffer.writeVarInt(page.height());
        MapProjectionCodec.write(buffer, page.projection());
    }

    static MapPageHeader read(FriendlyByteBuf buffer) {
        return new MapPageHeader(
                buffer.readUtf(80),
                buffer.readUtf(80),
                MapElementCodec.count(buffer, 8192),
                MapElementCodec.count(buffer, 8192),
                MapProjectionCodec.read(buffer)
        );
    }
}
