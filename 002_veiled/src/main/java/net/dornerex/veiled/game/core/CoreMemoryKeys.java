/*
 * Declares the typed memory keys that the next-role rules, abilities and setup code use to store
 * state, each pairing a string name with the Java class of its value. In the code here, some keys
 * live in session memory and are shared by the whole match: HITMAN_CONTRACT, HUNTER_TROPHIES and
 * PROSECUTOR_TARGET. Others live in a single role's memory: PLAGUE_START_ROUND,
 * DEMAGOGUE_PROGRESS, and the martyr and turncoat qualification flags. Readers usually supply a
 * default through getOrDefault, so an unset key reads as zero, false or an empty value rather than
 * failing.
 */
package net.dornerex.veiled.game.core;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.memory.MemoryKey;

/**
 * Centralized memory keys for the next-role systems.
 */
public final class CoreMemoryKeys {
    /**
     * Constant holder only, so no instances can be created.
     */
    private CoreMemoryKeys() {
    }

    public static final MemoryKey<UUID> HYDRA_ACTIVE_HOLDER = new MemoryKey<>("hydra_active_holder", UUID.class);
    public static final MemoryKey<UUID> FORTUNE_RED_HERRING = new MemoryKey<>("fortune_red_herring", UUID.class);
    public static final MemoryKey<UUID> GRANDMOTHER_LINKED_PLAYER = new MemoryKey<>("grandmother_linked_player", UUID.class);
    /**
     * Typed with the raw List because List.class cannot carry an element type, so readers must
     * cast the elements themselves.
     */
    public static final MemoryKey<List> JUGGLER_GUESSES = new MemoryKey<>("juggler_guesses", List.class);
    public static final MemoryKey<Boolean> JUGGLER_RESULT_RESOLVED = new MemoryKey<>("juggler_result_resolved", Boolean.class);
    public static final MemoryKey<Boolean> JUGGLER_RESULT_UNRELIABLE = new MemoryKey<>("juggler_result_unreliable", Boolean.class);
    public static final MemoryKey<UUID> BUTLER_MASTER = new MemoryKey<>("butler_master", UUID.class);
    public static final MemoryKey<UUID> MOONCHILD_PENDING_TARGET = new MemoryKey<>("moonchild_pending_target", UUID.class);
    public static final MemoryKey<Integer> PO_CHARGE_ROUND = new MemoryKey<>("po_charge_round", Integer.class);
    public static final MemoryKey<Boolean> VIRGIN_USED = new MemoryKey<>("virgin_used", Boolean.class);
    public static final MemoryKey<Boolean> KLUTZ_CHOSE_EVIL = new MemoryKey<>("klutz_chose_evil", Boolean.class);
    public static final MemoryKey<Integer> MASTERMIND_ACTIVATION_ROUND = new MemoryKey<>("mastermind_activation_round", Integer.class);
    public static final MemoryKey<Boolean> MASTERMIND_EXECUTION_OCCURRED = new MemoryKey<>("mastermind_execution_occurred", Boolean.class);
    public static final MemoryKey<Long> MASTERMIND_TRIGGER_EXECUTION = new MemoryKey<>("mastermind_trigger_execution", Long.class);
    public static final MemoryKey<Boolean> FANG_GU_LINEAGE_SPENT = new MemoryKey<>("fang_gu_lineage_spent", Boolean.class);
    /**
     * Written once at match setup with an empty completed set; the hitman win rule compares its
     * completed role ids against its target role ids.
     */
    public static final MemoryKey<HitmanContract> HITMAN_CONTRACT = new MemoryKey<>("hitman_contract", HitmanContract.class);
    /**
     * Session-wide counter set to 0 by the hunter setup hook only when absent, so a second
     * Hunter's setup does not reset it.
     */
    public static final MemoryKey<Integer> HUNTER_TROPHIES = new MemoryKey<>("hunter_trophies", Integer.class);
    /**
     * Round from which infection nights are counted: 0 for a starting Plaguebearer, or the first
     * available night round after a transform.
     */
    public static final MemoryKey<Integer> PLAGUE_START_ROUND = new MemoryKey<>("plague_start_round", Integer.class);
    /**
     * Session memory holding a randomly chosen living non-Evil player, picked when the Prosecutor
     * is set up.
     */
    public static final MemoryKey<UUID> PROSECUTOR_TARGET = new MemoryKey<>("prosecutor_target", UUID.class);
    public static final MemoryKey<ScytheRoute> SCYTHE_ROUTE = new MemoryKey<>("scythe_route", ScytheRoute.class);
    public static final MemoryKey<Integer> TURNCOAT_TRIGGER_ROUND = new MemoryKey<>("turncoat_trigger_round", Integer.class);
    public static final MemoryKey<UUID> TURNCOAT_TARGET = new MemoryKey<>("turncoat_target", UUID.class);
    public static final MemoryKey<Boolean> TURNCOAT_TARGET_QUALIFIED = new MemoryKey<>("turncoat_target_qualified", Boolean.class);
    public static final MemoryKey<Long> TURNCOAT_SELECTED_TICK = new MemoryKey<>("turncoat_selected_tick", Long.class);
    public static final MemoryKey<Boolean> SAINT_EXECUTION_QUALIFIED = new MemoryKey<>("saint_execution_qualified", Boolean.class);
    /**
     * Read with a default of false by the martyr win rule, so the Martyr cannot win until this
     * flag is set to true.
     */
    public static final MemoryKey<Boolean> MARTYR_EXECUTION_QUALIFIED = new MemoryKey<>("martyr_execution_qualified", Boolean.class);
    public static final MemoryKey<Boolean> TURNCOAT_EXECUTION_QUALIFIED = new MemoryKey<>("turncoat_execution_qualified", Boolean.class);
    /**
     * Role memory; a missing value reads as DemagogueProgress.empty(), and the win rule compares
     * its count() with the configured threshold.
     */
    public static final MemoryKey<DemagogueProgress> DEMAGOGUE_PROGRESS = new MemoryKey<>("demagogue_progress", DemagogueProgress.class);
}
