package net.dornerex.veiled.game.content.core.roles.state;

/** A chance as a fraction, shown to players as numerator/denominator. */
public record RationalChance(int numerator, int denominator) {
    public double asDouble() {
        return (double) numerator / denominator;
    }
}
