/*
 * Maps a map kind to its publication rules. A lobby forces navigation to REQUIRED and rejects
 * missing navigation, while a match uses the configured mode.
 */
package net.dornerex.veiled.map.publication;

import net.dornerex.veiled.infrastructure.navigation.runtime.NavigationPublicationMode;
import net.dornerex.veiled.map.model.MapKind;

/**
 * Kind-specific publication rules. Lobby maps must carry navigation.
 */
public enum PublicationProfile {
    MATCH,
    LOBBY;

    public static PublicationProfile forKind(MapKind kind) {
        return switch (kind) {
            case MATCH -> MATCH;
            case LOBBY -> LOBBY;
        };
    }

    public NavigationPublicationMode navigationMode(NavigationPublicationMode configured) {
        // For a lobby the configured mode is ignored.
        return this == LOBBY ? NavigationPublicationMode.REQUIRED : configured;
    }

    public PublicationRequirements requirements(boolean navigationPresent) {
        if (this == LOBBY && !navigationPresent) {
            throw new IllegalArgumentException("Lobby navigation is required");
        }
        // Acoustics and the match template are required for both kinds; the navigation flag simply
        // follows whether navigation is present.
        return new PublicationRequirements(true, navigationPresent, true);
    }
}
