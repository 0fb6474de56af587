/*
 * Pairs an action-bar entry with the screen rectangle it occupies.
 */
package net.dornerex.veiled.client.screen.inventory;

import net.dornerex.veiled.client.screen.widgets.UiRect;

record ActionBarSlot(ActionBarEntry entry, UiRect bounds) {
}
