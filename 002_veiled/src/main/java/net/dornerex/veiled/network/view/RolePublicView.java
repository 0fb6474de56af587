/*
 * Role description sent to clients: id, name and text fields, team, archetype and three integer
 * scores.
 */
package net.dornerex.veiled.network.view;

public record RolePublicView(String id, String name, String timing, String ability, String afterDeath, String team, String archetype,
                             int complexity, int stability, int mimicry){}
