package net.dornerex.veiled.network.view;

/** Server-defined presentation durations for the client UI, in ticks. */
public record ClientTimingView(long eventSplashTicks, long votingPopupTicks) {
}
