package net.dornerex.veiled.game.content.role.synergy;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;

import net.dornerex.veiled.CoreStartupTest;
import net.dornerex.veiled.game.content.ContentCatalog;
import net.dornerex.veiled.game.content.role.roster.model.RosterConfiguration;
import net.dornerex.veiled.game.content.role.roster.model.RosterCounts;
import net.dornerex.veiled.game.content.role.roster.search.RosterPlanner;
import org.junit.jupiter.api.Test;

/** The synergy analysis as the waiting room's roster setup shows it to administrators. */
class RoleSynergyValidatorTest {
    @Test
    void sentinelWorksWithAnInstigatorThatAttacksWithAnAbilityAtNight() {
        CoreStartupTest.startCore();
        ContentCatalog content = ContentCatalog.fromRegistries();
        RosterPlanner planner = new RosterPlanner(content);
        RoleSynergyValidator validator = new RoleSynergyValidator(planner, new RoleSynergyQueries(content, planner));
        // The harbinger kills with an ability at night, so the sentinel always has an attacker to read.
        var configuration = new RosterConfiguration(new RosterCounts(2, 0, 0, 1),
                Set.of("sentinel", "empath", "washerwoman", "chef", "monk", "harbinger"));
        var codes = validator.analyze(configuration, 3).stream().map(RoleSynergyIssue::code).toList();
        assertFalse(codes.contains("roster.synergy.no_ability_attack.unusable.guaranteed"), codes.toString());
    }
}
