package net.dornerex.veiled.game.role.synergy;

import java.util.List;
import java.util.Locale;

/**
 * A deterministic synergy finding with stable payload arguments and the produced public code derived
 * from {@code mechanicId}, {@code kind}, and {@code certainty}.
 */
public record RoleSynergyIssue(
	String roleId,
	String mechanicId,
	RoleSynergyKind kind,
	SynergyCertainty certainty,
	List<String> arguments
) {
	public RoleSynergyIssue {
		arguments = List.copyOf(arguments);
		// The affected role must lead the arguments, so an empty list is rejected.
		if (arguments.isEmpty() || !arguments.getFirst().equals(roleId)) {
			throw new IllegalArgumentException("The affected role must be the first argument");
		}
	}

	/**
	 * The arguments hold only the affected role id.
	 */
	public RoleSynergyIssue(String roleId, String mechanicId, RoleSynergyKind kind, SynergyCertainty certainty) {
		this(roleId, mechanicId, kind, certainty, List.of(roleId));
	}

	public String code() {
		// For example, minimum_players with UNUSABLE and GUARANTEED gives
		// "roster.synergy.minimum_players.unusable.guaranteed". Locale.ROOT keeps lowercasing the
		// same on every default locale.
		return "roster.synergy." + mechanicId + "." + kind.name().toLowerCase(java.util.Locale.ROOT) + "."
			+ certainty.name().toLowerCase(java.util.Locale.ROOT);
	}
}
