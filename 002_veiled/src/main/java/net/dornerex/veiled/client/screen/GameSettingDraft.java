/*
 * Holds the settings screen's unsent edits. values keeps typed text, dirty holds ids with an edit,
 * and clear holds ids to reset. edit and reset each remove the id from the other set, so an id is
 * never in both. The list screen reads value, changing and invalid per row and sends changes() on
 * apply. After fresh server settings arrive it calls reconcile to drop entries the server now
 * matches.
 */
package net.dornerex.veiled.client.screen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dornerex.veiled.config.GameSettingCatalog;
import net.dornerex.veiled.config.GameSettingDefinition;
import net.dornerex.veiled.network.payload.ApplyGameSettingOverridesPayload;
import net.dornerex.veiled.network.view.GameSettingEntryView;

/// Pending setting edits and resets that have not been applied yet.
final class GameSettingDraft {
	private final Map<String, String> values = new HashMap<>();
	private final Set<String> dirty = new HashSet<>(), clear = new HashSet<>();

	void edit(String id, String value) {
		values.put(id, value);
		dirty.add(id);
		clear.remove(id);
	}

	void reset(String id) {
		values.remove(id);
		dirty.remove(id);
		clear.add(id);
	}

	String value(GameSettingEntryView entry) {
		// A pending reset shows the map default even if text was typed earlier.
		if (clear.contains(entry.id())) return entry.mapDefaultInputValue();
		return values.getOrDefault(entry.id(), entry.inputValue());
	}

	boolean changing(String id) {
		return dirty.contains(id) || clear.contains(id);
	}

	boolean invalid(String id) {
		return dirty.contains(id) && !validInput(id, values.get(id));
	}

	boolean valid() {
		return dirty.stream().noneMatch(this::invalid);
	}

	boolean empty() {
		return dirty.isEmpty() && clear.isEmpty();
	}

	void discard(List<GameSettingEntryView> entries) {
		for (GameSettingEntryView entry : entries) {
			values.remove(entry.id());
			dirty.remove(entry.id());
			clear.remove(entry.id());
		}
	}

	/**
	 * A reset is dropped once the server reports the setting as no longer overridden. An edit is
	 * dropped once the server reports an override whose parsed value equals the parsed edit, so
	 * differently written text for the same value counts as applied. Invalid edits are skipped so
	 * text that fails to parse is never parsed here.
	 */
	void reconcile(List<GameSettingEntryView> entries) {
		for (GameSettingEntryView entry : entries) {
			if (clear.contains(entry.id()) && !entry.overridden()) clear.remove(entry.id());
			if (!dirty.contains(entry.id()) || !entry.overridden() || invalid(entry.id())) continue;
			var key = GameSettingCatalog.require(entry.id());
			if (key.parse(values.get(entry.id())).equals(key.parse(entry.inputValue()))) {
				dirty.remove(entry.id());
				values.remove(entry.id());
			}
		}
	}

	List<ApplyGameSettingOverridesPayload.Change> changes() {
		var result = new ArrayList<ApplyGameSettingOverridesPayload.Change>();
		// Resets come before edits, and each group is sorted by id for a stable order. Resets
		// carry an empty value.
		clear.stream().sorted().forEach(id -> result.add(new ApplyGameSettingOverridesPayload.Change(id, true, "")));
		dirty.stream().sorted().forEach(id -> result.add(new ApplyGameSettingOverridesPayload.Change(
			id, false, values.get(id))));
		return List.copyOf(result);
	}

	private static boolean validInput(String id, String value) {
		return GameSettingWidgetFactory.validInput(GameSettingCatalog.require(id), value);
	}
}
