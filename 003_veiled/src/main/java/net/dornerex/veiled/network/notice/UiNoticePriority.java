/*
 * Each constant carries an explicit rank, so ordering by rank() does not change if the constants
 * are reordered, from INFORMATION at 10 up to ERROR at 70.
 */
package net.dornerex.veiled.network.notice;

/** Deterministic priority independent from declaration or display order. */
public enum UiNoticePriority {
    INFORMATION(10),
    PHASE(20),
    NOMINATION(30),
    ROLE_ASSIGNMENT(40),
    PUBLIC_DECLARATION(45),
    LIFE_EVENT(50),
    REQUIRED_CHOICE(55),
    GAME_END(60),
    ERROR(70);

    private final int rank;

    UiNoticePriority(int rank) {
        this.rank = rank;
    }

    public int rank() {
        return rank;
    }
}
