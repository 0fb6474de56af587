/*
 * Holds five contract strings that must match before a join. Each must be non-null, non-blank, at
 * most 128 characters and free of ISO control characters, else construction throws.
 */
package net.dornerex.veiled.hosting.protocol.session;

import net.dornerex.veiled.hosting.protocol.admission.JoinRoute;

public record Compatibility(
		String minecraftVersion,
		String veiledWireContract,
		String contentContract,
		String voiceContract,
		String relayContract
) {
	public Compatibility {
		for (String value : new String[] {
				minecraftVersion, veiledWireContract, contentContract, voiceContract, relayContract
		}) {
			if (value == null || value.isBlank() || value.length() > 128
					|| value.codePoints().anyMatch(Character::isISOControl)) {
				throw new IllegalArgumentException("Invalid compatibility contract");
			}
		}
	}

	/**
	 * The relay contract is compared only for routes other than direct LAN.
	 */
	public boolean accepts(Compatibility offered, JoinRoute route) {
		// A null offer yields false, and all comparisons are exact and case-sensitive, so "1.20"
		// does not accept "1.20.0".
		return offered != null
				&& minecraftVersion.equals(offered.minecraftVersion)
				&& veiledWireContract.equals(offered.veiledWireContract)
				&& contentContract.equals(offered.contentContract)
				&& voiceContract.equals(offered.voiceContract)
				&& (route == JoinRoute.DIRECT_LAN || relayContract.equals(offered.relayContract));
	}
}
