/*
 * Publishes a fixed, ordered list of game settings with their formatted values taken from a
 * configuration, so clients see match timings and limits. The session overload uses the match id
 * as the scope id and reads the session's config; the other overload takes both directly.
 */
package net.dornerex.veiled.network.projection.reference;

import net.dornerex.veiled.config.model.GameConfig;
import net.dornerex.veiled.config.settings.GameSettingKey;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.network.view.reference.PublicMatchSettingsView;

/** Projects the public match settings snapshot from a game configuration. */
public final class PublicMatchSettingsProjector {
    /**
     * Only keys in this list are exposed, and entries follow its order; a key added to
     * GameSettingKey stays hidden until it is listed here.
     */
    private static final java.util.List<GameSettingKey> PUBLIC_SETTINGS = java.util.List.of(
        GameSettingKey.MORNING_TICKS,
        GameSettingKey.FREE_DAY_TICKS,
        GameSettingKey.MEETING_POSITIONING_TICKS,
        GameSettingKey.MEETING_TICKS,
        GameSettingKey.POST_NOMINATION_MINIMUM_TICKS,
        GameSettingKey.NOMINATION_RETURN_TO_SEATS_TICKS,
        GameSettingKey.VOTER_TURN_MIN_TICKS,
        GameSettingKey.VOTER_TURN_MAX_TICKS,
        GameSettingKey.VOTER_TURN_STEP_TICKS,
        GameSettingKey.RETURN_HOME_TICKS,
        GameSettingKey.NIGHT_MINIMUM_TICKS,
        GameSettingKey.POSITION_CORRECTION_GRACE_TICKS,
        GameSettingKey.CONFIGURED_EXECUTION_SLOTS,
        GameSettingKey.DEAD_YES_VOTE_LIMIT,
        GameSettingKey.GAME_END_TICKS,
        GameSettingKey.NOMINATION_DELAY_TICKS,
        GameSettingKey.EXECUTION_POSITIONING_TICKS,
        GameSettingKey.EXECUTION_INTERVAL_TICKS,
        GameSettingKey.TRIGGERED_PROMPT_TIMEOUT_TICKS,
        GameSettingKey.EVENT_SPLASH_TICKS,
        GameSettingKey.VOTING_POPUP_TICKS,
        GameSettingKey.MAX_NOMINATIONS_BY_PLAYER,
        GameSettingKey.MAX_NOMINATIONS_OF_PLAYER,
        GameSettingKey.MAX_EARLY_END_CALLS_BY_PLAYER,
        GameSettingKey.EARLY_END_VOTE_TICKS,
        GameSettingKey.DEFENDER_VOICE_GAIN,
        GameSettingKey.LOCATOR_BAR_MODE
    );

    private PublicMatchSettingsProjector() {
    }

    public static PublicMatchSettingsView project(final GameSession session) {
        return project(session.matchId().value(), session.config());
    }

    public static PublicMatchSettingsView project(final java.util.UUID scopeId, final GameConfig config) {
        // Each entry pairs the key id with that key's own formatting of its value read from
        // config, so the view carries strings rather than typed values.
        return new PublicMatchSettingsView(scopeId, PUBLIC_SETTINGS.stream()
            .map(key -> new PublicMatchSettingsView.Entry(key.id(), key.format(key.value(config))))
            .toList());
    }
}
