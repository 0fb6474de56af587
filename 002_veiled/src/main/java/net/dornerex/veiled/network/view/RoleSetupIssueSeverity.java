/*
 * Issue levels; RosterSetupView.valid() is false only when an ERROR exists.
 */
package net.dornerex.veiled.network.view;

public enum RoleSetupIssueSeverity { ERROR, WARNING }
