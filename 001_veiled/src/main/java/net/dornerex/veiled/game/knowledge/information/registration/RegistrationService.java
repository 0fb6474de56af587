/*
 * Works out what a player registers as to an observer, and hands out query scopes that fix those
 * choices. possibilitiesFresh builds a base identity from the role, swaps in the goon identity for
 * goon-family roles, and runs each active modifier over the result. An override in force then
 * replaces everything. actualIdentity gives the true identity used in traces. A single
 * RegistrationEffectService is shared so that scopes see the same overrides.
 */
package net.dornerex.veiled.game.knowledge.information.registration;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.RoleFamilies;
import net.dornerex.veiled.game.content.role.definition.RoleModifierBinding;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.random.GameRandom;
import net.dornerex.veiled.game.session.state.GameSession;

public final class RegistrationService {
    private final GameSession session;
    private final RegistrationEffectService effects;

    public RegistrationService(GameSession session) {
        this.session = session;
        this.effects = new RegistrationEffectService(session);
    }

    public RegistrationQueryScope beginQuery(UUID observer) {
        return beginQuery(
                observer,
                RegistrationPurpose.INFORMATION
        );
    }

    public RegistrationQueryScope beginQuery(
            UUID observer,
            RegistrationPurpose purpose
    ) {
        return new RegistrationQueryScope(
                this,
                observer,
                purpose
        );
    }

    /**
     * The replacement stands in for its id, and the random source comes from the caller. The
     * purpose is always INFORMATION.
     */
    public RegistrationQueryScope beginAcquisitionQuery(
            UUID observer,
            GamePlayer replacement,
            GameRandom random
    ) {
        return new RegistrationQueryScope(
                this,
                observer,
                RegistrationPurpose.INFORMATION,
                replacement,
                random
        );
    }

    public RegistrationEffectService effects() {
        return effects;
    }

    /**
     * Uses a one-off scope, so the choice made here is not remembered for later calls.
     */
    public RegistrationIdentity resolve(UUID observer, UUID subjectId) {
        return beginQuery(observer).resolve(subjectId);
    }

    List<RegistrationIdentity> possibilitiesFresh(
            UUID observer,
            UUID subjectId,
            RegistrationPurpose purpose
    ) {
        return possibilitiesFresh(
                observer,
                session.player(subjectId),
                purpose
        );
    }

    /**
     * Recomputed from the current session on each call, so results can differ between calls.
     */
    List<RegistrationIdentity> possibilitiesFresh(
            UUID observer,
            GamePlayer subject,
            RegistrationPurpose purpose
    ) {
        RoleDefinition role = subject.role().definition();
        // A mummer registers as its apparent role.
        RoleDefinition registeredRole =
                role.id().equals("mummer")
                        ? subject.role().apparentDefinition()
                        : role;
        // A mummer's apparent role carries that role's own team. Any other role uses the player's
        // effective team.
        List<RegistrationIdentity> identities = List.of(
                new RegistrationIdentity(
                        registeredRole.id(),
                        registeredRole == role
                                ? subject.effectiveTeam()
                                : registeredRole.team(),
                        registeredRole.archetype()
                )
        );
        // Keyed on the real role id. This replaces whatever identity was built above with goon and
        // a neutral archetype.
        if (RoleFamilies.GOON.contains(role.id())) {
            identities = List.of(
                    new RegistrationIdentity(
                            "goon",
                            subject.effectiveTeam(),
                            RoleArchetype.NEUTRAL
                    )
            );
        }
        RegistrationContext context = new RegistrationContext(
                session,
                observer,
                subject
        );

        // Modifiers come from the functional definition and apply in order, each to every identity
        // from the previous step; inactive ones are skipped. For example, a base of {A} becomes
        // {A, B} after one modifier, and the next modifier maps both A and B.
        for (RoleModifierBinding<RegistrationModifier> binding :
                subject.role()
                        .functionalDefinition()
                        .registrationModifiers()) {
            if (!binding.active(session, subject)) {
                continue;
            }
            LinkedHashSet<RegistrationIdentity> next =
                    new LinkedHashSet<>();
            for (RegistrationIdentity current : identities) {
                next.addAll(
                        binding.modifier().possibilities(
                                context,
                                current
                        )
                );
            }
            identities = List.copyOf(next);
        }

        // An override in force for this purpose discards all of the above and leaves exactly one
        // identity.
        return effects.override(subject.id(), purpose)
                .map(effect -> List.of(effect.identity()))
                .orElse(identities);
    }

    /**
     * Uses the real role id and archetype with the effective team, ignoring mummer, goon and
     * modifier handling.
     */
    RegistrationIdentity actualIdentity(UUID subjectId) {
        RoleDefinition role =
                session.player(subjectId).role().definition();
        return new RegistrationIdentity(
                role.id(),
                session.player(subjectId).effectiveTeam(),
                role.archetype()
        );
    }

    GameSession session()
    {
        return session;
    }
}
