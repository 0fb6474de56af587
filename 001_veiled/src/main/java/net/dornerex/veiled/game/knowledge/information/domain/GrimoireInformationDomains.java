/*
 * Builds a resumable input domain whose capture is a plausible grimoire snapshot for the request's
 * observer, taken from its mechanical value.
 */
package net.dornerex.veiled.game.knowledge.information.domain;

import net.dornerex.veiled.game.knowledge.information.value.InformationValueType;

public final class GrimoireInformationDomains {
    private GrimoireInformationDomains() {}

    public static InformationDomain plausibleSnapshot() {
        return InputInformationDomain.resumable((session, request) -> {
            // Any mechanical value type other than GRIMOIRE throws before capture starts.
            if (request.mechanicalValue().type() != InformationValueType.GRIMOIRE) {
                throw new IllegalArgumentException("Grimoire domain requires GRIMOIRE value");
            }
            return session.grimoire().beginPlausibleCapture(request.mechanicalValue(), request.observer());
        });
    }
}
