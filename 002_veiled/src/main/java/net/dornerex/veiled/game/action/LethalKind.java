package net.dornerex.veiled.game.action;

/// Classifies lethal actions without collapsing them into generic damage.
public enum LethalKind {BAD_TEAM_NIGHT_KILL, ABILITY}
