/*
 * Starts the content registries in the mod's order and checks that the loaded content passes
 * validation; other tests call startCore before they build a content catalog from the registries.
 */
package net.dornerex.veiled;

import static org.junit.jupiter.api.Assertions.*;

import net.dornerex.veiled.config.presets.PresetRegistry;
import net.dornerex.veiled.game.content.ContentValidator;
import net.dornerex.veiled.game.content.role.definition.RoleRegistry;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityRegistry;
import net.dornerex.veiled.game.mechanics.status.StatusRegistry;
import org.junit.jupiter.api.Test;

public class CoreStartupTest {
    /** The core part of the mod's start, in its order. */
    public static void startCore() {
        // Statuses, abilities, roles and presets start in this sequence, matching the mod's start,
        // so tests see the same registry state the mod does.
        StatusRegistry.initialize();
        AbilityRegistry.initialize();
        RoleRegistry.initialize();
        PresetRegistry.initialize();
    }

    @Test
    void contentRegistriesInitialiseAndValidate() {
        startCore();
        assertDoesNotThrow(ContentValidator::validate);
    }
}
