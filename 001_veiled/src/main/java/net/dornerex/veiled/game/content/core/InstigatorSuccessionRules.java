/*
 * Decides who may take over when an instigator dies by examining the ledger's death records
 * grouped by batch id. The batch helpers find the first instigator death in ledger order; the
 * claimable variant skips self-succession deaths (imp_kill or greater_imp_kill used on oneself)
 * and hydra executions. scarletClaimantForBatch combines that result with a check for any living
 * instigator and a survivor minimum to pick the living scarlet_woman with the lowest seat. The
 * potential-man methods decide whether a redirection is allowed and which living bad accomplices
 * can take over from an imp. None of the methods change session state.
 */
package net.dornerex.veiled.game.content.core;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.mechanics.death.model.DeathCause;
import net.dornerex.veiled.game.mechanics.death.model.DeathRecord;
import net.dornerex.veiled.game.mechanics.death.model.DeathRequest;
import net.dornerex.veiled.game.mechanics.death.model.SuccessionCause;
import net.dornerex.veiled.game.mechanics.status.StatusFlag;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

public final class InstigatorSuccessionRules {
    /**
     * Minimum number of players alive after a batch for a scarlet claim or reservation to count.
     */
    private static final int SCARLET_REQUIRED_SURVIVORS = 5;

    private InstigatorSuccessionRules() {
    }

    /**
     * Any living player whose role has the INSTIGATOR archetype counts, whatever the team; players
     * with a null role are skipped.
     */
    public static boolean hasLivingInstigator(GameSession session) {
        return session.players().stream().anyMatch(player ->
                player.alive() && player.role() != null
                        && player.role().definition().archetype() == RoleArchetype.INSTIGATOR);
    }

    /**
     * True when some source of the death is the victim itself using imp_kill or greater_imp_kill,
     * such as an imp that targets itself.
     */
    static boolean isSelfSuccessionDeath(DeathRecord death) {
        return death.sources().stream().anyMatch(source ->
                source.actor().equals(death.victim())
                        && ("imp_kill".equals(source.abilityId())
                        || "greater_imp_kill".equals(source.abilityId())));
    }

    /**
     * Matches only execution deaths whose victim role id is hydra;
     * firstClaimableInstigatorDeathInBatch skips these.
     */
    static boolean hasDedicatedExecutionSuccession(DeathRecord death) {
        return death.cause() == DeathCause.EXECUTION
                && death.victimRole() != null
                && death.victimRole().roleId().equals("hydra");
    }

    /**
     * Returns true when the batch has no self-succession death, or when this death's victim
     * matches the first one in ledger order; if two imps kill themselves in one batch, only the
     * earlier record returns true.
     */
    public static boolean isFirstSelfSuccessionDeathInBatch(GameSession session, DeathRecord death) {
        Optional<DeathRecord> first = session.ledger().deaths().stream()
                .filter(record -> record.batchId() == death.batchId())
                .filter(InstigatorSuccessionRules::isSelfSuccessionDeath)
                .findFirst();
        return first.map(record -> record.victim().equals(death.victim())).orElse(true);
    }

    public static Optional<DeathRecord> firstInstigatorDeathInBatch(
            GameSession session,
            DeathRecord death
    ) {
        // The first record in ledger order among this batch's deaths whose victim role is an
        // instigator; records with a null victim role are skipped.
        return session.ledger().deaths().stream()
                .filter(record -> record.batchId() == death.batchId())
                .filter(record -> record.victimRole() != null)
                .filter(record -> record.victimRole().archetype() == RoleArchetype.INSTIGATOR)
                .findFirst();
    }

    public static Optional<DeathRecord> firstClaimableInstigatorDeathInBatch(
            GameSession session,
            DeathRecord death
    ) {
        // Same search, but self-succession deaths and hydra executions are excluded, so they never
        // start a scarlet claim.
        return session.ledger().deaths().stream()
                .filter(record -> record.batchId() == death.batchId())
                .filter(record -> record.victimRole() != null)
                .filter(record -> record.victimRole().archetype() == RoleArchetype.INSTIGATOR)
                .filter(record -> !isSelfSuccessionDeath(record))
                .filter(record -> !hasDedicatedExecutionSuccession(record))
                .findFirst();
    }

    /**
     * Fixed at 6, one more than SCARLET_REQUIRED_SURVIVORS.
     */
    public static int scarletMinimumStartingPlayers() {
        return 6;
    }

    private static boolean enoughScarletSurvivors(int survivors) {
        return survivors >= SCARLET_REQUIRED_SURVIVORS;
    }

    /**
     * Seat order makes findFirst in scarletClaimantForBatch choose the living scarlet woman with
     * the lowest seat.
     */
    private static List<GamePlayer> livingScarletWomen(GameSession session) {
        return session.playersBySeat().stream()
                .filter(GamePlayer::alive)
                .filter(player -> player.role() != null)
                .filter(player -> player.role().definition().id().equals("scarlet_woman"))
                .toList();
    }

    /**
     * Empty while any instigator is still alive, when the batch has no claimable instigator death,
     * or when fewer than five players are alive after that death's batch (for example, four). Dud
     * status is not checked here.
     */
    public static Optional<GamePlayer> scarletClaimantForBatch(
            GameSession session,
            DeathRecord death
    ) {
        if (hasLivingInstigator(session)) {
            return Optional.empty();
        }
        Optional<DeathRecord> first = firstClaimableInstigatorDeathInBatch(session, death);
        if (first.isEmpty() || !enoughScarletSurvivors(first.get().livingAfterBatch())) {
            return Optional.empty();
        }
        return livingScarletWomen(session).stream().findFirst();
    }

    /**
     * The target must be alive. bestCaseSurvivors counts living players minus one; for example, 7
     * alive gives 6, which meets the minimum, so any living scarlet without dud abilities allows
     * redirection to any living target. Otherwise only an imp target is allowed, and only when a
     * living bad accomplice exists.
     */
    public static boolean potentialManCanRedirectTo(GameSession session, UUID targetId) {
        GamePlayer target = session.player(targetId);
        if (!target.alive()) {
            return false;
        }
        int bestCaseSurvivors = (int) session.players().stream().filter(GamePlayer::alive).count() - 1;
        boolean scarlet = potentialManScarletReservationPresent(session, bestCaseSurvivors);
        boolean impFallback = target.role().definition().id().equals("imp")
                && !potentialManImpCandidates(session).isEmpty();
        return scarlet || impFallback;
    }

    /**
     * Returns candidates only for an imp victim whose death request has the
     * POTENTIAL_MAN_REDIRECTION cause and no scarlet reservation at the batch's actual survivor
     * count; the result is every living bad accomplice in seat order.
     */
    public static List<GamePlayer> potentialManImpFallbackCandidates(
            GameSession session,
            DeathRecord death,
            DeathRequest request
    ) {
        if (death.victimRole() == null
                || !death.victimRole().roleId().equals("imp")
                || request.successionCause() != SuccessionCause.POTENTIAL_MAN_REDIRECTION
                || potentialManScarletReservationPresent(session, death.livingAfterBatch())) {
            return List.of();
        }
        return potentialManImpCandidates(session);
    }

    /**
     * Unlike scarletClaimantForBatch, a scarlet woman counts here only if she lacks the
     * DUD_ABILITIES flag.
     */
    private static boolean potentialManScarletReservationPresent(
            GameSession session,
            int survivors
    ) {
        return enoughScarletSurvivors(survivors)
                && livingScarletWomen(session).stream()
                .anyMatch(player -> !session.statuses().hasFlag(player, StatusFlag.DUD_ABILITIES));
    }

    /**
     * Filters on effectiveTeam, so players are chosen by their current team, and only the
     * ACCOMPLICE archetype qualifies.
     */
    private static List<GamePlayer> potentialManImpCandidates(GameSession session) {
        return session.playersBySeat().stream()
                .filter(GamePlayer::alive)
                .filter(player -> player.effectiveTeam() == Team.BAD)
                .filter(player -> player.role().definition().archetype() == RoleArchetype.ACCOMPLICE)
                .toList();
    }

    /**
     * True only for the batch's first claimable instigator death and only when the claimant is the
     * given player, so other deaths in the same batch return false.
     */
    public static boolean scarletClaimsThisDeath(
            GameSession session,
            UUID scarletWoman,
            DeathRecord death
    ) {
        Optional<DeathRecord> first = firstClaimableInstigatorDeathInBatch(session, death);
        return first.isPresent()
                && first.get().victim().equals(death.victim())
                && scarletClaimantForBatch(session, death)
                .map(GamePlayer::id)
                .filter(scarletWoman::equals)
                .isPresent();
    }

    /**
     * Same check as the overload above, but any claimant is enough.
     */
    public static boolean scarletClaimsThisDeath(GameSession session, DeathRecord death) {
        Optional<DeathRecord> first = firstClaimableInstigatorDeathInBatch(session, death);
        return first.isPresent()
                && first.get().victim().equals(death.victim())
                && scarletClaimantForBatch(session, death).isPresent();
    }

    /**
     * The claimant depends only on the batch, so this is true for that player for every death in
     * the batch, not only the claimed one.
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
