/*
 * Supplies an information domain whose candidates are the plausible grimoire snapshots for the
 * request's true value and observer.
 */
package net.dornerex.veiled.game.information;

public final class GrimoireInformationDomains {
    private GrimoireInformationDomains() {}

    public static InformationDomain plausibleSnapshot() {
        return (session, request) -> {
            // Only GRIMOIRE truth values are accepted; any other type throws.
            if (request.mechanicalValue().type() != InformationValueType.GRIMOIRE) {
                throw new IllegalArgumentException("Grimoire domain requires GRIMOIRE value");
            }
            return session.grimoire().plausibleSnapshots(request.mechanicalValue(), request.observer());
        };
    }
}
