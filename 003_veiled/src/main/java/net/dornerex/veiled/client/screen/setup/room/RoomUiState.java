package net.dornerex.veiled.client.screen.setup.room;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.client.session.ClientRoomSession;
import net.minecraft.client.gui.components.EditBox;

/** Transient route and editor focus state of a room screen. */
final class RoomUiState {
    record Owner(ClientRoomSession.Token token, UUID epoch) {}
    /** A row key plus a pixel offset within that row. */
    record Anchor(String rowKey, int offsetInRow) {}

    final Owner owner;
    /**
     * A fresh screen starts on the lobby page.
     */
    RoomRoute route = new RoomRoute.Page(RoomRoute.Section.LOBBY);
    RoomRoute.Section section() { return route.section(); }
    boolean options() { return route instanceof RoomRoute.Options; }
    boolean presets() { return route instanceof RoomRoute.Presets; }
    Anchor lobbyAnchor;
    /** Keyed by route so each route restores its own focused field. */
    private final Map<RoomRoute, EditBox> focus = new HashMap<>();

    RoomUiState(Owner owner) { this.owner = owner; }
    /**
     * Only one field per route is kept; a later call replaces the earlier one.
     */
    void remember(EditBox field) { focus.put(route, field); }
    EditBox focusedField() { return focus.get(route); }
}
