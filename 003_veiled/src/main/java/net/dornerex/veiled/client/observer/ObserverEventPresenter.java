/*
 * Turns a public match view into chat components for two panels: the per-round public action log
 * and the recent observer events. Each panel keeps its own copy of the inputs it last rendered
 * plus the resulting list. A call whose inputs all compare equal returns that same list instead of
 * rebuilding. Player names come from the view's player list, and any id not in it is shown as its
 * UUID string. Translation keys are built from lowercased enum names.
 */
package net.dornerex.veiled.client.observer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.game.knowledge.presentation.ActionPresentationRegistry;
import net.dornerex.veiled.network.view.gameplay.publicview.PublicActionView;
import net.dornerex.veiled.network.view.gameplay.publicview.PublicMatchView;
import net.dornerex.veiled.network.view.observer.ObserverEvent;
import net.minecraft.network.chat.Component;

/// Renders public action logs and recent observer events. Each result is
/// memoized until the actions or events, player names, language, or resource
/// generation change.
public final class ObserverEventPresenter {
    /**
     * These four fields together with rendered form render()'s cache key and value; resources
     * starts at -1 so the first call always builds.
     */
    private List<PublicActionView> actions = List.of();
    private Map<UUID, String> names = Map.of();
    private String language;
    private long resources = -1L;
    private List<Component> rendered = List.of();
    /**
     * These hold recent()'s separate cache, so alternating between the two panels never
     * invalidates the other's result.
     */
    private List<ObserverEvent> recentEvents = List.of();
    private Map<UUID, String> recentNames = Map.of();
    private String recentLanguage;
    private long recentResources = -1L;
    private List<Component> recentRendered = List.of();

    /// Renders the rounds visible in the public action snapshot.
    ///
    /// @param view public match fact rail
    /// @param language locale identity of the formatting lookup
    /// @param resources resource generation of that locale lookup
    /// @return a heading per round followed by one line per action target
    public List<Component> render(PublicMatchView view, String language, long resources) {
        // A LinkedHashMap keeps player order, but the cache compares names with Map.equals, which
        // ignores order.
        LinkedHashMap<UUID, String> currentNames = new LinkedHashMap<>();
        view.players().forEach(player -> currentNames.put(player.id(), player.name()));
        if (actions.equals(view.publicActions()) && names.equals(currentNames)
                && Objects.equals(this.language, language) && this.resources == resources) return rendered;
        // Inputs are copied before they are stored, so a caller mutating its own list cannot
        // silently change the cache key.
        actions = List.copyOf(view.publicActions());
        names = Map.copyOf(currentNames);
        this.language = language;
        this.resources = resources;
        LinkedHashMap<Integer, List<PublicActionView>> groups = new LinkedHashMap<>();
        // Sorting by round then tick, and collecting into a LinkedHashMap, emits rounds in
        // ascending order. For example, actions at round 2 tick 5 and round 1 tick 9 yield the
        // round 1 heading first.
        actions.stream().sorted(Comparator.comparingInt(PublicActionView::round)
                        .thenComparingLong(PublicActionView::tick))
                .forEach(action -> groups.computeIfAbsent(action.round(), ignored -> new ArrayList<>()).add(action));
        var result = new ArrayList<Component>();
        groups.forEach((round, group) -> {
            var lines = new ArrayList<Component>();
            for (PublicActionView action : group) {
                // Presentations with a blank public sentence key are deliberately hidden from
                // observers and add no line.
                String key = ActionPresentationRegistry.byId(action.presentationId()).publicSentenceKey();
                if (key.isBlank()) continue;
                // An action with several target players produces one line per target, each
                // formatted with that target's name.
                for (UUID target : action.target().players())
                    lines.add(Component.translatable(
                            key, names.getOrDefault(target, target.toString())));
            }
            // A round whose actions were all hidden or had no targets gets no heading either.
            if (!lines.isEmpty()) {
                result.add(Component.translatable("hud.veiled.observe.actions.round", round));
                result.addAll(lines);
            }
        });
        rendered = List.copyOf(result);
        return rendered;
    }

    /// Renders the retained observer events, each preceded by its round and
    /// phase. The output is rebuilt only when the retained event buffer, player
    /// names, or language inputs change.
    ///
    /// @param view public match fact rail
    /// @param events retained observer events
    /// @param language locale identity of the formatting lookup
    /// @param resources resource generation of that locale lookup
    /// @return a title followed by the event lines, or nothing when there are no events
    public List<Component> recent(PublicMatchView view, List<ObserverEvent> events,
                                  String language, long resources) {
        // An empty event list returns early without touching the cache, so the previous cached
        // result survives for the next non-empty call.
        if (events.isEmpty()) return List.of();
        LinkedHashMap<UUID, String> currentNames = new LinkedHashMap<>();
        view.players().forEach(player -> currentNames.put(player.id(), player.name()));
        // Names are part of the key even though lines use name(view, ...), so a rename still
        // forces a rebuild.
        if (recentEvents.equals(events) && recentNames.equals(currentNames)
                && Objects.equals(recentLanguage, language) && recentResources == resources)
            return recentRendered;
        recentEvents = List.copyOf(events);
        recentNames = Map.copyOf(currentNames);
        recentLanguage = language;
        recentResources = resources;
        var result = new ArrayList<Component>();
        result.add(Component.translatable("hud.veiled.observe.events.title"));
        // Each event is preceded by a context line giving its round and its phase key, for example
        // phase MEETING becomes "...phase.meeting".
        for (ObserverEvent event : events) {
            result.add(Component.translatable("hud.veiled.observe.events.context",
                    event.round(), Component.translatable(
                            "hud.veiled.observe.events.phase." + event.phase().name().toLowerCase(Locale.ROOT))));
            // The switch has no default branch, so every detail type listed here needs its own
            // case to compile.
            switch (event.detail()) {
                case ObserverEvent.LockedVote vote -> result.add(Component.translatable(
                        "hud.veiled.observe.events.locked", vote.sequence(), name(view, vote.voter()),
                        voteState(vote.shown().name())));
                // A checkpoint expands into a header, then one row per voter with shown vote,
                // counted vote and base cause, then one modifier line per recorded change under
                // that row.
                case ObserverEvent.Checkpoint checkpoint -> {
                    result.add(Component.translatable(
                            "hud.veiled.observe.events.checkpoint", checkpoint.nominationId()));
                    for (ObserverEvent.Row row : checkpoint.rows()) {
                        result.add(Component.translatable(
                                "hud.veiled.observe.events.row",
                                name(view, row.voter()), voteState(row.shown().name()),
                                voteState(row.counted().name()), Component.translatable(
                                        "hud.veiled.observe.events.base."
                                                + row.baseCause().name().toLowerCase(Locale.ROOT))));
                        for (String change : row.changes())
                            result.add(Component.translatable("hud.veiled.observe.events.modifier",
                                    modifier(change)));
                    }
                }
                case ObserverEvent.Outcome outcome -> result.add(Component.translatable(
                        "hud.veiled.observe.events.outcome", name(view, outcome.nominee()),
                        outcome.yesVotes(), outcome.requiredVotes(), outcome.placementScore(),
                        Component.translatable("hud.veiled.observe.events.board."
                                + outcome.board().name().toLowerCase(Locale.ROOT))));
                case ObserverEvent.Interrupted interrupted -> result.add(Component.translatable(
                        "hud.veiled.observe.events.interrupted", interrupted.nominationId()));
                case ObserverEvent.ActionResolution action -> result.add(Component.translatable(
                        "hud.veiled.observe.events.action", name(view, action.actor()),
                        action.abilityId(), Component.translatable("hud.veiled.observe.events.action_status."
                                + action.status().name().toLowerCase(Locale.ROOT))));
            }
        }
        recentRendered = List.copyOf(result);
        return recentRendered;
    }

    /**
     * Five known change ids get their own translation key; any other id is passed as an argument
     * to a generic line, so new ids still display.
     */
    private static Component modifier(String id) {
        return switch (id) {
            case "devoured", "master_unlocked", "master_without_base_yes",
                 "first_yes_cancelled", "forced_yes" -> Component.translatable(
                    "hud.veiled.observe.events.modifier_reason." + id);
            default -> Component.translatable("hud.veiled.observe.events.modifier_other", id);
        };
    }

    /**
     * The vote state name is lowercased into the key, so YES becomes "...vote.yes".
     */
    private static Component voteState(String state) {
        return Component.translatable("hud.veiled.observe.events.vote." + state.toLowerCase(Locale.ROOT));
    }

    /**
     * This is a linear scan over the players, falling back to the UUID string when the id is
     * absent from the view.
     */
    private static String name(PublicMatchView view, UUID id) {
        return view.players().stream().filter(player -> player.id().equals(id))
                .map(player -> player.name()).findFirst().orElse(id.toString());
    }
}
