/*
 * Exercises roster allocation on the registered presets. The first test deals for every preset and
 * each player count it defines. The deal uses a Random seeded from the ROSTER domain, with the
 * count as the match seed. It then checks that preflight reports no problem and that a second deal
 * from an equally seeded Random gives the same roster. The second test pins two players' roles and
 * expects an unknown role id to be refused.
 */
package net.dornerex.veiled.game.content.role.roster.search;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.IntStream;

import net.dornerex.veiled.CoreStartupTest;
import net.dornerex.veiled.game.content.ContentCatalog;
import net.dornerex.veiled.game.session.random.RandomDomain;
import org.junit.jupiter.api.Test;

/** Roster allocation as the match start calls it: the ROSTER stream of the match seed, then preflight. */
class RosterAllocationTest {
    private static List<UUID> players(int count) {
        // Player i always gets UUID (0, i), so repeated calls give equal lists and the pins below
        // can name players by index.
        return IntStream.range(0, count).mapToObj(i -> new UUID(0, i)).toList();
    }

    @Test
    void everyBuiltInPresetCountGivesAValidRepeatableRoster() {
        CoreStartupTest.startCore();
        ContentCatalog content = ContentCatalog.fromRegistries();
        RosterAllocator allocator = new RosterAllocator(content);
        for (var preset : content.presets().values()) for (int count : preset.countsByPlayerCount().keySet()) {
            var configuration = content.resolvePreset(preset, count);
            // Seeding from the count makes each preset and count pair reproducible, which the
            // repeat allocation relies on.
            var random = new Random(RandomDomain.ROSTER.seed(count));
            var roster = allocator.allocate(players(count), configuration, Map.of(), null, random);
            String where = preset.id() + "/" + count;
            assertEquals(List.of(), RosterPreflight.validateAssignments(configuration, roster, content, players(count), Map.of()), where);
            assertEquals(roster, allocator.allocate(players(count), configuration, Map.of(), null,
                    new Random(RandomDomain.ROSTER.seed(count))), where);
        }
    }

    @Test
    void pinnedRolesAreDealtAndUnavailableOnesRefused() {
        CoreStartupTest.startCore();
        ContentCatalog content = ContentCatalog.fromRegistries();
        var configuration = content.resolvePreset("auto_standard", 8);
        var pins = Map.of(new UUID(0, 3), "imp", new UUID(0, 5), "saint");
        var roster = new RosterAllocator(content).allocate(players(8), configuration, pins, null, new Random(7));
        assertEquals("imp", roster.assignments().get(new UUID(0, 3)).id());
        assertEquals("saint", roster.assignments().get(new UUID(0, 5)).id());
        // With no role registered as no_such_role, the pin must fail with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new RosterAllocator(content)
                .allocate(players(8), configuration, Map.of(new UUID(0, 1), "no_such_role"), null, new Random(7)));
    }
}
