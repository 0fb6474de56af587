/*
 * Persists the roster as pretty-printed JSON with an entries array, using Gson. Loading returns an
 * empty roster when the file is missing. Otherwise, it validates every entry before restoring any,
 * and turns read, parse or validation failures into IllegalStateException. Saving writes a sibling
 * temporary file and moves it over the target.
 */
package net.dornerex.veiled.server.setup;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

public final class WaitingRosterStore {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	private record Data(List<WaitingRoster.Entry> entries) {
	}

	private final Path file;

	public WaitingRosterStore(Path file) {
		this.file = file;
	}

	public static WaitingRosterStore defaultStore() {
		// Resolves to veiled/roster.json under the loader's config directory.
		return new WaitingRosterStore(FabricLoader.getInstance().getConfigDir().resolve("veiled").resolve("roster.json"));
	}

	Path path() {
		return file;
	}

	public WaitingRoster load() {
		WaitingRoster roster = new WaitingRoster();
		if (Files.notExists(file)) return roster;
		try {
			Data data = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Data.class);
			// An empty file parses to null, and a missing field leaves entries null; both are
			// rejected.
			if (data == null || data.entries() == null) throw new IOException("Missing legacy roster entries");
			WaitingRoster.validateEntries(data.entries());
			for (WaitingRoster.Entry entry : data.entries()) {
				roster.restore(entry.playerId(), entry.lastKnownName(), entry.state());
			}
		} catch (IOException | RuntimeException e) {
			throw new IllegalStateException("Unable to load Veiled roster", e);
		}
		return roster;
	}

	public void save(WaitingRoster roster) {
		try {
			Files.createDirectories(file.getParent());
			Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
			Files.writeString(temporary, GSON.toJson(new Data(roster.entries())), StandardCharsets.UTF_8);
			try {
				// An atomic move lets readers see either the old or the new whole file. Where the
				// file system cannot do that, a plain replace is used instead.
				Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException ignored) {
				Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			throw new IllegalStateException("Unable to save Veiled roster", e);
		}
	}
}
