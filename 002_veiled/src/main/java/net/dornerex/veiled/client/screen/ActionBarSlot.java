package net.dornerex.veiled.client.screen;

/// A laid out action button.
record ActionBarSlot(
        ActionBarEntry entry,
        UiRect bounds
) {
}
