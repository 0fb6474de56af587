/*
 * Computes registration possibilities from a player's actual role and the modifiers active on it,
 * and opens per-observer query scopes that cache random choices. The scope calls
 * possibilitiesFresh, actualIdentity and session().
 */
package net.dornerex.veiled.game.information.registration;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.role.RoleDefinition;
import net.dornerex.veiled.game.role.RoleModifierBinding;

public final class RegistrationService {
    private final GameSession session;

    public RegistrationService(GameSession session) {
        this.session = session;
    }

    public RegistrationQueryScope beginQuery(UUID observer) {
        return new RegistrationQueryScope(this, observer);
    }

    /**
     * Each call opens a new scope, so repeated calls draw independently.
     */
    public RegistrationIdentity resolve(UUID observer, UUID subject) {
        return beginQuery(observer).resolve(subject);
    }

    List<RegistrationIdentity> possibilitiesFresh(UUID observer, UUID subject) {
        GamePlayer target = session.player(subject);
        RoleDefinition role = target.role().definition();
        List<RegistrationIdentity> current = List.of(new RegistrationIdentity(
                role.id(),
                role.team(),
                role.archetype()
        ));

        RegistrationContext context = new RegistrationContext(session, observer, target);
        for (RoleModifierBinding<RegistrationModifier> binding : role.registrationModifiers()) {
            // Inactive bindings are skipped; each active one maps every current identity to its
            // possibilities, and the results are merged in order without duplicates.
            if (!binding.active(session, target)) continue;
            LinkedHashSet<RegistrationIdentity> next = new LinkedHashSet<>();
            for (RegistrationIdentity identity : current) {
                next.addAll(binding.modifier().possibilities(context, identity));
            }
            current = List.copyOf(next);
        }
        return current;
    }

    /**
     * Built from the actual definition, so trace entries compare against the true role.
     */
    RegistrationIdentity actualIdentity(UUID subject) {
        RoleDefinition role = session.player(subject).role().definition();
        return new RegistrationIdentity(role.id(), role.team(), role.archetype());
    }

    GameSession session() {
        return session;
    }
}
