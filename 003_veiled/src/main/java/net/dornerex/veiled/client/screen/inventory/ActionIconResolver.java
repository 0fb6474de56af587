/*
 * Maps a presentation id to an action icon sprite. The result is empty for a null or blank id or
 * when no matching texture is loaded.
 */
package net.dornerex.veiled.client.screen.inventory;

import java.util.Optional;

import net.dornerex.veiled.Veiled;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

final class ActionIconResolver {
	private static final String SPRITE_PREFIX = "ui/actions/";
	private static final String RESOURCE_PREFIX = "textures/gui/sprites/" + SPRITE_PREFIX;

	private ActionIconResolver() {
	}

	static Optional<Identifier> resolve(Minecraft minecraft, String presentationId) {
		if (presentationId == null || presentationId.isBlank()) {
			return Optional.empty();
		}
		// Existence is checked on the PNG under textures/gui/sprites/ui/actions/, but the returned
		// sprite id drops that prefix and the extension. For example, "early_end" checks
		// .../ui/actions/early_end.png and returns ui/actions/early_end.
		Identifier resource = Veiled.id(RESOURCE_PREFIX + presentationId + ".png");
		if (minecraft.getResourceManager().getResource(resource).isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(Veiled.id(SPRITE_PREFIX + presentationId));
	}
}
