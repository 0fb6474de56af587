package net.dornerex.veiled.game.mechanics.action.effect.meeting;

import java.util.UUID;

import net.dornerex.veiled.game.history.role.HistoricalIdentity;

// --- Authority ----------------------------------------------------------------------------------
public record BoardVetoEffect(
	UUID councillor,
	UUID target,
	long nominationId,
	HistoricalIdentity sourceIdentity,
	HistoricalIdentity targetIdentity) {}
