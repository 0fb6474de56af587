/*
 * Writes a list of strings as a varint count followed by each string, and reads it back the same
 * way. Both ends cap the count at 64 and each string at 2,048 characters, so a list that write
 * accepts always passes read. read returns an unmodifiable list through List.copyOf.
 */
package net.dornerex.veiled.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;

/** Encodes bounded lists of translation arguments. */
public final class TranslationArgumentsCodec {

    private TranslationArgumentsCodec() {
    }

    public static void write(RegistryFriendlyByteBuf buffer, List<String> values) {
        // The check runs before anything is written, so an oversized list throws and leaves the
        // buffer untouched.
        if (values.size() > 64) {
            throw new IllegalArgumentException("Too many translation arguments");
        }
        buffer.writeVarInt(values.size());
        for (String value : values) {
            buffer.writeUtf(value, 2_048);
        }
    }

    public static List<String> read(RegistryFriendlyByteBuf buffer) {
        int size = buffer.readVarInt();
        if (size < 0 || size > 64) {
            throw new IllegalArgumentException("Invalid translation argument count: " + size);
        }
        List<String> values = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            values.add(buffer.readUtf(2_048));
        }
        return List.copyOf(values);
    }
}
