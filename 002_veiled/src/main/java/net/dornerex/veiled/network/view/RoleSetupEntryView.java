/*
 * One role in roster setup, with its enabled, impossible and guaranteed flags.
 */
package net.dornerex.veiled.network.view;

public record RoleSetupEntryView(RolePublicView role, boolean enabled, boolean impossible, boolean guaranteed) {

}
