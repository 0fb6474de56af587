/*
 * Two values telling whether a role effect is AFFECTED_BY_DUD or UNAFFECTED.
 */
package net.dornerex.veiled.game.content.role.definition;

public enum RoleEffectDudPolicy { AFFECTED_BY_DUD, UNAFFECTED }
