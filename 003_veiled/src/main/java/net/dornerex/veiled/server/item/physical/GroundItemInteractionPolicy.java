package net.dornerex.veiled.server.item.physical;

/** Ground items follow the same gate as other physical item mutations. */
public final class GroundItemInteractionPolicy {
    private GroundItemInteractionPolicy() {}
    /**
     * True exactly when MatchPhysicalAccess.mutation allows this player to change items in the
     * session. No ground-specific check is added.
     */
    public static boolean canInteract(
        net.dornerex.veiled.server.GameManager manager,
        net.dornerex.veiled.game.session.state.GameSession session,
        net.minecraft.server.level.ServerPlayer player
    ) {
        return net.dornerex.veiled.server.item.physical.MatchPhysicalAccess.mutation(
            manager, session, player
        );
    }
}
