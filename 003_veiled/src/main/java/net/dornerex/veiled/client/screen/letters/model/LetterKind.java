/*
 * Gives each letter kind one seal and exposes only that seal's texture. Code outside this package
 * can therefore pick envelope art without touching the package-private seal enum.
 */
package net.dornerex.veiled.client.screen.letters.model;

import net.minecraft.resources.Identifier;

/** Kind of a letter, together with the seal shown on its envelope. */
public enum LetterKind {
    ROLE(EnvelopeSeal.YOUR_ROLE),
    ROSTER(EnvelopeSeal.ROLES),
    RULES(EnvelopeSeal.RULES),
    RESULT_RULES(EnvelopeSeal.RESULT_RULES),
    INITIAL_INFORMATION(EnvelopeSeal.INITIAL_INFORMATION),
    ROLE_INFORMATION(EnvelopeSeal.ROLE_INFORMATION),
    PUBLIC_ANNOUNCEMENTS(EnvelopeSeal.PUBLIC_ANNOUNCEMENTS),
    TEAM_DOSSIER(EnvelopeSeal.TEAM),
    SAFE_CLAIMS(EnvelopeSeal.SAFE_CLAIMS),
    HITMAN_CONTRACT(EnvelopeSeal.HITMAN),
    PROSECUTOR_CONTRACT(EnvelopeSeal.PROSECUTOR_TARGET),
    HYDRA(EnvelopeSeal.HYDRA),
    SUMMARY(EnvelopeSeal.SUMMARY),
    /**
     * Uses the same summary seal as SUMMARY, so both envelopes show identical art.
     */
    LAST_MATCH(EnvelopeSeal.SUMMARY),
    AUXILIARY(EnvelopeSeal.AUXILIARY);

    private final EnvelopeSeal seal;

    LetterKind(EnvelopeSeal seal) {
        this.seal = seal;
    }

    /**
     * Returns the identifier the seal built when its enum loaded.
     */
    public Identifier sealTexture() {
        return seal.texture();
    }
}
