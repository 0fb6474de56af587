/*
 * Enumerates the diagram's marker kinds. Each has a sprite in the selection_markers texture
 * folder, a flag for whether it fades when shown as a hover preview, and a display priority. It
 * also maps string presentation ids onto these kinds.
 */
package net.dornerex.veiled.client.screen;

import net.minecraft.resources.Identifier;

/** Marker categories with their texture, preview fading and display priority. */
enum DiagramMarkerType {
    GENERIC("generic_marker.png", true, 100),
    KILL("kill_marker.png", true, 0),
    PROTECT("protected_marker.png", true, 30),
    POISON("poison_marker.png", true, 10),
    CURSE("curse_marker.png", true, 20),
    INVESTIGATE("investigate_marker.png", true, 40),
    GUESS("guess_marker.png", true, 50),
    PICK_MASTER("butler_marker.png", true, 60),
    /**
     * The two nomination types are the only ones with fadePreview false; KILL and NOMINATED share
     * priority 0, and MOONCHILD_CHOICE and KLUTZ_CHOICE share 70, so priorities can tie.
     */
    NOMINATION_CANDIDATE("choose_marker.png", false, 80),
    NOMINATED("nominated_marker.png", false, 0),
    MOONCHILD_CHOICE("moonchild_marker.png", true, 70),
    KLUTZ_CHOICE("klutz.png", true, 70);

    private final Identifier texture;
    private final boolean fadePreview;
    private final int displayPriority;

    DiagramMarkerType(String texture, boolean fadePreview, int displayPriority) {
        // The identifier is built once per constant when the enum loads, in the veiled namespace.
        this.texture = Identifier.fromNamespaceAndPath(
                "veiled", "textures/gui/sprites/ui/selection_markers/" + texture);
        this.fadePreview = fadePreview;
        this.displayPriority = displayPriority;
    }

    Identifier texture() {
        return texture;
    }

    boolean fadePreview() {
        return fadePreview;
    }

    int displayPriority() {
        return displayPriority;
    }

    /**
     * Unknown or missing presentation ids fall back to GENERIC.
     */
    static DiagramMarkerType fromPresentationId(String presentationId) {
        // Null is handled before the switch because switching on a null string throws
        // NullPointerException.
        if (presentationId == null) {
            return GENERIC;
        }
        return switch (presentationId) {
            case "kill" -> KILL;
            case "protect" -> PROTECT;
            case "poison" -> POISON;
            case "curse" -> CURSE;
            case "investigate" -> INVESTIGATE;
            case "guess" -> GUESS;
            case "pick_master" -> PICK_MASTER;
            case "nomination_candidate" -> NOMINATION_CANDIDATE;
            case "moonchild_choice" -> MOONCHILD_CHOICE;
            case "klutz_choice" -> KLUTZ_CHOICE;
            // No id maps to NOMINATED, and any other string, such as "early_end", falls through to
            // GENERIC.
            default -> GENERIC;
        };
    }
}
