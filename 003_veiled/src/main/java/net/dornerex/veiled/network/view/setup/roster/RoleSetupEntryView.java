/*
 * Wraps a role's public view with three setup flags: enabled, impossible and guaranteed.
 */
package net.dornerex.veiled.network.view.setup.roster;

import net.dornerex.veiled.network.view.gameplay.publicview.RolePublicView;

public record RoleSetupEntryView(RolePublicView role, boolean enabled, boolean impossible,
                                 boolean guaranteed) {
}
