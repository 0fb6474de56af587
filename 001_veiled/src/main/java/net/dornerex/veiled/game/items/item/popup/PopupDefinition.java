/*
 * Pairs an item definition id with its popup cells, which are copied into an unmodifiable list on
 * construction.
 */
package net.dornerex.veiled.game.items.item.popup;

import java.util.List;

public record PopupDefinition(String itemDefinitionId,
                              List<PopupCellDefinition> cells) {

    public PopupDefinition {
        cells = List.copyOf(cells);
    }
}
