package net.dornerex.veiled.client.screen;

import net.minecraft.network.chat.Component;

/// One independently pressable button in the flattened action list.
record ActionButtonSpec(
        ActionButtonOperation operation,
        Component label,
        boolean enabled,
        TargetProgress progress
) {
    /**
     * Reads as "label, progress description" when progress exists, otherwise just the label.
     */
    Component narration() {
        return progress == null ? label
                : label.copy().append(Component.literal(", ")).append(progress.description());
    }
}
