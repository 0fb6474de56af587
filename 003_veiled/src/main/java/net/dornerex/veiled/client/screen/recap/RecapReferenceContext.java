/*
 * Indexes a recap's roles by id and its player names by UUID once, at construction, so the text
 * renderer can look up references. permits decides whether a link may be drawn as a live
 * reference.
 */
package net.dornerex.veiled.client.screen.recap;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import net.dornerex.veiled.presentation.recap.model.MatchRecap;
import net.dornerex.veiled.presentation.recap.model.RecapPlayer;
import net.dornerex.veiled.presentation.recap.model.RecapRole;

public final class RecapReferenceContext {
	private final Map<String, RecapRole> roles;
	private final Map<UUID, String> names;
	private final Map<String, String> settings;

	public RecapReferenceContext(MatchRecap recap) {
		// Collectors.toUnmodifiableMap throws IllegalStateException on a duplicate role id or
		// player id, so such a recap fails here rather than silently dropping entries.
		this.roles = recap.roles().stream().collect(Collectors.toUnmodifiableMap(RecapRole::id, role -> role));
		this.names = recap.players().stream().collect(Collectors.toUnmodifiableMap(RecapPlayer::id, RecapPlayer::name));
		this.settings = recap.settings();
	}

	public Optional<RecapRole> role(String id) {
		return Optional.ofNullable(roles.get(id));
	}

	public String playerName(UUID id) {
		// Players absent from the recap show as "?" rather than failing.
		return names.getOrDefault(id, "?");
	}

	public Map<String, String> capturedSettings() {
		return settings;
	}

	/**
	 * Role links pass only if the role is in this recap. Any other link passes when term resolves
	 * it, and one for which term throws IllegalArgumentException is refused.
	 */
	public boolean permits(RecapLink link) {
		if (link instanceof RecapLink.Role role) {
			return roles.containsKey(role.roleId());
		}
		try {
			RecapTextRenderer.term(link);
			return true;
		} catch (IllegalArgumentException invalid) {
			return false;
		}
	}
}
