/*
 * Turns a presentation id into a sprite id under veiled:ui/actions/. It returns one only when the
 * matching PNG exists in the loaded resources, and an empty result otherwise, so callers can fall
 * back when there is no icon.
 */
package net.dornerex.veiled.client.screen;

import java.util.Optional;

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
        var resource = Identifier.fromNamespaceAndPath(
                "veiled", RESOURCE_PREFIX + presentationId + ".png");
        // Existence is checked on the full texture path, because sprite ids leave out the
        // textures/gui/sprites/ prefix and the .png suffix.
        if (minecraft.getResourceManager().getResource(resource).isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(Identifier.fromNamespaceAndPath("veiled", SPRITE_PREFIX + presentationId));
    }
}
