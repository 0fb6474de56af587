/*
 * Tells the client whether it can nominate, how many nominations remain, and which targets are
 * blocked.
 */
package net.dornerex.veiled.network.view.gameplay.participant;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;

public record NominationView(
    boolean available, int remainingNominations, TargetSpec targetSpec, List<UUID> blockedTargets) {}
