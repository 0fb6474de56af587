/*
 * Enumerates every subset of a fixed size from a player list as an iterator, in lexicographic
 * order of positions, with each list keeping the players' input order.
 */
package net.dornerex.veiled.game.knowledge.information.search;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;

public final class PlayerCombinations implements Iterator<List<UUID>> {
    private final List<UUID> players;
    private final int[] indexes;
    private boolean available;

    public PlayerCombinations(List<UUID> players, int size) {
        this.players = List.copyOf(players);
        if (size < 0 || size > players.size()) {
            throw new IllegalArgumentException("Invalid combination size");
        }
        // Size 0 leaves indexes empty, so one empty list is returned before the iterator ends.
        indexes = new int[size];
        for (int index = 0; index < size; index++) {
            indexes[index] = index;
        }
        available = true;
    }

    @Override
    public boolean hasNext() {
        return available;
    }

    @Override
    public List<UUID> next() {
        if (!available) {
            throw new NoSuchElementException();
        }
        var next = new ArrayList<UUID>(indexes.length);
        for (int index : indexes) {
            next.add(players.get(index));
        }
        advanceIndexes();
        return List.copyOf(next);
    }

    /**
     * Finds the rightmost position still below its ceiling i + n - k, bumps it and resets the
     * later positions to consecutive values. With four players and size 2, [0,3] becomes [1,2],
     * and [2,3] ends the iteration.
     */
    private void advanceIndexes() {
        int index = indexes.length - 1;
        while (index >= 0 && indexes[index] == index + players.size() - indexes.length) {
            index--;
        }
        if (index < 0) {
            available = false;
            return;
        }
        indexes[index]++;
        for (int next = index + 1; next < indexes.length; next++) {
            indexes[next] = indexes[next - 1] + 1;
        }
    }
}
