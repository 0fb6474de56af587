/*
 * Marker drawn on the diagram, combining its kind, where it came from and an optional ability id
 * that selects a per-ability icon.
 */
package net.dornerex.veiled.client.screen.diagram;

import net.dornerex.veiled.Veiled;
import net.minecraft.resources.Identifier;

record DiagramMarker(
        DiagramMarkerType type,
        DiagramMarkerSource source,
        String abilityId
) {
    DiagramMarker(DiagramMarkerType type, DiagramMarkerSource source) {
        this(type, source, null);
    }

    boolean preview() {
        return this.source == DiagramMarkerSource.HOVER_PREVIEW;
    }

    /**
     * Cartographer types and markers without an ability id keep the type's texture; all others
     * load the icon named after the ability id from the same folder.
     */
    Identifier texture() {
        if (this.abilityId == null || this.type == DiagramMarkerType.CARTOGRAPHER_FIRST
                || this.type == DiagramMarkerType.CARTOGRAPHER_SECOND
                || this.type == DiagramMarkerType.CARTOGRAPHER_TARGET) {
            return this.type.texture();
        }
        return Veiled.id("textures/gui/sprites/ui/selection_markers/" + this.abilityId + ".png");
    }
}
