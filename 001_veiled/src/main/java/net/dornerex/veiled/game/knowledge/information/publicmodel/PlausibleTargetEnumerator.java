/*
 * Builds the ability targets an actor could plausibly choose under a target spec. It picks a lazy
 * candidate iterator by the spec's kind, all drawn from player ids in seat order, and hands it to
 * DomainSearch.filter. Each candidate gets its validator check wrapped with ExactWork.once, and
 * accepted targets pass through unchanged. Because candidates are produced on demand, list
 * combinations are built only as the search pulls them.
 */
package net.dornerex.veiled.game.knowledge.information.publicmodel;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;

import net.dornerex.veiled.game.knowledge.information.search.DomainSearch;
import net.dornerex.veiled.game.knowledge.information.search.PlayerCombinations;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTargetValidator;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.resolution.ExactWork;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

/**
 * Enumerates the target forms allowed by a target spec and keeps those the
 * ability target validator accepts.
 */
public final class PlausibleTargetEnumerator {
    private PlausibleTargetEnumerator() {}

    public static ExactWork<List<AbilityTarget>> beginEnumeration(
        GameSession session,
        GamePlayer actor,
        AbilityInstance ability,
        TargetSpec spec
    ) {
        // Every candidate form draws from this seat-ordered id list, so the enumeration order
        // follows the seating.
        List<UUID> players = session.playersBySeat().stream()
            .map(GamePlayer::id).toList();
        Iterator<AbilityTarget> candidates = switch (spec.kind()) {
            case NONE -> List.<AbilityTarget>of(new AbilityTarget.NoTarget()).iterator();
            case PLAYER -> players.stream()
                .map(AbilityTarget.PlayerTarget::new)
                .map(AbilityTarget.class::cast)
                .iterator();
            // Player combinations of every size from the minimum up to the maximum.
            case PLAYER_LIST -> new Iterator<>() {
                // The maximum is capped at the player count: with 5 players and a spec maximum of
                // 8, sizes stop at 5. If the minimum is already above this cap, current starts
                // null and the iterator yields nothing.
                private final int maximum = Math.min(spec.maximumPlayers(), players.size());
                private int size = spec.minimumPlayers();
                private PlayerCombinations current = size <= maximum
                    ? new PlayerCombinations(players, size) : null;

                @Override public boolean hasNext() {
                    // Moves to a PlayerCombinations of the next size whenever the current one is
                    // exhausted, so sizes run upward from the minimum. For example, minimum 2 and
                    // maximum 3 give all size-2 lists before any size-3 list.
                    while (current != null && !current.hasNext()) {
                        size++;
                        current = size <= maximum
                            ? new PlayerCombinations(players, size) : null;
                    }
                    return current != null;
                }

                @Override public AbilityTarget next() {
                    // next relies on hasNext to advance past spent sizes, so it never reads an
                    // exhausted current.
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    return new AbilityTarget.PlayerListTarget(current.next());
                }
            };
            // Any other kind yields no candidates, so the result is an empty list.
            default -> Collections.<AbilityTarget>emptyIterator();
        };
        return DomainSearch.filter(
            candidates,
            target -> ExactWork.once(() -> AbilityTargetValidator.valid(
                session, actor, ability, spec, target
            )),
            target -> target
        );
    }
}
