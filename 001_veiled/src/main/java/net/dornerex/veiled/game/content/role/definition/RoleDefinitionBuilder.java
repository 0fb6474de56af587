/*
 * Collects the parts of one RoleDefinition through chained setters that each return this, and
 * build() hands them to the six-argument record constructor. Setup, modifiers and victory start at
 * empty defaults, but identity has none, so build() throws NullPointerException until
 * identity(...) has been called.
 */
package net.dornerex.veiled.game.content.role.definition;

import java.util.List;

import net.dornerex.veiled.game.content.role.roster.model.RosterModifiers;
import net.dornerex.veiled.game.content.role.setup.RoleSetupHooks;

/** Mutable builder for a single role definition. */
public final class RoleDefinitionBuilder {
    private final String id;
    private RoleIdentitySpec identity;
    private List<String> abilities = List.of();
    private RoleSetupSpec setup = new RoleSetupSpec(RosterModifiers.NONE, RoleSetupHooks.NONE, List.of());
    private RoleModifierSpec modifiers = RoleModifierSpec.none();
    private RoleVictorySpec victory = new RoleVictorySpec(List.of(), List.of());

    RoleDefinitionBuilder(String id) { this.id = java.util.Objects.requireNonNull(id); }

    public RoleDefinitionBuilder identity(RoleIdentitySpec value) { identity = value; return this; }

    /**
     * Copies the list so that later edits by the caller do not reach the builder; a null list or
     * null element throws at this point.
     */
    public RoleDefinitionBuilder abilities(List<String> value) { abilities = List.copyOf(value); return this; }

    public RoleDefinitionBuilder setup(RoleSetupSpec value) { setup = value; return this; }

    public RoleDefinitionBuilder modifiers(RoleModifierSpec value) { modifiers = value; return this; }

    public RoleDefinitionBuilder victory(RoleVictorySpec value) { victory = value; return this; }

    public RoleDefinition build() {
        // The setters accept null, so each part is checked only here; the builder has no concepts
        // field, so the result carries none.
        var builtIdentity = java.util.Objects.requireNonNull(identity);
        var builtSetup = java.util.Objects.requireNonNull(setup);
        var builtModifiers = java.util.Objects.requireNonNull(modifiers);
        var builtVictory = java.util.Objects.requireNonNull(victory);
        return new RoleDefinition(id, builtIdentity, abilities, builtSetup,
                builtModifiers, builtVictory);
    }
}
