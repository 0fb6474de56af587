/*
 * Pairs a knowledge timing heading with a fixed copy of its lines.
 */
package net.dornerex.veiled.client.screen;

import java.util.List;

import net.minecraft.network.chat.Component;

record PlayerTooltipSection(Component heading, List<Component> lines) {
    PlayerTooltipSection {
        lines = List.copyOf(lines);
    }
}
