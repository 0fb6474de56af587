/*
 * Computes what a shop product costs on a given match day. Fixed returns its one amount whatever
 * the inputs. DailyRange derives a repeatable pseudo-random price from the match seed, product id
 * and day, so the same three inputs always give the same price.
 */
package net.dornerex.veiled.game.items.economy;

import java.util.SplittableRandom;

import net.dornerex.veiled.game.session.random.RandomDomain;

public sealed interface ShopPricePolicy
permits ShopPricePolicy.Fixed, ShopPricePolicy.DailyRange {
    int price(long matchSeed, String productId, int day);

    record Fixed(int amount) implements ShopPricePolicy {
        public Fixed {
            if (amount < 0) throw new IllegalArgumentException("Negative price");
        }

        @Override
        public int price(long seed, String id, int day) {
            return amount;
        }
    }

    record DailyRange(int base, int minimumOffset, int maximumOffset, int step)
        implements ShopPricePolicy {
        /**
         * Rejects any range whose lowest or highest price would fall outside 0..Integer.MAX_VALUE,
         * and any span that is not a whole number of steps. The long casts keep these checks from
         * overflowing.
         */
        public DailyRange {
            if (base < 0 ||
                step <= 0 ||
                minimumOffset > maximumOffset ||
                (long) base + minimumOffset < 0 ||
                (long) base + maximumOffset > Integer.MAX_VALUE ||
                ((long) maximumOffset - minimumOffset) % step != 0 ||
                ((long) maximumOffset - minimumOffset) / step + 1 > Integer.MAX_VALUE)
                throw new IllegalArgumentException("Invalid daily price range");
        }

        @Override
        public int price(long matchSeed, String productId, int day) {
            if (day < 0) throw new IllegalArgumentException("Invalid day");
            var seed = RandomDomain.ECONOMY.seed(
                matchSeed ^ Long.rotateLeft(productId.hashCode(), 23) ^
                -7046029254386353131L * day);
            // Counts the reachable prices. For base 100, offsets -20..20 and step 10 there are 5
            // choices: 80, 90, 100, 110 or 120.
            int choices = Math.toIntExact(
                ((long) maximumOffset - minimumOffset) / step + 1);
            return Math.toIntExact((long) base + minimumOffset +
                (long) new SplittableRandom(seed).nextInt(choices) * step);
        }
    }
}
