package net.dornerex.veiled.item;

/** Charge of a held-item throw, shared by the client's charge bar and the server's launch. */
public final class ItemThrowTuning {
    public static final int MAX_STAGE = 6;
    public static final int TICKS_PER_STAGE = 5;

    private ItemThrowTuning() {
    }

    /** One stage per 5 ticks held, from 0 up to 6; for example 12 ticks give stage 2. */
    public static int stageForTicks(long ticks) {
        return (int) Math.max(0L, Math.min(MAX_STAGE, ticks / TICKS_PER_STAGE));
    }
}
