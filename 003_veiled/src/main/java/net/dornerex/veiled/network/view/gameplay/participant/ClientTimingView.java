/*
 * Carries two client display durations in ticks: one for the event splash and one for the voting
 * popup.
 */
package net.dornerex.veiled.network.view.gameplay.participant;

public record ClientTimingView(long eventSplashTicks, long votingPopupTicks) {}
