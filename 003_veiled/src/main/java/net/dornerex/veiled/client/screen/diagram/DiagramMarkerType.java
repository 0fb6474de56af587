/*
 * Catalogue of marker kinds, each fixing a sprite in the selection marker folder, whether its
 * hover preview fades, and a display priority. fromPresentationId maps string ids onto these
 * constants, falling back to GENERIC for null or unrecognised ids.
 */
package net.dornerex.veiled.client.screen.diagram;

import net.dornerex.veiled.Veiled;
import net.minecraft.resources.Identifier;

enum DiagramMarkerType {
    /**
     * Some priorities are shared: KILL and NOMINATED both use 0, and MOONCHILD_CHOICE and
     * KLUTZ_CHOICE both use 70, so those pairs tie.
     */
    GENERIC("generic_marker.png", true, 100),
    KILL("kill.png", true, 0),
    PROTECT("protected_marker.png", true, 30),
    POISON("poison_marker.png", true, 10),
    CURSE("curse_marker.png", true, 20),
    INVESTIGATE("investigate_marker.png", true, 40),
    GUESS("guess_marker.png", true, 50),
    PICK_MASTER("butler_marker.png", true, 60),
    /**
     * Only the two nomination types have fadePreview set to false.
     */
    NOMINATION_CANDIDATE("choose_marker.png", false, 80),
    NOMINATED("nominated_marker.png", false, 0),
    MOONCHILD_CHOICE("moonchild_marker.png", true, 70),
    KLUTZ_CHOICE("klutz.png", true, 70),
    CARTOGRAPHER_FIRST("cartographer_1.png", true, 40),
    CARTOGRAPHER_SECOND("cartographer_2.png", true, 41),
    CARTOGRAPHER_TARGET("cartographer_target.png", true, 42),
    HARBINGER_MARK("harbinger_mark.png", true, 25);

    private final Identifier texture;
    private final boolean fadePreview;
    private final int displayPriority;

    /**
     * The texture identifier is built once per constant when the enum loads, and texture() returns
     * that same instance.
     */
    DiagramMarkerType(String fileName, boolean fadePreview, int displayPriority) {
        this.texture = Veiled.id(
                "textures/gui/sprites/ui/selection_markers/" + fileName
        );
        this.fadePreview = fadePreview;
        this.displayPriority = displayPriority;
    }

    Identifier texture() {
        return this.texture;
    }

    boolean fadePreview() {
        return this.fadePreview;
    }

    int displayPriority() {
        return this.displayPriority;
    }

    static DiagramMarkerType fromPresentationId(String markerType) {
        if (markerType == null) {
            return GENERIC;
        }
        return switch (markerType) {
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
            // The single cartographer id maps to CARTOGRAPHER_TARGET; CARTOGRAPHER_FIRST,
            // CARTOGRAPHER_SECOND and NOMINATED are never produced by this lookup.
            case "cartographer" -> CARTOGRAPHER_TARGET;
            case "harbinger_mark" -> HARBINGER_MARK;
            default -> GENERIC;
        };
    }
}
