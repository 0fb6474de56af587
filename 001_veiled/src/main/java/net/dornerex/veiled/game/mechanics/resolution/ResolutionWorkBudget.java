package net.dornerex.veiled.game.mechanics.resolution;

import java.util.function.BooleanSupplier;

/** Operation allowance spent one unit at a time; each spend must also pass the charge check. */
public final class ResolutionWorkBudget {
    private final BooleanSupplier charge;
    private long remaining;

    public ResolutionWorkBudget(long operations) {
        this(operations, () -> true);
    }

    /**
     * The charge supplier can veto any spend, even when local operations remain.
     */
    ResolutionWorkBudget(long operations, BooleanSupplier charge) {
        if (operations < 0) {
            throw new IllegalArgumentException("Negative operation budget");
        }
        this.remaining = operations;
        this.charge = charge;
    }

    public boolean trySpend() {
        // The charge is not consulted once the allowance is zero, and a refused charge spends
        // nothing.
        if (remaining == 0 || !charge.getAsBoolean()) {
            return false;
        }
        remaining--;
        return true;
    }
}
