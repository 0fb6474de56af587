/*
 * Holds the minimum display times for the summary and history pages, plus a reduced-motion flag,
 * read from veiled/recap.json in the Fabric config directory. On the first run the file is
 * missing, so the defaults are written there and DEFAULT is returned. Otherwise the JSON is
 * parsed. Any read or parse failure, missing key, wrong type or out-of-range value falls back to
 * DEFAULT rather than failing.
 */
package net.dornerex.veiled.client.recap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Objects;

import net.fabricmc.loader.api.FabricLoader;

/** Minimum-display settings shared by returning-player onboarding pages. */
public record RecapPresentationSettings(Duration summaryMinimumDisplay, Duration historyMinimumDisplay, boolean reducedMotion) {
	public static final RecapPresentationSettings DEFAULT =
		new RecapPresentationSettings(Duration.ofSeconds(5), Duration.ofSeconds(3), false);

	/**
	 * Zero durations are allowed and mean the page is never held open; only negatives are
	 * rejected.
	 */
	public RecapPresentationSettings {
		Objects.requireNonNull(summaryMinimumDisplay);
		Objects.requireNonNull(historyMinimumDisplay);
		if (summaryMinimumDisplay.isNegative() || historyMinimumDisplay.isNegative())
			throw new IllegalArgumentException("Negative recap display duration");
	}

	public static RecapPresentationSettings load() {
		return load(FabricLoader.getInstance().getConfigDir().resolve("veiled/recap.json"));
	}

	static RecapPresentationSettings load(Path path) {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		try {
			Files.createDirectories(path.getParent());
			if (!Files.exists(path)) {
				JsonObject defaults = new JsonObject();
				// Stored as whole seconds, so the defaults appear as 5 and 3 in the file.
				defaults.addProperty("summaryMinimumSeconds", DEFAULT.summaryMinimumDisplay().toSeconds());
				defaults.addProperty("historyMinimumSeconds", DEFAULT.historyMinimumDisplay().toSeconds());
				defaults.addProperty("reducedMotion", DEFAULT.reducedMotion());
				Files.writeString(path, gson.toJson(defaults));
				return DEFAULT;
			}

			// A missing key makes get return null, and the resulting exception is caught below and
			// yields DEFAULT.
			JsonObject json = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
			long summary = json.get("summaryMinimumSeconds").getAsLong();
			long history = json.get("historyMinimumSeconds").getAsLong();
			// Values are not clamped: 7200 seconds for either page discards the whole file,
			// including its reducedMotion flag.
			if (summary < 0 || history < 0 || summary > 3600 || history > 3600) return DEFAULT;
			return new RecapPresentationSettings(Duration.ofSeconds(summary), Duration.ofSeconds(history),
				json.get("reducedMotion").getAsBoolean());
		} catch (IOException | RuntimeException ignored) {
			return DEFAULT;
		}
	}
}
