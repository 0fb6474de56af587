package net.dornerex.veiled.tutorial;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.position.PositionTarget;
import net.dornerex.veiled.map.spatial.NamedLocation;
import net.dornerex.veiled.map.spatial.SpatialMetadata;
import net.dornerex.veiled.map.spatial.TriggerVolume;

/**
 * Immutable lesson definitions bound to semantic region requirements.
 */
public final class TutorialLessonRegistry {
  private static final String ARRIVAL = "tutorial-arrival";

  private TutorialLessonRegistry() {}

  /** Defines whether on-join containment may satisfy a requirement without an observed crossing. */
  enum ArrivalPolicy {
    /** Only an observed entry into the region can complete the step. */
    ENTER_AFTER_START,
    /**
     * Accept a player already in the region on the first observation. A later return is an
     * observed crossing and can complete the step.
     */
    ALREADY_INSIDE_OR_ENTER
  }

  /** Semantic map requirement; concrete geometry is derived from the map. */
  record EnterRegion(String id, ArrivalPolicy policy) {
    EnterRegion {
      SpatialMetadata.requireId(id);
      policy = Objects.requireNonNull(policy);
    }

    boolean accepts(EnteredRegion evidence) {
      return id.equals(evidence.id());
    }

    /**
     * Completes only while inside. Someone inside both before and now counts only on the first
     * observation under ALREADY_INSIDE_OR_ENTER; for example (true, true, false) is false under
     * either policy.
     */
    boolean satisfied(boolean wasInside, boolean isInside, boolean firstObservation) {
      return isInside
          && (!wasInside
              || (firstObservation && policy == ArrivalPolicy.ALREADY_INSIDE_OR_ENTER));
    }
  }

  /** Evidence that a region was entered. */
  record EnteredRegion(String id) {}

  /** One small contextual instruction and its completion requirement. */
  record Step(String id, String notice, EnterRegion requirement) {
    Step {
      SpatialMetadata.requireId(id);
      requirement = Objects.requireNonNull(requirement);
      // A null notice throws NullPointerException here rather than IllegalArgumentException.
      if (notice.isBlank()) throw new IllegalArgumentException("Tutorial notice is empty");
    }
  }

  record Lesson(String id, String version, List<Step> steps) {
    Lesson(String id, String version, List<Step> steps) {
      SpatialMetadata.requireId(id);
      // Copying first rejects null steps and keeps later changes to the caller's list out of the
      // lesson.
      steps = List.copyOf(steps);
      if (version.isBlank()
          || steps.isEmpty()
          || steps.stream().map(Step::id).distinct().count() != steps.size())
        throw new IllegalArgumentException("Invalid tutorial lesson");
      this.id = id;
      this.version = version;
      this.steps = steps;
    }

    Step step(String stepId) {
      return steps.stream().filter(step -> step.id().equals(stepId)).findFirst().orElse(null);
    }

    /**
     * Resolve a checkpoint only when exactly the steps before it are recorded as completed.
     */
    Step resume(TutorialProgress progress) {
      var checkpoint = step(progress.checkpointId());
      if (checkpoint == null) return null;
      Set<String> expectedPrefix =
          steps.subList(0, steps.indexOf(checkpoint)).stream()
              .map(Step::id)
              .collect(Collectors.toUnmodifiableSet());
      // Set equality ignores order but rejects extra or missing ids: for a checkpoint at index 2,
      // the completed set must be exactly the ids of steps 0 and 1.
      return expectedPrefix.equals(progress.completedSteps()) ? checkpoint : null;
    }

    Step next(Step current) {
      var index = steps.indexOf(current) + 1;
      // Null after the last step.
      return index < steps.size() ? steps.get(index) : null;
    }
  }

  /** Geometry derived from an accepted map definition. */
  record Region(String id, PositionTarget destination, TriggerVolume volume) {
    boolean contains(double x, double y, double z) {
      return volume == null ? destination.contains(x, y, z) : volume.contains(x, y, z);
    }
  }

  // Version 1 stays registered so progress saved against it still resolves.
  private static final Lesson LEGACY_INTRODUCTION =
      introduction("1", ArrivalPolicy.ENTER_AFTER_START);
  static final Lesson INTRODUCTION =
      introduction("2", ArrivalPolicy.ALREADY_INSIDE_OR_ENTER);

  private record LessonKey(String id, String version) {}

  /**
   * Map.of throws on duplicate keys, so each registered version must differ.
   */
  private static final Map<LessonKey, Lesson> LESSONS =
      Map.of(
          new LessonKey(LEGACY_INTRODUCTION.id(), LEGACY_INTRODUCTION.version()),
          LEGACY_INTRODUCTION,
          new LessonKey(INTRODUCTION.id(), INTRODUCTION.version()),
          INTRODUCTION);

  private static Lesson introduction(String version, ArrivalPolicy arrivalPolicy) {
    return new Lesson(
        "lobby-introduction",
        version,
        List.of(
            new Step(
                "find-arrival",
                "veiled.tutorial.find_arrival",
                new EnterRegion(ARRIVAL, arrivalPolicy))));
  }

  static Lesson resolve(String id, String version) {
    // Null for any unregistered id and version pair.
    return LESSONS.get(new LessonKey(id, version));
  }

  static Region region(MapDefinition map, EnterRegion requirement) {
    var id = requirement.id();
    TriggerVolume volume =
        map.spatial().triggerVolumes().stream()
            .filter(candidate -> candidate.id().equals(id))
            .findFirst()
            .orElse(null);
    NamedLocation location =
        map.spatial().locations().stream()
            .filter(candidate -> candidate.id().equals(id))
            .findFirst()
            .orElse(null);
    // Without explicit geometry the arrival region falls back to the day spawn.
    if (volume == null && location == null && ARRIVAL.equals(id))
      return new Region(ARRIVAL, map.daySpawn().target(), null);
    // Every other region needs a volume and a location with the same id, with the location's point
    // inside the volume.
    if (volume == null
        || location == null
        || !volume.contains(
            location.target().x(), location.target().y(), location.target().z()))
      throw new IllegalArgumentException(
          "Tutorial region requires a matching destination inside its volume: " + id);
    return new Region(volume.id(), location.target().target(), volume);
  }

  /** Checks the regions of every registered lesson version against the map. */
  public static void validate(MapDefinition map) throws IOException {
    try {
      // Legacy versions are checked too, since saved progress may still resolve to them.
      for (var lesson : LESSONS.values())
        for (var step : lesson.steps()) region(map, step.requirement());
    } catch (IllegalArgumentException failure) {
      // Geometry errors become IOException so a bad map fails like any other load error.
      throw new IOException("Invalid lobby tutorial geometry", failure);
    }
  }
}
