/*
 * A clickable rectangle for a role link, with its role id and page.
 */
package net.dornerex.veiled.client.screen;

record RoleBookLinkHit(UiRect bounds, String roleId, int page) {
}
