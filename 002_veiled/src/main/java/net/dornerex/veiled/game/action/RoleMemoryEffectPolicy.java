/*
 * Policy values that role-memory set and remove effects carry: ALWAYS or FUNCTIONAL_ONLY.
 */
package net.dornerex.veiled.game.action;

public enum RoleMemoryEffectPolicy { ALWAYS, FUNCTIONAL_ONLY }
