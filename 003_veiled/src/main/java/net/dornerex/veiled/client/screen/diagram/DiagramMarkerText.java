/*
 * Builds the localised description of a marker by mapping its type and source to translation key
 * suffixes and nesting the type text inside the source text.
 */
package net.dornerex.veiled.client.screen.diagram;

import net.minecraft.network.chat.Component;

final class DiagramMarkerText {
    private DiagramMarkerText() {
    }

    static Component description(DiagramMarker marker) {
        // The switch covers every marker type with no default, so a new type without a case here
        // stops compilation.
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
            case CARTOGRAPHER_FIRST -> "cartographer_first";
            case CARTOGRAPHER_SECOND -> "cartographer_second";
            case CARTOGRAPHER_TARGET -> "cartographer_target";
            case HARBINGER_MARK -> "harbinger";
        };
        String source = switch (marker.source()) {
            // Public nominations and public actions share one wording; e.g. a KILL marker from
            // PUBLIC_ACTION becomes the source.public text with the marker.kill text as its
            // argument.
            case PUBLIC_NOMINATION, PUBLIC_ACTION -> "public";
            case ACTIVE_SELECTION -> "selected";
            case HOVER_PREVIEW -> "preview";
            case HISTORIC_ACTION -> "historic";
        };
        return Component.translatable(
                "tooltip.veiled.marker.source." + source,
                Component.translatable("tooltip.veiled.marker." + type)
        );
    }
}
