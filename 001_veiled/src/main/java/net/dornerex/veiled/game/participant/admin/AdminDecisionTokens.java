/*
 * Issues opaque random tokens for decision references and resolves them back. Two maps are kept in
 * step, so an equal reference always gets the same token within this instance.
 */
package net.dornerex.veiled.game.participant.admin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.game.session.error.GameRuleException;

public final class AdminDecisionTokens {

    private final Map<AdminDecisionRef, UUID> tokens = new HashMap<>();
    private final Map<UUID, AdminDecisionRef> references = new HashMap<>();

    public UUID issue(AdminDecisionRef reference) {
        return tokens.computeIfAbsent(reference, value -> {
            UUID token = UUID.randomUUID();
            references.put(token, value);
            return token;
        });
    }

    /**
     * A token issued for another owner is rejected exactly like an unknown one.
     */
    public AdminDecisionRef require(UUID token, UUID owner) {
        AdminDecisionRef reference = references.get(token);
        if (reference == null || !reference.owner().equals(owner))
            throw new GameRuleException("STALE_ADMIN_DECISION");
        return reference;
    }
}
