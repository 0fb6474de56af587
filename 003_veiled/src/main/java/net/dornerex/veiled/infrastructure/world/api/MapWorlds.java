/*
 * Template state queries plus recovery operations, with no members of its own.
 */
package net.dornerex.veiled.infrastructure.world.api;

public interface MapWorlds extends TemplateWorlds, RecoveryWorlds {
}
