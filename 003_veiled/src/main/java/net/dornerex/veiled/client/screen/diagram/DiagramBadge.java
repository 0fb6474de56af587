/*
 * Maps action and grimoire information about a player to the icon badges shown for that diagram
 * player. Each constant has an id, a texture derived from it and an optional shared effect. Badges
 * with the same effect compete, so only one badge per effect survives. resolve gathers a
 * participant's badges from lunatic projections, public markers, role state, the cartographer
 * span, the player's own actions and the current match's latest grimoire, then drops the badge of
 * the action being selected or previewed. observerBadges adds grimoire marks to public badges,
 * while publicBadges and fromPublicActions map public action data to broad badges.
 */
package net.dornerex.veiled.client.screen.diagram;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.client.history.ClientMatchHistory;
import net.dornerex.veiled.game.history.action.PublicActionMarker;
import net.dornerex.veiled.game.knowledge.information.grimoire.GrimoireEntry;
import net.dornerex.veiled.game.knowledge.information.grimoire.GrimoireMark;
import net.dornerex.veiled.game.knowledge.information.value.InformationValueType;
import net.dornerex.veiled.game.knowledge.presentation.ActionPresentationRegistry;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.participant.AbilityView;
import net.dornerex.veiled.network.view.gameplay.participant.KnowledgeView;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerPublicView;
import net.dornerex.veiled.network.view.gameplay.publicview.PublicActionKind;
import net.dornerex.veiled.network.view.gameplay.publicview.PublicActionView;
import net.minecraft.resources.Identifier;

/**
 * Icon-only projection of role-owned effects and public action markers. Unknown badge ids fall back to a generic
 * badge.
 */
enum DiagramBadge {
    /**
     * The id is matched against badge ids from the presentation registry and from grimoire marks,
     * and it also names the texture file.
     */
    KILL("kill"),
    LUNATIC_KILL("lunatic_kill"),
    LUNATIC_INSTIGATOR("lunatic_instigator"),
    MURDER_TARGET("murder_target"),
    PROTECT("protect"),
    PROTECTED("protected"),
    BODYGUARD_PROTECT("protect_bodyguard"),
    HOSTESS_PROTECT("hostes_protect"),
    TASTER_PROTECT("protect_taster"),
    INNKEEPER_PROTECT("protect_innkeeper"),
    PARDONER_PROTECT("protect_pardoner"),
    POISON("poison"),
    ADDER_POISON("adder_poison"),
    ADDER_KILL("adder_kill"),
    POISONED("poisoned"),
    CURSE("curse"),
    WITCH_CURSE("witch_curse"),
    VOTE_CURSE("vote_curse"),
    INVESTIGATE("investigate"),
    GUESS("guess"),
    BUTLER("butler"),
    MOONCHILD("moonchild"),
    KLUTZ("klutz"),
    REVIVE("revive"),
    PLAGUE("plague"),
    PLAGUE_TARGET("plague_target"),
    ADVOCATE("advocate"),
    AGITATOR("agitator"),
    FEARMONGER("fearmonger"),
    EXORCIST("exorcist"),
    NIGHTWATCHMAN("nightwatchman"),
    DEVOURED("devoured"),
    AUDITOR("auditor"),
    APOTHECARY("apothecary"),
    INFILTRATOR("infiltrator"),
    SENTINEL("sentinel"),
    CARTOGRAPHER("cartographer"),
    FORGER("forger"),
    CENSOR("censor"),
    BALLOT_THIEF("ballot_thief"),
    HEADSMAN("headsman"),
    MIMIC("mimic"),
    REAPER("reaper"),
    HARBINGER_MARK("harbinger_mark"),
    HARBINGER_KILL("harbinger_kill"),
    POTENTIAL_MAN("potential_man"),
    GENERIC("generic"),
    /**
     * Constants given a second argument take their effect from that badge. For example, IMP_KILL
     * takes KILL's effect, MURDER_TARGET, and so competes with the other kill badges for the same
     * slot.
     */
    TRIBUNAL_KILL("tribunal_kill", KILL),
    MARIONETTIST_KILL("marionettist_kill", KILL),
    TYRANT_KILL("tyrant_kill", KILL),
    SUICIDE_BOMBER_DETONATE("suicide_bomber_detonate", KILL),
    SLAYER_SHOT("slayer_shot", KILL),
    GODFATHER_KILL("godfather_kill", KILL),
    ASSASSIN_KILL("assassin_kill", KILL),
    IMP_KILL("imp_kill", KILL),
    SHABALOTH_KILL("shabaloth_kill", KILL),
    PO_KILL("po_kill", KILL),
    GREATER_IMP_KILL("greater_imp_kill", KILL),
    FANG_GU_KILL("fang_gu_kill", KILL),
    HYDRA_CONSENSUS("hydra_consensus", KILL),
    HITMAN_KILL("hitman_kill", KILL),
    HUNTER_GUESS("hunter_guess", KILL),
    SCYTHE_ANCHOR("scythe_anchor", KILL),
    HOSTAGE_KILL("hostage_kill", KILL),
    SNAKE_CHARMER_CHOOSE("snake_charmer_choose", INVESTIGATE),
    REGISTRAR_INFO("registrar_info", INVESTIGATE),
    TRACKER_INFO("tracker_info", INVESTIGATE),
    COLLECTOR_COPY("collector_copy", INVESTIGATE),
    GRAVE_ROBBER_CHOOSE("grave_robber_choose", INVESTIGATE),
    FORTUNE_TELLER_INFO("fortune_teller_info", INVESTIGATE),
    DREAMER_INFO("dreamer_info", INVESTIGATE),
    RAVENKEEPER_INFO("ravenkeeper_info", INVESTIGATE),
    SEAMSTRESS_INFO("seamstress_info", INVESTIGATE),
    CHAMBERMAID_INFO("chambermaid_info", INVESTIGATE),
    LOOKOUT_INFO("lookout_info", INVESTIGATE),
    APPRENTICE_CHOOSE("apprentice_choose", BUTLER),
    HEIR_PATRON("heir_patron", BUTLER),
    MISDIRECTOR_REDIRECT("misdirector_redirect", CURSE),
    WITCH_CURSE_ACTION("witch_curse_action", CURSE),
    VOTE_CURSE_ACTION("vote_curse_action", CURSE),
    VIGILANT_GUARD("vigilant_guard", PROTECT),
    COUNCILLOR_VETO("councillor_veto", PROTECT),
    HEALER_PROTECT("healer_protect", PROTECT),
    MONK_PROTECT("monk_protect", PROTECT),
    POISONER_POISON("poisoner_poison", POISON),
    GAMBLER_GUESS("gambler_guess", GUESS),
    JUGGLER_GUESSES("juggler_guesses", GUESS),
    TURNCOAT_CHOOSE("turncoat_choose", GUESS),
    HERETIC_NAME_ROLE("heretic_name_role", GUESS);

    private final String id;
    private final Identifier texture;
    /**
     * Badge whose effect this badge shares. When it is null, the effect comes from the switch in
     * effect().
     */
    private final DiagramBadge sharedEffect;

    DiagramBadge(String name) {
        this(name, null);
    }

    DiagramBadge(String name, DiagramBadge sharedEffect) {
        this.id = name;
        // The texture path is built from the id through Veiled.id; for example, id kill gives
        // textures/gui/sprites/ui/badges/kill.png.
        this.texture = Veiled.id("textures/gui/sprites/ui/badges/" + name + ".png");
        this.sharedEffect = sharedEffect;
    }

    Identifier texture() {
        return texture;
    }

    /**
     * An action counts as editable only during night selection, while its selection is unlocked
     * and it is available now. resolve skips such actions because their choice is still open.
     */
    static boolean editable(PlayerGameView view, AbilityView action) {
        return view.phase() == MatchPhase.NIGHT_SELECTION && !action.selectionLocked() && action.availableNow();
    }

    /**
     * Linear scan over all constants. A null or unrecognised id matches nothing and yields GENERIC
     * instead of failing.
     */
    static DiagramBadge fromId(String id) {
        for (DiagramBadge badge : values()) {
            if (badge.id.equals(id)) {
                return badge;
            }
        }
        return GENERIC;
    }

    static List<DiagramBadge> resolve(
            PlayerGameView view,
            DiagramPlayer player,
            DiagramInteractionSnapshot interaction,
            List<DiagramMarker> markers
    ) {
        // The EnumSet ignores duplicates and iterates in declaration order, which also fixes the
        // order of the returned list.
        EnumSet<DiagramBadge> badges = EnumSet.noneOf(DiagramBadge.class);
        if (!LunaticDiagramProjection.choicesForTarget(view, player.player().id()).isEmpty()) {
            badges.add(LUNATIC_KILL);
        }
        if (!LunaticDiagramProjection.instigatorBeliefsForTarget(view, player.player().id()).isEmpty()) {
            badges.add(LUNATIC_INSTIGATOR);
        }
        badges.addAll(publicBadges(view.publicActionMarkers(), player.player().id()));
        if (view.roleState().plaguePlayers().contains(player.player().id())) {
            badges.add(PLAGUE);
        }
        if (view.roleState().hostessNeighbours().contains(player.player().id())) {
            badges.add(HOSTESS_PROTECT);
        }
        // A player in the adder kill set gets only the kill badge, never the poison badge as well.
        if (view.roleState().adderKillPlayers().contains(player.player().id())) {
            badges.add(ADDER_KILL);
        } else if (view.roleState().adderPoisonPlayers().contains(player.player().id())) {
            badges.add(ADDER_POISON);
        }
        // While a cartographer selection is in progress, its ordered players are used. Otherwise
        // the targets come from the first cartographer_info ability that has a chosen target, or
        // the list is empty.
        List<UUID> cartographerTargets = interaction.active()
                && "cartographer".equals(interaction.presentationId())
                ? interaction.orderedPlayers()
                : view.abilities().stream()
                .filter(ability -> ability.id().equals("cartographer_info") && ability.selectedTarget() != null)
                .map(ability -> ability.selectedTarget().players())
                .findFirst()
                .orElse(List.of());
        // Exactly two endpoints are needed, and only living players can be marked between them.
        if (cartographerTargets.size() == 2 && player.player().alive()) {
            Optional<PlayerPublicView> first = view.players().stream()
                    .filter(candidate -> candidate.id().equals(cartographerTargets.getFirst()))
                    .findFirst();
            Optional<PlayerPublicView> second = view.players().stream()
                    .filter(candidate -> candidate.id().equals(cartographerTargets.getLast()))
                    .findFirst();
            if (first.isPresent() && second.isPresent()) {
                int seats = view.tableLayout().seatCount();
                // Offsets run forward from the first endpoint modulo the seat count. With 8 seats,
                // first at seat 6 and second at seat 1, distance is 3, so seats 7 and 0 (offsets 1
                // and 2) are marked and the endpoints (offsets 0 and 3) are not.
                int distance = Math.floorMod(second.get().seatIndex() - first.get().seatIndex(), seats);
                int offset = Math.floorMod(player.player().seatIndex() - first.get().seatIndex(), seats);
                if (offset > 0 && offset < distance) {
                    badges.add(CARTOGRAPHER);
                }
            }
        }
        // Each of the player's own actions adds its registry badge, except for three cases:
        // actions still editable, cartographer_info (handled as a span above), and adder_poison
        // when the player is dead or already carries ADDER_KILL.
        for (AbilityView action : player.ownActions()) {
            if (editable(view, action)
                    || action.id().equals("cartographer_info")
                    || (action.id().equals("adder_poison")
                    && (!player.player().alive() || badges.contains(ADDER_KILL)))) {
                continue;
            }
            badges.add(fromId(ActionPresentationRegistry.badgeIdForAbility(action.id())));
        }
        // Grimoire badges are only taken from the knowledge of the current match.
        ClientMatchHistory.Status history = ClientMatchHistory.status(view.matchId());
        // Unless the history status is CURRENT, an empty stream is used and no grimoire badges are
        // added. reduce keeps the last grimoire knowledge entry in list order.
        Optional<KnowledgeView> latestGrimoire = (history == ClientMatchHistory.Status.CURRENT
                ? view.knowledge().stream()
                : Stream.<KnowledgeView>empty())
                .filter(knowledge -> knowledge.value().type() == InformationValueType.GRIMOIRE)
                .reduce((previous, current) -> current);
        latestGrimoire.ifPresent(knowledge -> knowledge.value().grimoire().stream()
                .filter(entry -> entry.player().equals(player.player().id()))
                .forEach(entry -> addGrimoireBadges(badges, entry)));
        // Only the first marker that is an active selection or a hover preview is checked. Its
        // ability's badge is removed, so that badge disappears while the ability is being chosen
        // or previewed.
        markers.stream()
                .filter(marker -> marker.source() == DiagramMarkerSource.ACTIVE_SELECTION
                        || marker.source() == DiagramMarkerSource.HOVER_PREVIEW)
                .findFirst()
                .filter(marker -> marker.abilityId() != null)
                .ifPresent(marker -> badges.remove(
                        fromId(ActionPresentationRegistry.badgeIdForAbility(marker.abilityId()))
                ));
        return distinctEffects(badges);
    }

    /**
     * A null grimoire entry returns the public list unchanged, without the per-effect filtering.
     */
    static List<DiagramBadge> observerBadges(List<DiagramBadge> publicBadges, GrimoireEntry entry) {
        if (entry == null) {
            return publicBadges;
        }
        EnumSet<DiagramBadge> badges = EnumSet.noneOf(DiagramBadge.class);
        badges.addAll(publicBadges);
        addGrimoireBadges(badges, entry);
        return distinctEffects(badges);
    }

    private static void addGrimoireBadges(EnumSet<DiagramBadge> badges, GrimoireEntry entry) {
        for (GrimoireMark mark : entry.marks()) {
            switch (mark.type()) {
                // BADGE marks name a badge id directly, and unknown ids fall back to GENERIC
                // through fromId.
                case BADGE -> badges.add(DiagramBadge.fromId(mark.detailId()));
                case PROTECTED -> badges.add(PROTECTED);
                case MURDER_TARGET -> badges.add(MURDER_TARGET);
                case STATUS -> {
                    // Unlisted status ids, like the other mark types, add nothing.
                    switch (mark.detailId()) {
                        case "poisoned" -> badges.add(POISONED);
                        case "witch_curse" -> badges.add(WITCH_CURSE);
                        case "vote_curse" -> badges.add(VOTE_CURSE);
                        case "plague_infected" -> badges.add(PLAGUE);
                        default -> {
                        }
                    }
                }
                default -> {
                }
            }
        }
    }

    /**
     * Keeps one badge per effect, preferring a more specific badge over the effect's own generic badge.
     */
    private static List<DiagramBadge> distinctEffects(EnumSet<DiagramBadge> badges) {
        // Maps each effect to its winning badge. The first badge seen stays unless a later badge
        // is not the effect's own badge, so a specific badge replaces the generic one, and among
        // specific badges the last in declaration order wins.
        EnumMap<DiagramBadge, DiagramBadge> effects = new EnumMap<>(DiagramBadge.class);
        for (DiagramBadge badge : badges) {
            // For the set {KILL, MURDER_TARGET, IMP_KILL}, all three map to MURDER_TARGET. KILL is
            // stored first, MURDER_TARGET is its own effect and so keeps KILL, and then IMP_KILL
            // replaces it, so IMP_KILL is kept.
            effects.merge(
                    badge.effect(),
                    badge,
                    (previous, current) -> current == current.effect() ? previous : current
            );
        }
        // Filtering the original set instead of reading the map values keeps the output in
        // declaration order.
        return badges.stream()
                .filter(candidate -> effects.get(candidate.effect()) == candidate)
                .toList();
    }

    /**
     * Follows sharedEffect chains recursively, then maps base badges to the badge that stands for
     * their effect. Badges not listed in the switch are their own effect.
     */
    private DiagramBadge effect() {
        if (sharedEffect != null) {
            return sharedEffect.effect();
        }
        return switch (this) {
            case KILL, ADDER_KILL, HEADSMAN, MIMIC, REAPER, HARBINGER_KILL -> MURDER_TARGET;
            case PROTECT, BODYGUARD_PROTECT, HOSTESS_PROTECT, PARDONER_PROTECT -> PROTECTED;
            case POISON, ADDER_POISON -> POISONED;
            case CURSE -> WITCH_CURSE;
            case PLAGUE_TARGET -> PLAGUE;
            default -> this;
        };
    }

    /**
     * Each marker naming the player is mapped by its presentation id's marker type to a broad
     * badge. Duplicates are removed, and marker order is kept.
     */
    static List<DiagramBadge> publicBadges(List<PublicActionMarker> markers, UUID player) {
        return markers.stream()
                .filter(marker -> marker.players().contains(player))
                .map(marker -> fromPresentationId(marker.presentationId()))
                .distinct()
                .toList();
    }

    /**
     * Only player actions from the given round that target the player count, and only if their
     * presentation has a non-blank public sentence; moonchild_choice is admitted regardless.
     */
    static List<DiagramBadge> fromPublicActions(List<PublicActionView> actions, int round, UUID player) {
        return actions.stream()
                .filter(action -> action.kind() == PublicActionKind.PLAYER_ACTION
                        && action.round() == round
                        && action.target().players().contains(player)
                        && ("moonchild_choice".equals(action.presentationId())
                        || !ActionPresentationRegistry.byId(action.presentationId()).publicSentenceKey().isBlank()))
                .map(action -> fromPresentationId(action.presentationId()))
                .distinct()
                .toList();
    }

    /**
     * Collapses presentation ids into broad marker types, so these paths give general badges such
     * as KILL and never role-specific ones. Unmapped types become GENERIC.
     */
    private static DiagramBadge fromPresentationId(String presentationId) {
        return switch (DiagramMarkerType.fromPresentationId(presentationId)) {
            case KILL -> KILL;
            case PROTECT -> PROTECT;
            case POISON -> POISON;
            case CURSE -> CURSE;
            case INVESTIGATE -> INVESTIGATE;
            case GUESS -> GUESS;
            case PICK_MASTER -> BUTLER;
            case MOONCHILD_CHOICE -> MOONCHILD;
            case KLUTZ_CHOICE -> KLUTZ;
            default -> GENERIC;
        };
    }
}
