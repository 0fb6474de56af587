/*
 * Page id and display name, as listed in CartographyEditorSummary pages.
 */
package net.dornerex.veiled.network.view.cartography;

public record MapPageSummary(String id, String displayName) {
}
