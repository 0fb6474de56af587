package net.dornerex.veiled.client.screen.setup.dashboard;

/// Marker for setup pages owned by the match setup dashboard.
public interface MatchSetupOwnedScreen {
}
