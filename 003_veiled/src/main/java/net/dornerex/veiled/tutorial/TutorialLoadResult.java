package net.dornerex.veiled.tutorial;

import java.io.IOException;
import java.util.Objects;

/** Outcome of loading saved tutorial progress. */
sealed interface TutorialLoadResult
    permits TutorialLoadResult.Missing,
        TutorialLoadResult.Loaded,
        TutorialLoadResult.Invalid,
        TutorialLoadResult.Unavailable {
  /** No saved progress. */
  record Missing() implements TutorialLoadResult {}

  /** Valid saved state. */
  record Loaded(TutorialProgress progress) implements TutorialLoadResult {
    /**
     * A Loaded result always carries progress; absence is Missing.
     */
    public Loaded {
      progress = Objects.requireNonNull(progress);
    }
  }

  /** Distinctly labelled data failure. */
  record Invalid(InvalidReason reason, String digest) implements TutorialLoadResult {}

  /** I/O failure, distinct from invalid data. */
  record Unavailable(IOException failure) implements TutorialLoadResult {}

  /** Why saved progress was rejected. */
  enum InvalidReason {
    TOO_LARGE,
    MALFORMED,
    IDENTITY_MISMATCH,
    INVALID_CHECKPOINT
  }
}
