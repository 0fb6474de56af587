/*
 * Wraps a BookReferenceView so it can travel as a custom payload. All of its bytes are laid out by
 * BookReferenceViewCodec.CODEC; the composite codec only unwraps through view() on write and
 * rebuilds the record on read. type() returns TYPE, whose id is made by Veiled.id from
 * "book_reference".
 */
package net.dornerex.veiled.network.payload;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.BookReferenceViewCodec;
import net.dornerex.veiled.network.view.BookReferenceView;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Carries a book reference view. */
public record BookReferencePayload(BookReferenceView view) implements CustomPacketPayload {

    public static final Type<BookReferencePayload> TYPE =
        new Type<>(Veiled.id("book_reference"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BookReferencePayload> CODEC =
        StreamCodec.composite(
            BookReferenceViewCodec.CODEC,
            BookReferencePayload::view,
            BookReferencePayload::new
        );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
