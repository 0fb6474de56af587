package net.dornerex.veiled.client.screen;

/// The visual state rendered by one action bar row.
enum ActionBarVisualState {
    AVAILABLE,
    UNRESOLVED,
    SELECTED,
    PASSED,
    /**
     * Renders with the same "!" glyph as UNRESOLVED.
     */
    BLOCKING_PROMPT
}
