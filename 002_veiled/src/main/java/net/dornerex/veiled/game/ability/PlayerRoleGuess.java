/*
 * Pairs a player id with a guessed role id; guess-list targets carry a list of these.
 */
package net.dornerex.veiled.game.ability;

import java.util.UUID;

public record PlayerRoleGuess(UUID player, String roleId) {}
