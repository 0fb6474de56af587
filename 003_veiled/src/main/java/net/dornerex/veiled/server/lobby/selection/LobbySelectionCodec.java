/*
 * Converts the durable restart-selection document between JSON bytes and LobbySelectionDocument,
 * and parses the older properties-format public lobby configuration. decode checks the schema
 * number first, then rejects unknown top-level keys, then reads each field. Any runtime failure
 * from field access or record validation is rethrown as an IOException, so callers handle one
 * failure type. encode writes a target as an object with exactly one key, "pinned" or "legacyId",
 * which is the only shape target() accepts when decoding.
 */
package net.dornerex.veiled.server.lobby.selection;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.hosting.catalogue.json.StrictJson;
import net.dornerex.veiled.server.lobby.LobbyReleaseIdentity;
import net.dornerex.veiled.server.lobby.PublicLobbyConfig;

/** Strictly decodes and canonically encodes the durable restart document. */
final class LobbySelectionCodec {
	/**
	 * Whitelist of top-level keys; decode fails if the root has any other key. Missing required
	 * keys are caught by the individual accessors, while target and legacySourceSha256 may be
	 * absent.
	 */
	private static final Set<String> FIELDS = Set.of(
			"schema", "commitId", "revision", "enabled", "target", "stabilityMillis",
			"legacySourceSha256");

	private LobbySelectionCodec() {}

	static LobbySelectionDocument decode(byte[] bytes) throws IOException {
		final var root = StrictJson.parse(bytes);
		// The schema is checked before the key whitelist, so a document with another schema number
		// is reported by that number rather than as an unknown field.
		final long schema = StrictJson.integer(root, "schema");
		if (schema != LobbySelectionDocument.SCHEMA)
			throw new IOException("Unsupported lobby selection schema " + schema);
		if (!FIELDS.containsAll(root.keySet()))
			throw new IOException("Unknown lobby selection field");
		try {
			final var commit = string(root, "commitId");
			// UUID.fromString also accepts non-canonical text such as uppercase hex, so the round
			// trip through toString at the next step rejects anything but the lowercase canonical
			// form.
			final var operationId = UUID.fromString(commit);
			if (!operationId.toString().equals(commit))
				throw new IOException("Invalid lobby selection commit ID");
			// Gson's getAsJsonPrimitive casts, so a non-primitive value throws ClassCastException,
			// which the catch below turns into an IOException.
			final JsonPrimitive enabled = root.getAsJsonPrimitive("enabled");
			if (enabled == null || !enabled.isBoolean())
				throw new IOException("Invalid lobby selection flag");
			// The int cast cannot lose information because schema already equals SCHEMA.
			return new LobbySelectionDocument(
					(int) schema, operationId, StrictJson.integer(root, "revision"),
					enabled.getAsBoolean(), target(root), StrictJson.integer(root, "stabilityMillis"),
					root.has("legacySourceSha256")
							? Optional.of(string(root, "legacySourceSha256")) : Optional.empty());
		} catch (RuntimeException exception) {
			// Catches the IllegalArgumentException from UUID parsing or record validation, and
			// cast failures. IOExceptions thrown inside the try pass through unwrapped.
			throw new IOException("Invalid lobby selection document", exception);
		}
	}

	static byte[] encode(LobbySelectionDocument document) {
		final var root = new JsonObject();
		root.addProperty("schema", document.schema());
		root.addProperty("commitId", document.commitId().toString());
		root.addProperty("revision", document.revision());
		root.addProperty("enabled", document.enabled());
		root.addProperty("stabilityMillis", document.stabilityMillis());
		// An empty target writes no "target" key at all, which decode reads back as
		// Optional.empty().
		document.target().ifPresent(target -> {
			final var encoded = new JsonObject();
			switch (target) {
				case LobbySelectionDocument.Target.Pinned pinned -> encoded.add(
						"pinned", StrictJson.GSON.toJsonTree(pinned.identity()));
				case LobbySelectionDocument.Target.LegacyId legacy -> encoded.addProperty(
						"legacyId", legacy.releaseId());
			}
			root.add("target", encoded);
		});
		document.legacySourceSha256().ifPresent(hash -> root.addProperty("legacySourceSha256", hash));
		return StrictJson.GSON.toJson(root).getBytes(StandardCharsets.UTF_8);
	}

	/** Strictly parses the legacy public lobby properties file. */
	static PublicLobbyConfig decodeLegacy(byte[] bytes) throws IOException {
		// A decoder from newDecoder reports malformed input by default, so invalid UTF-8 throws
		// CharacterCodingException instead of being replaced. The text is then given to Properties
		// through a Reader, so it is not read as ISO-8859-1.
		final CharBuffer text = StandardCharsets.UTF_8.newDecoder()
				.decode(ByteBuffer.wrap(bytes));
		final var properties = new Properties();
		try {
			properties.load(new StringReader(text.toString()));
			// A missing flag counts as "false". Surrounding whitespace is stripped, and any other
			// text, for example "yes", is rejected.
			final boolean enabled = switch (properties
					.getProperty("publicLobby.enabled", "false").strip()) {
				case "true" -> true;
				case "false" -> false;
				default -> throw new IOException("Invalid publicLobby.enabled flag");
			};
			// A missing release becomes an empty string and a missing period becomes 30000.
			// Non-numeric text makes Long.parseLong throw NumberFormatException, which is wrapped
			// below.
			return new PublicLobbyConfig(
					enabled,
					properties.getProperty("publicLobby.release", ""),
					Long.parseLong(properties.getProperty(
							"publicLobby.stabilityMillis",
							Long.toString(30000L))));
		} catch (RuntimeException exception) {
			throw new IOException("Invalid legacy public lobby configuration", exception);
		}
	}

	/**
	 * A non-object target throws ClassCastException, which decode wraps. An empty object, or one
	 * with both keys, has neither exact key set and fails below.
	 */
	private static Optional<LobbySelectionDocument.Target> target(JsonObject root) throws IOException {
		if (!root.has("target"))
			return Optional.empty();
		final var encoded = root.getAsJsonObject("target");
		if (encoded.keySet().equals(Set.of("pinned"))) {
			return Optional.of(new LobbySelectionDocument.Target.Pinned(
					StrictJson.decode(encoded.getAsJsonObject("pinned"), LobbyReleaseIdentity.class)));
		}
		if (encoded.keySet().equals(Set.of("legacyId"))) {
			return Optional.of(new LobbySelectionDocument.Target.LegacyId(string(encoded, "legacyId")));
		}
		throw new IOException("Invalid lobby selection target");
	}

	/**
	 * Accepts only JSON strings. A number such as 5 is rejected even though Gson's getAsString
	 * would convert it.
	 */
	private static String string(JsonObject root, String key) throws IOException {
		final JsonElement value = root.get(key);
		if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString())
			throw new IOException("Invalid " + key);
		return value.getAsString();
	}
}
