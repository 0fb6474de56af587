/*
 * Holds two lookup functions, from player UUID and from role id to display text, so knowledge
 * formatting can name people and roles without knowing where the data comes from. One constructor
 * reads a finished match recap and its reference roles. live reads the current game view and the
 * client's reference state.
 */
package net.dornerex.veiled.client.screen.book.reference;

import java.util.UUID;
import java.util.function.Function;

import net.dornerex.veiled.client.presentation.VeiledRoleText;
import net.dornerex.veiled.client.setup.ClientBookReferenceState;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.reference.BookReferenceView;
import net.dornerex.veiled.presentation.recap.model.MatchRecap;
import net.minecraft.network.chat.Component;

/** Resolves player and role names for knowledge text, either live or from a recap. */
public final class KnowledgeTextContext {
    private final Function<UUID, Component> players;
    private final Function<String, Component> roles;

    private KnowledgeTextContext(Function<UUID, Component> players, Function<String, Component> roles) {
        this.players = players;
        this.roles = roles;
    }

    /** Resolves names from a recap snapshot and its reference data. */
    public KnowledgeTextContext(MatchRecap recap, BookReferenceView reference) {
        // Searches the recap's player list on every call. An unmatched player id is shown as its
        // UUID string, and an unknown role id falls back to the role.veiled.<id>.name translation
        // key.
        this(id -> recap.players().stream().filter(player -> player.id().equals(id)).findFirst()
                        .map(player -> Component.literal(player.name())).orElseGet(() -> Component.literal(id.toString())),
                id -> reference.roles().stream().filter(role -> role.id().equals(id)).findFirst()
                        .map(VeiledRoleText::roleName).orElseGet(() -> Component.translatable("role.veiled." + id + ".name")));
    }

    /** Resolves names from the current game view and the client's reference state. */
    public static KnowledgeTextContext live(PlayerGameView view) {
        // The view is captured, so names are looked up in it each time a function is applied, not
        // copied when the context is made.
        return new KnowledgeTextContext(id -> view.players().stream()
                        .filter(player -> player.id().equals(id)).findFirst()
                        .map(player -> (Component) Component.literal(player.name()))
                        .orElseGet(() -> Component.literal(id.toString())),
                id -> ClientBookReferenceState.role(id).map(VeiledRoleText::roleName)
                        .orElseGet(() -> Component.translatable("role.veiled." + id + ".name")));
    }

    Component player(UUID id) { return players.apply(id); }

    Component role(String id) { return roles.apply(id); }
}
