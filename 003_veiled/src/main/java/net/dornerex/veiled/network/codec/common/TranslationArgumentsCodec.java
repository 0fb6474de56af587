package net.dornerex.veiled.network.codec.common;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;

/**
 * Encodes translation arguments as a bounded list of strings.
 */
public final class TranslationArgumentsCodec {
    private TranslationArgumentsCodec() {}

    /**
     * @param buffer registry-aware packet buffer
     * @param values arguments to encode
     * @throws IllegalArgumentException if the argument count exceeds the packet limit
     */
    public static void write(RegistryFriendlyByteBuf buffer, List<String> values) {
        // Checked before anything is written, so a rejected list leaves the buffer untouched. The
        // limit of 64 matches the check in read.
        if (values.size() > 64)
            throw new IllegalArgumentException("Too many translation arguments");
        buffer.writeVarInt(values.size());
        for (String value : values)
            buffer.writeUtf(value, 2048);
    }

    /**
     * @param buffer registry-aware packet buffer
     * @return translation arguments in packet order
     * @throws IllegalArgumentException if the encoded count is invalid
     */
    public static List<String> read(RegistryFriendlyByteBuf buffer) {
        int size = buffer.readVarInt();
        // A VarInt can decode to a negative value. The range is checked before the ArrayList is
        // sized from it, so the capacity never exceeds 64.
        if (size < 0 || size > 64)
            throw new IllegalArgumentException("Invalid translation argument count: " + size);
        List<String> values = new ArrayList<>(size);
        for (int i = 0; i < size; i++)
            values.add(buffer.readUtf(2048));
        // The caller gets an unmodifiable list.
        return List.copyOf(values);
    }
}
