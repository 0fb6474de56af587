/*
 * Lists the seal images, and each constant builds its texture identifier once from its lower-case
 * name under the seals sprite folder.
 */
package net.dornerex.veiled.client.screen;

import net.minecraft.resources.Identifier;

/// Seal textures shown on letter envelopes.
enum EnvelopeSeal {
	DAY_INFO("day_info"),
	HITMAN("hitman"),
	HYDRA("hydra"),
	INITIAL_INFO("initial_info"),
	PROSECUTOR("prosecutor"),
	ROLES("roles"),
	SAFE_CLAIMS("safe_claims"),
	SUMMARY("summary"),
	TEAM("team"),
	YOUR_ROLE("your_role");

	private final Identifier texture;

	EnvelopeSeal(String name) {
		texture = Identifier.fromNamespaceAndPath("veiled", "textures/gui/sprites/ui/seals/" + name + ".png");
	}

	Identifier texture() {
		return texture;
	}
}
