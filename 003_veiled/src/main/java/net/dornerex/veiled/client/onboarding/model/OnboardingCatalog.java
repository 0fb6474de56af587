/*
 * Holds a checked, immutable catalogue of onboarding topics, plus a coverage map from clip names
 * to the topic each clip belongs to. create builds that coverage so every topic ID covers itself,
 * then adds each alias as one extra clip. The canonical constructor copies both maps and checks
 * three things: each topic is stored under its own id, each topic covers itself, and each clip is
 * a well-formed ID that points at a known topic. topicForClip resolves a clip through the coverage
 * map to its topic, or returns null.
 */
package net.dornerex.veiled.client.onboarding.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public record OnboardingCatalog(Map<String, OnboardingCatalog.Topic> topics,
        Map<String, String> clipCoverage) {
    public enum PracticePolicy {
        PRESENTATION_OR_DISMISSAL,
        LOCAL_NAVIGATION_MAY_SUPPRESS
    }

    public enum PracticeEvidence {
        NONE,
        DESTINATION_VISIBLE,
        LOCAL_DRAFT_CHANGED,
        SERVER_DECISION_OBSERVED
    }

    public record Topic(String id, int version,
            PracticePolicy practicePolicy,
            PracticeEvidence practiceEvidence) {
        public Topic {
            validateId(id);
            if (version < 1) {
                throw new IllegalArgumentException("Invalid onboarding topic version");
            }
            Objects.requireNonNull(practicePolicy);
            Objects.requireNonNull(practiceEvidence);
        }
    }

    public OnboardingCatalog {
        // Map.copyOf makes both maps immutable and throws on null keys or values, and the checks
        // below run against these copies.
        topics = Map.copyOf(topics);
        clipCoverage = Map.copyOf(clipCoverage);
        for (Map.Entry<String, Topic> topic : topics.entrySet()) {
            // For example, a topic whose id is "intro.room" must be stored under "intro.room", and
            // clipCoverage must map "intro.room" to "intro.room".
            if (!topic.getKey().equals(topic.getValue().id())
                    || !topic.getKey().equals(clipCoverage.get(topic.getKey()))) {
                throw new IllegalArgumentException("Invalid canonical onboarding clip");
            }
        }
        for (Map.Entry<String, String> clip : clipCoverage.entrySet()) {
            validateId(clip.getKey());
            if (!topics.containsKey(clip.getValue())) {
                throw new IllegalArgumentException("Unknown onboarding coverage topic");
            }
        }
    }

    public static OnboardingCatalog create(Map<String, Topic> topics,
            Map<String, String> aliases) {
        LinkedHashMap<String, String> coverage = new LinkedHashMap<>();
        topics.keySet().forEach(id -> coverage.put(id, id));
        for (Map.Entry<String, String> alias : aliases.entrySet()) {
            // putIfAbsent returns the existing value when the alias name is already a topic ID, so
            // an alias can never override a topic's self-coverage.
            if (coverage.putIfAbsent(alias.getKey(), alias.getValue()) != null) {
                throw new IllegalArgumentException("Duplicate onboarding clip");
            }
        }
        return new OnboardingCatalog(topics, coverage);
    }

    public Topic topicForClip(String clip) {
        String id = clipCoverage.get(clip);
        return id == null ? null : topics.get(id);
    }

    private static void validateId(String id) {
        // Requires two or more dot-separated segments of lowercase letters and underscores:
        // "intro.room" passes, while "intro" and "Intro.room" throw.
        if (id == null || !id.matches("[a-z_]+(?:\\.[a-z_]+)+")) {
            throw new IllegalArgumentException("Invalid onboarding ID");
        }
    }
}
