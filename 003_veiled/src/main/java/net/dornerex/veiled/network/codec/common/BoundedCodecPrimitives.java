/*
 * Provides paired write and read helpers for registry-aware buffers: length-prefixed lists capped
 * at MAX_LIST_SIZE entries, optional values marked by a presence flag, and plain strings and
 * UUIDs. The wire carries no type information, so each value must be read with the helper that
 * matches the one that wrote it.
 */
package net.dornerex.veiled.network.codec.common;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.RegistryFriendlyByteBuf;

public final class BoundedCodecPrimitives {
	/**
	 * Shared bound for both list directions: the writer fails before writing anything, and the
	 * reader rejects a larger count before allocating.
	 */
	private static final int MAX_LIST_SIZE = 4096;

	private BoundedCodecPrimitives() {
	}

	public static <T> void list(RegistryFriendlyByteBuf buffer, List<T> values,
			BiConsumer<RegistryFriendlyByteBuf, T> writer) {
		if (values.size() > MAX_LIST_SIZE) {
			throw new IllegalArgumentException("Invalid list size: " + values.size());
		}
		buffer.writeVarInt(values.size());
		values.forEach(value -> writer.accept(buffer, value));
	}

	/**
	 * prefix opens the exception message and the offending count is appended, so prefix "Bad
	 * entries: " with a count of 5000 gives "Bad entries: 5000".
	 */
	public static <T> List<T> readList(RegistryFriendlyByteBuf buffer,
			Function<RegistryFriendlyByteBuf, T> reader, String prefix) {
		int count = buffer.readVarInt();
		if (count < 0 || count > MAX_LIST_SIZE) {
			throw new IllegalArgumentException(prefix + count);
		}
		List<T> values = new ArrayList<>(count);
		for (int index = 0; index < count; index++) {
			values.add(reader.apply(buffer));
		}
		// List.copyOf throws on a null element, so a reader function that returns null makes the
		// whole list fail.
		return List.copyOf(values);
	}

	/**
	 * Writes a boolean presence flag, then the value only when it is not null; the matching reader
	 * returns null when the flag is false.
	 */
	public static <T> void optional(RegistryFriendlyByteBuf buffer, T value,
			BiConsumer<RegistryFriendlyByteBuf, T> writer) {
		buffer.writeBoolean(value != null);
		if (value != null) {
			writer.accept(buffer, value);
		}
	}

	public static <T> T optional(RegistryFriendlyByteBuf buffer,
			Function<RegistryFriendlyByteBuf, T> reader) {
		return buffer.readBoolean() ? reader.apply(buffer) : null;
	}

	/**
	 * Uses the buffer's default string length limit, unlike the codecs that pass explicit limits
	 * such as 80 or 256.
	 */
	public static void string(RegistryFriendlyByteBuf buffer, String value) {
		buffer.writeUtf(value);
	}

	public static String string(RegistryFriendlyByteBuf buffer) {
		return buffer.readUtf();
	}

	public static void uuid(RegistryFriendlyByteBuf buffer, UUID value) {
		buffer.writeUUID(value);
	}

	public static UUID uuid(RegistryFriendlyByteBuf buffer) {
		return buffer.readUUID();
	}
}
