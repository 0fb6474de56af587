/*
 * Pays each player's daily coin income into WalletService, with at most one payment per player per
 * day. The amount is the policy minimum plus a supplement drawn from a random generator seeded by
 * match seed, player and day, so repeating a call gives the same amount. A scheduled compensation
 * day, or a role bonus, switches the draw to the bonus weights. routeDailyIncome can redirect who
 * receives the payment, and each redirected payment is reported as a transfer record.
 */
package net.dornerex.veiled.game.items.economy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SplittableRandom;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.dornerex.veiled.game.history.economy.DailyIncomeTransferRecord;
import net.dornerex.veiled.game.session.random.RandomDomain;

public final class IncomeService {
    private final IncomePolicy policy;
    private final long matchSeed;
    private final WalletService wallets;
    /**
     * Earliest scheduled compensation day per player. The entry is removed once used.
     */
    private final Map<UUID, Integer> compensationDay = new HashMap<>();
    /**
     * Last day paid per player. It blocks double payment and days going backwards.
     */
    private final Map<UUID, Integer> lastPaidDay = new HashMap<>();
    /**
     * By default income goes to the payer itself, so no transfer record is emitted.
     */
    private BiFunction<UUID, Integer, UUID> destination = (payer, day) -> payer;
    private Consumer<DailyIncomeTransferRecord> transfers = transfer -> {};

    public void routeDailyIncome(
            BiFunction<UUID, Integer, UUID> destination,
            Consumer<DailyIncomeTransferRecord> transfers) {
        this.destination = Objects.requireNonNull(destination);
        this.transfers = Objects.requireNonNull(transfers);
    }

    public IncomeService(IncomePolicy policy, long matchSeed, WalletService wallets) {
        this.policy = policy;
        this.matchSeed = matchSeed;
        this.wallets = wallets;
    }

    public int payForDay(UUID player, int day) {
        return payForDay(player, day, false);
    }

    /**
     * Repeating the last paid day returns 0 and credits nothing, while an earlier day throws. Gaps
     * between days are allowed.
     */
    public int payForDay(UUID player, int day, boolean roleBonus) {
        if (day < 1) {
            throw new IllegalArgumentException("Day must be positive");
        }
        var previous = lastPaidDay.get(player);
        if (previous != null) {
            if (previous == day) {
                return 0;
            }
            if (previous > day) {
                throw new IllegalStateException("Income day moved backwards");
            }
        }
        // Compensation applies on or after the scheduled day. The MAX_VALUE default means no
        // schedule never triggers it.
        var compensation =
                roleBonus || compensationDay.getOrDefault(player, Integer.MAX_VALUE) <= day;
        // The policy constructor bounds the minimum plus the largest supplement, so addExact only
        // guards an invariant.
        var payment = Math.addExact(policy.minimumDailyIncome(), selectSupplement(player, day, compensation));
        var recipient = Objects.requireNonNull(destination.apply(player, day));
        // The credit happens before the day is recorded. If it throws, the day stays unpaid and
        // can be retried.
        wallets.credit(recipient, payment);
        lastPaidDay.put(player, day);
        // A role bonus also clears any pending compensation, even one scheduled for a later day.
        if (compensation) {
            compensationDay.remove(player);
        }
        if (!recipient.equals(player)) {
            transfers.accept(new DailyIncomeTransferRecord(player, recipient, payment, day));
        }
        return payment;
    }

    /**
     * Keeps the earlier of any existing and new day. For example, scheduling day 5 and then day 3
     * leaves day 3.
     */
    public void scheduleCompensation(UUID player, int day) {
        compensationDay.merge(player, day, Math::min);
    }

    private int selectSupplement(UUID player, int day, boolean bonus) {
        var weights = bonus ? policy.bonusWeights() : policy.normalWeights();
        var total = Math.toIntExact(weights.stream().mapToLong(Integer::longValue).sum());
        // Mixes match seed, both UUID halves and day into one key, the same derivation ShopCatalog
        // uses.
        var key =
                matchSeed
                        ^ player.getMostSignificantBits()
                        ^ Long.rotateLeft(player.getLeastSignificantBits(), 17)
                        ^ (-7046029254386353131L * day);
        // Walks the weights subtracting each. With normal weights and draw 7: 7-6=1, then 1-5=-4,
        // so index 1 gives supplement 2, and a minimum of 10 pays 12.
        var draw = new SplittableRandom(RandomDomain.ECONOMY.seed(key)).nextInt(total);
        for (int i = 0; i < weights.size(); i++) {
            draw -= weights.get(i);
            if (draw < 0) {
                return policy.supplements().get(i);
            }
        }
        throw new IllegalStateException("Invalid income weights");
    }
}
