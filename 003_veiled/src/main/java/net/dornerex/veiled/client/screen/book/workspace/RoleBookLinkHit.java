package net.dornerex.veiled.client.screen.book.workspace;

import net.dornerex.veiled.client.screen.widgets.UiRect;

/** Measured embedded role-link region; the page and rectangle belong together. */
record RoleBookLinkHit(UiRect bounds, String roleId, int page) {
}
