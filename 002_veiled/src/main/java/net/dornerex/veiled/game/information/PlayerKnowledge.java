/*
 * Keeps a player's knowledge entries in arrival order and hands out immutable snapshots of them.
 */
package net.dornerex.veiled.game.information;

import java.util.ArrayList;
import java.util.List;

public final class PlayerKnowledge {
	private final List<KnowledgeEntry> entries = new ArrayList<>();

	public void add(KnowledgeEntry entry) {
		// Entries from spy_grimoire replace earlier ones from that source, so only the latest one
		// is kept.
		if ("spy_grimoire".equals(entry.source())) {
			entries.removeIf(previous -> entry.source().equals(previous.source()));
		}
		entries.add(entry);
	}

	public List<KnowledgeEntry> entries() {
		return List.copyOf(entries);
	}
}
