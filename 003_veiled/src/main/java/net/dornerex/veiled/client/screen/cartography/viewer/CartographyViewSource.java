package net.dornerex.veiled.client.screen.cartography.viewer;

import net.dornerex.veiled.map.cartography.model.CartographyDefinition;

/** Where a map viewer panel gets its book, its starting page and the player's position from. */
public interface CartographyViewSource {
    CartographyDefinition document();

    /** May be null or unknown; the viewer then opens the base page. */
    String initialPageId();

    /** Keys cached per-book results such as validation and paper seeds. */
    String identity();

    /** Null when no player marker is shown. */
    WorldPosition worldPosition();

    boolean allowAnnotations();

    /** False closes the viewer. */
    boolean available();

    void rememberPage(String pageId);

    /** Player position in world coordinates, with the yaw in degrees. */
    record WorldPosition(double x, double y, double z, float yaw) {
    }
}
