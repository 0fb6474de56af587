package net.dornerex.veiled.game.mechanics.meeting;

import java.util.UUID;

/** Active vote to end discussion before the configured timer expires. */
public record EarlyEndVote(UUID caller, long endTick) {}
