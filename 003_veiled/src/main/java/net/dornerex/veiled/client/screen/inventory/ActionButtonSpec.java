/*
 * Describes one button: operation, label, enabled flag and optional progress, which narration adds
 * after a comma.
 */
package net.dornerex.veiled.client.screen.inventory;

import net.minecraft.network.chat.Component;

record ActionButtonSpec(ActionButtonOperation operation, Component label, boolean enabled, TargetProgress progress) {
	Component narration() {
		return progress == null ? label : label.copy().append(Component.literal(", ")).append(progress.description());
	}
}
