package net.dornerex.veiled.game.mechanics.action.effect.memory;

import java.util.UUID;

import net.dornerex.veiled.game.knowledge.memory.MemoryKey;

// --- Requests -----------------------------------------------------------------------------------
public record RoleMemoryRemoveEffect(
	UUID target,
	MemoryKey<?> key,
	RoleMemoryEffectPolicy policy) {}
