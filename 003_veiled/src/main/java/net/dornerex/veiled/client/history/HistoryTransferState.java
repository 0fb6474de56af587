/*
 * Downloads up to three kinds of match history in pages, with one Stream per kind. Results are
 * published together only once every expected stream holds the head last announced for it.
 * announce records the desired heads and starts attempts. Each attempt pins a head, sends requests
 * with rising ids and stages the decoded rows; on the last page it commits them and keeps the
 * server's continuation so the next fetch can be incremental. receive matches each page to the
 * pending request, poll drives timeouts through each stream's retry schedule, and clear resets
 * everything for a new match or mode.
 */
package net.dornerex.veiled.client.history;

import com.google.common.hash.Hashing;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.codec.gameplay.KnowledgeViewCodec;
import net.dornerex.veiled.network.codec.gameplay.PlayerGameViewCodec;
import net.dornerex.veiled.network.history.HistoryHead;
import net.dornerex.veiled.network.history.HistoryPagePayload;
import net.dornerex.veiled.network.history.HistoryRequestPayload;
import net.dornerex.veiled.network.view.gameplay.participant.KnowledgeView;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;

final class HistoryTransferState {
  private static final int MAX_ATTEMPTS_PER_PAGE = 8;
  private static final Duration RESPONSE_TIMEOUT = Duration.ofSeconds(2);
  private static final Duration BUSY_DELAY = Duration.ofMillis(250);

  private final LongSupplier clock;
  private final Consumer<HistoryRequestPayload> sender;
  private final Consumer<Map<HistoryHead.Kind, List<?>>> installed;
  private final EnumMap<HistoryHead.Kind, Stream> streams =
      new EnumMap<>(HistoryHead.Kind.class);
  private final EnumMap<HistoryHead.Kind, List<?>> visible =
      new EnumMap<>(HistoryHead.Kind.class);
  private UUID match;
  private boolean observer;
  /**
   * Becomes true after the first joint install; from then on, finishes no longer record initial
   * lists.
   */
  private boolean complete;
  /**
   * A single counter shared by all streams gives every request a distinct id, which receive uses
   * to drop replies to superseded requests.
   */
  private long nextRequest;

  HistoryTransferState(
      LongSupplier clock,
      Consumer<HistoryRequestPayload> sender,
      Consumer<Map<HistoryHead.Kind, List<?>>> installed) {
    this.clock = clock;
    this.sender = sender;
    this.installed = installed;
  }

  void announce(UUID matchId, boolean observing, HistoryHead... heads) {
    // A new match, or a switch between observer and participant, discards every stream before the
    // heads are applied.
    if (!matchId.equals(match) || observer != observing) {
      clear();
      match = matchId;
      observer = observing;
    }

    for (HistoryHead head : heads) {
      // Observers never fetch KNOWLEDGE, so they wait on two streams instead of three.
      if (head == null || (observer && head.kind() == HistoryHead.Kind.KNOWLEDGE)) {
        continue;
      }
      Stream stream = streams.computeIfAbsent(head.kind(), ignored -> new Stream(clock));
      if (!head.equals(stream.desired)) {
        // If only the revision changed, the continuation is kept so fetching can build on what is
        // installed. A different stream id makes the old data unusable, so both the attempt and
        // the continuation are dropped.
        if (stream.desired != null && !head.streamId().equals(stream.desired.streamId())) {
          discardAttempt(stream);
          stream.continuation = null;
          stream.retry.cancel();
        }
        // A new head gives a stream that had failed permanently another try.
        if (stream.retry.state() == HistoryRetrySchedule.State.TERMINAL) {
          stream.retry.cancel();
        }
        stream.desired = head;
      }
      // A stream still busy with an older head is left running; finish restarts it once desired no
      // longer equals installed.
      if (stream.retry.state() == HistoryRetrySchedule.State.IDLE
          && !head.equals(stream.installed)) {
        start(stream);
      }
    }
  }

  UUID matchId() {
    return match;
  }

  boolean observing() {
    return observer;
  }

  boolean owns(UUID matchId, boolean observing) {
    return matchId.equals(match) && observer == observing && !streams.isEmpty();
  }

  ClientMatchHistory.Status status(UUID matchId) {
    if (!matchId.equals(match) || streams.isEmpty()) {
      return ClientMatchHistory.Status.CURRENT;
    }
    if (streams.values().stream()
        .anyMatch(stream -> stream.retry.state() == HistoryRetrySchedule.State.TERMINAL)) {
      return ClientMatchHistory.Status.UNAVAILABLE;
    }
    return readyToInstall() ? ClientMatchHistory.Status.CURRENT :
        ClientMatchHistory.Status.LOADING;
  }

  <T> List<T> visible(HistoryHead.Kind kind) {
    return values(visible, kind);
  }

  @SuppressWarnings("unchecked")
  static <T> List<T> values(Map<HistoryHead.Kind, List<?>> snapshot, HistoryHead.Kind kind) {
    return (List<T>) snapshot.getOrDefault(kind, List.of());
  }

  void clear() {
    match = null;
    observer = false;
    streams.clear();
    visible.clear();
    complete = false;
  }

  void poll() {
    for (Stream stream : streams.values()) {
      switch (stream.retry.poll()) {
        case RESEND -> send(stream, false);
        case DISCARD_ATTEMPT -> discardAttempt(stream);
        case RESTART -> start(stream);
        case NONE -> {}
      }
    }
  }

  private void start(Stream stream) {
    // With a continuation, the stage starts from the committed rows and the server's pages extend
    // them; without one, it starts empty and replaces them.
    stream.pinned = stream.desired;
    if (stream.pinned.kind() == HistoryHead.Kind.KNOWLEDGE) {
      stream.stagedKnowledge =
          stream.continuation == null ? new LinkedHashMap<>()
              : new LinkedHashMap<>(stream.knowledge);
    } else {
      stream.stage = stream.continuation == null ? new ArrayList<>()
          : new ArrayList<>(stream.complete);
    }
    request(stream, null);
  }

  private void request(Stream stream, UUID cursor) {
    // The continuation is sent only on the first page of an attempt; later pages are located by
    // the cursor alone.
    stream.pending =
        new HistoryRequestPayload(
            match,
            stream.pinned,
            ++nextRequest,
            cursor,
            cursor == null ? stream.continuation : null);
    send(stream, true);
  }

  private void send(Stream stream, boolean first) {
    HistoryRequestPayload request = stream.pending;
    if (request == null) {
      throw new IllegalStateException("Missing pending history page");
    }
    try {
      sender.accept(request);
    } catch (RuntimeException unavailable) {
      // If another stream or request took this one's place while the sender ran, that newer
      // attempt is left untouched.
      if (streams.get(request.head().kind()) != stream || stream.pending != request) {
        return;
      }
      discardAttempt(stream);
      stream.retry.cooldown();
      return;
    }
    // Resends reuse the same request and must not reset the send count.
    if (first) {
      stream.retry.pageSent();
    }
  }

  void receive(HistoryPagePayload page, RegistryAccess access) {
    if (!page.matchId().equals(match)) {
      return;
    }
    Stream stream = streams.get(page.head().kind());
    // Replies carrying an older request id, or a head other than the pinned one, are late or stale
    // and are ignored.
    if (stream == null || stream.pending == null
        || page.requestId() != stream.pending.requestId()
        || !page.head().equals(stream.pinned)) {
      return;
    }
    HistoryRequestPayload completedRequest = stream.pending;
    switch (page.status()) {
      case BUSY -> stream.retry.busy();
      // A reset on a plain first-page request for the current head would only repeat, so that case
      // waits out a cooldown. Any other case retries at once from scratch, because the
      // continuation has been dropped.
      case RESET_REQUIRED -> {
        stream.continuation = null;
        discardAttempt(stream);
        if (!stream.desired.equals(completedRequest.head())
            || completedRequest.cursor() != null
            || completedRequest.continuation() != null) {
          start(stream);
        } else {
          stream.retry.cooldown();
        }
      }
      case ENTRY_TOO_LARGE -> terminal(stream);
      case FRAGMENT, COMPLETE, MORE -> {
        try {
          if (page.status() == HistoryPagePayload.Status.FRAGMENT) {
            fragment(page, access, stream);
          } else {
            // A row split into fragments must be fully received before a normal page may follow.
            if (stream.fragment != null) {
              throw new IllegalArgumentException("Incomplete history entry");
            }
            decode(page, access, stream);
          }
        } catch (RuntimeException invalid) {
          Veiled.LOGGER.warn(
              "Invalid history content for {} head {} at revision {}",
              page.head().kind(),
              page.head().streamId(),
              page.head().revision());
          terminal(stream);
          return;
        }
        // Each further page is sent as a new request, which resets the retry count.
        if (page.nextCursor() != null) {
          request(stream, page.nextCursor());
        } else {
          finish(stream, page.continuation());
        }
      }
    }
  }

  private void finish(Stream stream, UUID continuation) {
    if (stream.pinned.kind() == HistoryHead.Kind.KNOWLEDGE) {
      stream.knowledge = stream.stagedKnowledge;
      stream.complete = List.copyOf(stream.knowledge.values());
    } else {
      stream.complete = List.copyOf(stream.stage);
    }
    // initial keeps the first list each stream finished before the first joint install. If a
    // stream finishes twice before the others are ready, the earlier list is the one kept.
    if (!complete && stream.initial == null) {
      stream.initial = stream.complete;
    }
    stream.installed = stream.pinned;
    stream.continuation = continuation;
    discardAttempt(stream);
    stream.retry.cancel();
    // Heads announced while this attempt was running are fetched now, starting from the
    // continuation just stored.
    if (!stream.desired.equals(stream.installed)) {
      start(stream);
    }

    if (!readyToInstall()) {
      return;
    }
    EnumMap<HistoryHead.Kind, List<?>> initial =
        new EnumMap<>(HistoryHead.Kind.class);
    // All streams are published in one pass, so the views receive lists from a finished update of
    // every kind.
    streams.forEach(
        (kind, finished) -> {
          visible.put(kind, finished.complete);
          if (!complete && !observer) {
            initial.put(kind, finished.initial);
          }
          finished.initial = null;
        });
    complete = true;
    installed.accept(initial);
  }

  private boolean readyToInstall() {
    // Requires two streams for an observer and three for a participant, each with its desired head
    // installed.
    return streams.size() == (observer ? 2 : 3)
        && streams.values().stream().allMatch(
            stream -> stream.desired.equals(stream.installed));
  }

  private void terminal(Stream stream) {
    // This is read before discardAttempt clears pinned. If the head has moved on, the failure
    // concerns an old revision, so the new head is fetched instead.
    boolean current = stream.pinned.equals(stream.desired);
    discardAttempt(stream);
    if (current) {
      stream.retry.terminal();
    } else {
      start(stream);
    }
  }

  private static void discardAttempt(Stream stream) {
    // Clearing pending makes receive ignore any late page belonging to this attempt.
    stream.pending = null;
    stream.pinned = null;
    stream.stage = null;
    stream.stagedKnowledge = null;
    stream.fragment = null;
  }

  private static void decode(
      HistoryPagePayload page, RegistryAccess access, Stream stream) {
    ByteBuf bytes = Unpooled.wrappedBuffer(page.body());
    try {
      RegistryFriendlyByteBuf body = new RegistryFriendlyByteBuf(bytes, access);
      int count = body.readInt();
      // A page holds at most 64 rows, and its body must be consumed exactly.
      if (count < 0 || count > 64) {
        throw new IllegalArgumentException("Invalid history row count");
      }
      for (int row = 0; row < count; row++) {
        decodeRow(body, page.head().kind(), stream);
      }
      if (body.isReadable()) {
        throw new IllegalArgumentException("Extra history page bytes");
      }
    } finally {
      bytes.release();
    }
  }

  private static void decodeRow(
      RegistryFriendlyByteBuf body, HistoryHead.Kind kind, Stream stream) {
    switch (kind) {
      case KNOWLEDGE -> {
        // A knowledge row can remove an entry, add one, or do both, which replaces the view stored
        // for a key.
        if (body.readBoolean()) {
          stream.stagedKnowledge.remove(body.readUUID());
        }
        if (body.readBoolean()) {
          stream.stagedKnowledge.put(
              body.readUUID(), KnowledgeViewCodec.CODEC.decode(body));
        }
      }
      case PUBLIC_ACTIONS ->
          stream.stage.add(PlayerGameViewCodec.publicAction(body));
      case PUBLIC_DECLARATIONS ->
          stream.stage.add(PlayerGameViewCodec.publicDeclaration(body));
    }
  }

  private static void fragment(
      HistoryPagePayload page, RegistryAccess access, Stream stream) {
    ByteBuffer body = ByteBuffer.wrap(page.body());
    // Header: entry id (16 bytes), total length, offset, SHA-256 digest (32 bytes).
    if (body.remaining() <= 56) {
      throw new IllegalArgumentException("Invalid history fragment size");
    }
    UUID id = new UUID(body.getLong(), body.getLong());
    int total = body.getInt();
    int offset = body.getInt();
    byte[] digest = new byte[32];
    body.get(digest);
    // Example: for a total of 100,000 bytes, the first fragment has offset 0 and carries 65,480
    // bytes; the second has offset 65,480 and carries the remaining 34,520, after which received
    // equals total.
    if (total <= 65_532 || total > 524_288
        || offset < 0 || offset > total
        || body.remaining() != Math.min(65_480, total - offset)) {
      throw new IllegalArgumentException("Invalid history fragment bounds");
    }
    if (stream.fragment == null) {
      if (offset != 0) {
        throw new IllegalArgumentException("History fragment does not start at zero");
      }
      stream.fragment = new FragmentStage(id, total, digest);
    }
    FragmentStage fragment = stream.fragment;
    // Fragments must arrive in order with no gaps, and each must carry the same id, length and
    // digest.
    if (!fragment.id.equals(id)
        || fragment.encoded.length != total
        || fragment.received != offset
        || !Arrays.equals(fragment.digest, digest)) {
      throw new IllegalArgumentException("History fragment identity changed");
    }
    int length = body.remaining();
    body.get(fragment.encoded, offset, length);
    fragment.received += length;
    if (fragment.received == total) {
      // The digest is checked over the whole reassembled entry, which is then decoded as a single
      // row.
      if (!Arrays.equals(digest, Hashing.sha256().hashBytes(fragment.encoded).asBytes())) {
        throw new IllegalArgumentException("History fragment checksum mismatch");
      }
      ByteBuf bytes = Unpooled.wrappedBuffer(fragment.encoded);
      try {
        RegistryFriendlyByteBuf row = new RegistryFriendlyByteBuf(bytes, access);
        decodeRow(row, page.head().kind(), stream);
        if (row.isReadable()) {
          throw new IllegalArgumentException("Extra history fragment bytes");
        }
      } finally {
        bytes.release();
      }
      stream.fragment = null;
    }
  }

  /**
   * Reassembly buffer for one fragmented row, sized from the total given in its first fragment.
   */
  private static final class FragmentStage {
    private final UUID id;
    private final byte[] encoded;
    private final byte[] digest;
    private int received;

    FragmentStage(UUID id, int length, byte[] digest) {
      this.id = id;
      this.encoded = new byte[length];
      this.digest = digest;
    }
  }

  /**
   * desired is the last announced head, installed is the head whose rows are in complete, and
   * pinned is the head of the running attempt. continuation comes from the last finish, and
   * knowledge holds the committed KNOWLEDGE rows by key.
   */
  private static final class Stream {
    private final HistoryRetrySchedule retry;
    private HistoryHead desired;
    private HistoryHead installed;
    private List<?> complete = List.of();
    private List<?> initial;
    private UUID continuation;
    private HistoryHead pinned;
    private ArrayList<Object> stage;
    private LinkedHashMap<UUID, KnowledgeView> knowledge = new LinkedHashMap<>();
    private LinkedHashMap<UUID, KnowledgeView> stagedKnowledge;
    private HistoryRequestPayload pending;
    private FragmentStage fragment;

    Stream(LongSupplier clock) {
      // Cooldown reuses the response timeout: after eight unanswered sends, the stream waits two
      // seconds and then restarts the attempt from its desired head.
      retry =
          new HistoryRetrySchedule(
              clock,
              MAX_ATTEMPTS_PER_PAGE,
              RESPONSE_TIMEOUT,
              BUSY_DELAY,
              RESPONSE_TIMEOUT);
    }
  }
}
