/*
 * A headed group of tooltip lines, held as an immutable copy.
 */
package net.dornerex.veiled.client.screen.diagram;

import java.util.List;

import net.minecraft.network.chat.Component;

record PlayerTooltipSection(Component heading, List<Component> lines) {
    PlayerTooltipSection { lines = List.copyOf(lines); }
}
