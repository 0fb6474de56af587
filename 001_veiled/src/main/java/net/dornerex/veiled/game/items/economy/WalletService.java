/*
 * Keeps each player's coin balance in memory. A wallet is seeded once, a debit returns false when
 * funds are short, and a credit fails rather than overflow.
 */
package net.dornerex.veiled.game.items.economy;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class WalletService {
    private final Map<UUID, Integer> balances = new HashMap<>();

    public void initialize(UUID playerId, int coins) {
        // A negative amount throws before the map is touched. A second call for the same player
        // also throws, and the first balance is kept.
        if (coins < 0 || balances.putIfAbsent(playerId, coins) != null) {
            throw new IllegalStateException("Wallet already initialized or invalid amount");
        }
    }

    public int balance(UUID playerId) {
        return balances.getOrDefault(playerId, 0);
    }

    public boolean debit(UUID playerId, int amount) {
        if (amount < 0) {
            throw new IllegalArgumentException("Negative debit");
        }
        int current = balance(playerId);
        // An unknown player reads as 0, so any positive debit fails for them, while a zero debit
        // succeeds and stores a 0 entry.
        if (current < amount) {
            return false;
        }
        balances.put(playerId, current - amount);
        return true;
    }

    public void credit(UUID playerId, int amount) {
        if (amount < 0) {
            throw new IllegalArgumentException("Negative credit");
        }
        // Math.addExact throws ArithmeticException instead of wrapping past Integer.MAX_VALUE, and
        // compute then leaves the balance unchanged.
        balances.compute(playerId, (ignored, current) ->
                Math.addExact(current == null ? 0 : current, amount));
    }
}
