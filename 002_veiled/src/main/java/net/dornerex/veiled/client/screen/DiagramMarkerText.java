/*
 * Builds a marker's translatable description by nesting the type's translated name inside a
 * translation chosen by the marker's source.
 */
package net.dornerex.veiled.client.screen;

import net.minecraft.network.chat.Component;

/** User-facing marker text, derived from the marker's type and source. */
final class DiagramMarkerText {
    private DiagramMarkerText() {}

    static Component description(DiagramMarker marker) {
        // Exhaustive switch over the type enum, so adding a marker type without a key here fails
        // to compile.
        String type = switch (marker.type()) {
            case GENERIC -> "action";
            case KILL -> "kill";
            case PROTECT -> "protect";
            case POISON -> "poison";
            case CURSE -> "curse";
            case INVESTIGATE -> "investigate";
            case GUESS -> "guess";
            case PICK_MASTER -> "master";
            case NOMINATION_CANDIDATE -> "candidate";
            case NOMINATED -> "nominated";
            case MOONCHILD_CHOICE -> "moonchild";
            case KLUTZ_CHOICE -> "klutz";
        };
        // Both public sources share the "public" key, so public nominations and public actions
        // read the same; the type component becomes the argument of the source translation.
        String source = switch (marker.source()) {
            case PUBLIC_NOMINATION -> "public";
            case ACTIVE_SELECTION -> "selected";
            case HOVER_PREVIEW -> "preview";
            case PUBLIC_ACTION -> "public";
            case HISTORIC_ACTION -> "historic";
        };
        return Component.translatable(
                "tooltip.veiled.marker.source." + source,
                Component.translatable("tooltip.veiled.marker." + type));
    }
}
