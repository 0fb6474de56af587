/*
 * Serializes an editor issue filter made of a query, severity, category and a list of translated
 * codes. Each string has a fixed length cap shared by writer and reader, and the code count is
 * limited to 1024 in both directions. Reading produces an immutable Filter record.
 */
package net.dornerex.veiled.network.codec.cartography;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;

public final class EditorIssueFilterCodec {

	/**
	 * Applies to both writing and reading, so a peer cannot announce more codes than this.
	 */
	private static final int MAX_CODES = 1024;

	private EditorIssueFilterCodec() {}

	public static void write(
		RegistryFriendlyByteBuf output,
		String query,
		String severity,
		String category,
		List<String> translatedCodes) {
		// Checked before any field is written, so an oversized list leaves the buffer unchanged.
		if (translatedCodes.size() > MAX_CODES) {
			throw new IllegalArgumentException("Invalid translated code count");
		}
		// Caps are 120, 20, 80 and 256 characters, and read uses the same values in the same
		// order.
		output.writeUtf(query, 120);
		output.writeUtf(severity, 20);
		output.writeUtf(category, 80);
		output.writeVarInt(translatedCodes.size());
		for (String code : translatedCodes) {
			output.writeUtf(code, 256);
		}
	}

	public static Filter read(RegistryFriendlyByteBuf input) {
		String query = input.readUtf(120);
		String severity = input.readUtf(20);
		String category = input.readUtf(80);
		int count = input.readVarInt();
		// A var-int can decode to a negative value, which is rejected along with counts over 1024.
		if (count < 0 || count > MAX_CODES) {
			throw new IllegalArgumentException("Invalid translated code count");
		}
		var codes = new ArrayList<String>(count);
		for (int index = 0; index < count; index++) {
			codes.add(input.readUtf(256));
		}
		return new Filter(query, severity, category, codes);
	}

	public record Filter(String query, String severity, String category, List<String> translatedCodes) {

		public Filter {
			// List.copyOf makes the list immutable and throws on null entries.
			translatedCodes = List.copyOf(translatedCodes);
		}
	}
}
