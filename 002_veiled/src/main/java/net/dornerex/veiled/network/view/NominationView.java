package net.dornerex.veiled.network.view;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.ability.TargetSpec;

/** Private nomination action state for one player. */
public record NominationView(
        boolean available,
        int remainingNominations,
        TargetSpec targetSpec,
        List<UUID> blockedTargets) {}
