/*
 * Decides, from the session's death ledger and living players, whether a living "scarlet_woman"
 * player may claim an Instigator death within one death batch. Each batch query scans the ledger
 * in recorded order and keeps only records with the given death's batch id, so "first" means
 * earliest recorded in that batch. Instigator deaths whose source is the victim's own "imp_kill"
 * or "greater_imp_kill" are excluded from claims, as are executions of a "hydra". A claimant
 * exists only while no Instigator is alive and at least five players were alive before the batch.
 */
package net.dornerex.veiled.game.core;

import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.game.DeathCause;
import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.death.DeathRecord;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.role.RoleArchetype;

public final class InstigatorSuccessionRules {
    private InstigatorSuccessionRules() {
    }

    /**
     * Players without a role are skipped, and dead players never count, so this is false once
     * every Instigator is marked dead.
     */
    public static boolean hasLivingInstigator(GameSession session) {
        return session.players().stream()
                .anyMatch(player -> player.alive()
                        && player.role() != null
                        && player.role().definition().archetype() == RoleArchetype.INSTIGATOR);
    }

    /**
     * Matches when any one source names the victim as its actor and uses one of the two listed
     * ability ids; a death with no sources never matches.
     */
    static boolean isSelfSuccessionDeath(DeathRecord death) {
        return death.sources().stream()
                .anyMatch(source -> source.actor().equals(death.victim())
                        && ("imp_kill".equals(source.abilityId()) || "greater_imp_kill".equals(source.abilityId())));
    }

    /**
     * True only for EXECUTION deaths whose role snapshot has id "hydra"; such records are filtered
     * out of firstClaimableInstigatorDeathInBatch.
     */
    static boolean hasDedicatedExecutionSuccession(DeathRecord death) {
        return death.cause() == DeathCause.EXECUTION
                && death.victimRole() != null
                && death.victimRole().roleId().equals("hydra");
    }

    /**
     * Finds the earliest self-succession death in the same batch and checks whether it belongs to
     * this death's victim. With none in the batch the answer is true. Example: A and then B both
     * die by their own imp kill in batch 3; asked about B, the first record is A's, so the result
     * is false.
     */
    public static boolean isFirstSelfSuccessionDeathInBatch(GameSession session, DeathRecord death) {
        Optional<DeathRecord> first = session.ledger().deaths().stream()
                .filter(record -> record.batchId() == death.batchId())
                .filter(InstigatorSuccessionRules::isSelfSuccessionDeath)
                .findFirst();
        return first.map(record -> record.victim().equals(death.victim())).orElse(true);
    }

    /**
     * Records built without a role snapshot are skipped, since their archetype is unknown; no
     * other exclusions apply.
     */
    public static Optional<DeathRecord> firstInstigatorDeathInBatch(
            GameSession session,
            DeathRecord death
    ) {
        return session.ledger().deaths().stream()
                .filter(record -> record.batchId() == death.batchId())
                .filter(record -> record.victimRole() != null)
                .filter(record -> record.victimRole().archetype() == RoleArchetype.INSTIGATOR)
                .findFirst();
    }

    /**
     * Same scan as firstInstigatorDeathInBatch, but drops self-succession deaths and hydra
     * executions, leaving only an Instigator death that may be claimed.
     */
    public static Optional<DeathRecord> firstClaimableInstigatorDeathInBatch(
            GameSession session,
            DeathRecord death
    ) {
        return session.ledger().deaths().stream()
                .filter(record -> record.batchId() == death.batchId())
                .filter(record -> record.victimRole() != null)
                .filter(record -> record.victimRole().archetype() == RoleArchetype.INSTIGATOR)
                .filter(record -> !isSelfSuccessionDeath(record))
                .filter(record -> !hasDedicatedExecutionSuccession(record))
                .findFirst();
    }

    /**
     * Returns the first living "scarlet_woman" in playersBySeat order. Example: if the claimable
     * record has livingBeforeBatch 4, the result is empty; with 5 the seat search runs.
     */
    public static Optional<GamePlayer> scarletClaimantForBatch(GameSession session, DeathRecord death) {
        if (hasLivingInstigator(session)) {
            return Optional.empty();
        }
        Optional<DeathRecord> firstInstigatorDeath = firstClaimableInstigatorDeathInBatch(session, death);
        // livingBeforeBatch is read from the claimable record itself; DeathService gives every
        // record of one batch the same count.
        if (firstInstigatorDeath.isEmpty()
                || firstInstigatorDeath.get().livingBeforeBatch() < 5) {
            return Optional.empty();
        }
        return session.playersBySeat().stream()
                .filter(GamePlayer::alive)
                .filter(player -> player.role() != null)
                .filter(player -> player.role().definition().id().equals("scarlet_woman"))
                .findFirst();
    }

    /**
     * True only when this death is the batch's first claimable Instigator death and the claimant
     * is the given player; asked about any other victim of the same batch it returns false, so one
     * batch yields at most one claim.
     */
    public static boolean scarletClaimsThisDeath(
            GameSession session,
            UUID scarletWoman,
            DeathRecord death
    ) {
        Optional<DeathRecord> firstInstigatorDeath = firstClaimableInstigatorDeathInBatch(session, death);
        return firstInstigatorDeath.isPresent()
                && firstInstigatorDeath.get().victim().equals(death.victim())
                && scarletClaimantForBatch(session, death)
                .map(GamePlayer::id)
                .filter(scarletWoman::equals)
                .isPresent();
    }

    /**
     * Same checks as the three-argument form, except that any claimant suffices.
     */
    public static boolean scarletClaimsThisDeath(GameSession session, DeathRecord death) {
        Optional<DeathRecord> firstInstigatorDeath = firstClaimableInstigatorDeathInBatch(session, death);
        return firstInstigatorDeath.isPresent()
                && firstInstigatorDeath.get().victim().equals(death.victim())
                && scarletClaimantForBatch(session, death).isPresent();
    }

    /**
     * Compares against the batch's claimant only, so the answer is the same whichever death of the
     * batch is passed in.
     */
    public static boolean reservedForScarletClaim(
            GameSession session,
            UUID playerId,
            DeathRecord death
    ) {
        return scarletClaimantForBatch(session, death)
                .map(GamePlayer::id)
                .filter(playerId::equals)
                .isPresent();
    }
}
