/*
 * Finds validation message codes whose translated text contains a search query. It gathers every
 * key with the validation.veiled. prefix from the mod's en_us file and the selected language's
 * file across all resource packs, and caches the sorted set until the language or the resource
 * generation changes. Each key's text is looked up in the active translation table, and matching
 * keys are returned without the prefix, capped at 1024 codes.
 */
package net.dornerex.veiled.client.editor.validation;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.dornerex.veiled.Veiled;
import net.minecraft.client.Minecraft;

/** Cached, bounded lookup of validation message codes whose translated text matches a search query. */
final class ValidationSearchTranslations {
	/**
	 * -1 forces the key set to be built on first use.
	 */
	private static long resourceGeneration = -1L;
	private static String selectedLanguage;
	private static Set<String> cachedKeys = Set.of();

	private ValidationSearchTranslations() {}

	static List<String> matchingCodes(final String query) {
		final var needle = query.strip().toLowerCase(Locale.ROOT);
		if (needle.isEmpty()) return List.of();
		final var client = Minecraft.getInstance();
		final var generation = net.dornerex.veiled.client.recap.ClientMatchRecapStore.resourceGeneration();
		final var language = client.getLanguageManager().getSelected();
		if (generation != resourceGeneration || !language.equals(selectedLanguage)) {
			cachedKeys = keys(client, language);
			resourceGeneration = generation;
			selectedLanguage = language;
		}
		final var matches = new java.util.ArrayList<String>();
		for (final var key : cachedKeys) {
			// The text comes from the active translation table; the parsed files only supply the
			// candidate keys.
			if (!net.minecraft.locale.Language.getInstance().getOrDefault(key).toLowerCase(Locale.ROOT).contains(needle))
				continue;
			// Strips the prefix, so validation.veiled.x becomes x.
			matches.add(key.substring("validation.veiled.".length()));
			if (matches.size() == 1024) break;
		}
		return List.copyOf(matches);
	}

	private static Set<String> keys(final Minecraft client, final String selected) {
		final var keys = new java.util.TreeSet<String>();
		// The LinkedHashSet drops the duplicate entry when the selected language is en_us, so that
		// file is read only once.
		for (final var language : new LinkedHashSet<>(List.of("en_us", selected))) {
			// A failure abandons the remaining resources of that language but keeps the keys
			// already added.
			try {
				for (final var resource : client.getResourceManager().getResourceStack(Veiled.id("lang/" + language + ".json"))) {
					try (final var input = resource.open()) {
						// Reading one byte beyond the 1 MiB limit tells an oversized file apart
						// from one exactly at the limit; oversized files are skipped.
						final var bytes = input.readNBytes(1_048_577);
						if (bytes.length > 1_048_576) continue;
						final var object = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
						object.keySet().stream().filter(key -> key.startsWith("validation.veiled.")).forEach(keys::add);
					}
				}
			} catch (RuntimeException | IOException ignored) {
				// Missing or malformed language files are skipped.
			}
		}
		return java.util.Collections.unmodifiableSortedSet(keys);
	}
}
