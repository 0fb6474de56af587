/*
 * Records a source changing a target's role to the given role id.
 */
package net.dornerex.veiled.game.action;

import java.util.UUID;

public record RoleTransformEffect(UUID source, UUID target, String newRoleId) {}
