/*
 * Builds the roster and role services over one content catalog read from the registries, passing
 * the catalog and planner into each service that needs them. Only the allocator's close is
 * registered with the rollback, so if a later constructor here or in the rest of the assembly
 * throws, construction cleanup closes it; no other member gets a release.
 */
package net.dornerex.veiled.server.assembly;

import net.dornerex.veiled.config.model.WaitingRosterConfigurationEditor;
import net.dornerex.veiled.game.content.ContentCatalog;
import net.dornerex.veiled.game.content.role.roster.search.RosterAllocator;
import net.dornerex.veiled.game.content.role.roster.search.RosterAnalysisService;
import net.dornerex.veiled.game.content.role.roster.search.RosterConfigurationValidator;
import net.dornerex.veiled.game.content.role.roster.search.RosterPlanner;
import net.dornerex.veiled.game.content.role.synergy.RoleSynergyQueries;
import net.dornerex.veiled.game.content.role.synergy.RoleSynergyValidator;

public record ContentServices(
        ContentCatalog content,
        WaitingRosterConfigurationEditor editor,
        RosterPlanner planner,
        RosterAllocator allocator,
        RosterAnalysisService analysis,
        RosterConfigurationValidator validator,
        RoleSynergyValidator synergy
) {
    static ContentServices create(AssemblyRollback rollback) {
        ContentCatalog content = ContentCatalog.fromRegistries();
        WaitingRosterConfigurationEditor editor = new WaitingRosterConfigurationEditor(content);
        RosterPlanner planner = new RosterPlanner(content);
        RosterAllocator allocator = new RosterAllocator(content, planner);
        // Registered right after the allocator exists, so a failure building the analysis service
        // or either validator still closes it; this release always reports success.
        rollback.own(() -> {
            allocator.close();
            return true;
        });
        RosterAnalysisService analysis = new RosterAnalysisService(planner);
        return new ContentServices(content, editor, planner, allocator, analysis,
                new RosterConfigurationValidator(content, analysis),
                new RoleSynergyValidator(planner, new RoleSynergyQueries(content, planner)));
    }
}
