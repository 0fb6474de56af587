/*
 * Builds Sentry trace structures from telemetry operations. It produces a transaction whose spans
 * sit on an absolute timeline counted from the operation start, and a trace context that can be
 * attached to error events. Epoch nanoseconds are converted to floating-point seconds, and
 * operation outcomes are mapped to span statuses. The transaction and each span carry the numeric
 * attributes plus the outcome name as data.
 */
package net.dornerex.veiled.telemetry;

import io.sentry.SentryEvent;
import io.sentry.SpanContext;
import io.sentry.SpanId;
import io.sentry.SpanStatus;
import io.sentry.TracesSamplingDecision;
import io.sentry.protocol.SentryId;
import io.sentry.protocol.SentrySpan;
import io.sentry.protocol.SentryTransaction;
import io.sentry.protocol.TransactionInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class SentryTraceProjection {
   private SentryTraceProjection() {
   }

   /**
    * Does nothing when there is no trace link. Otherwise it sets the event's trace context with
    * the fixed operation name "veiled.diagnostic".
    */
   static void attach(SentryEvent event, TraceLink trace) {
      if (trace != null) {
         event.getContexts().setTrace(context(trace, "veiled.diagnostic"));
      }
   }

   /**
    * Each span starts at the operation start plus its offset and ends after its duration. With a
    * start of 5,000,000,000 ns, an offset of 2,000,000 and a duration of 3,000,000, the span runs
    * from 5.002 s to 5.005 s.
    */
   static SentryTransaction transaction(TelemetryOperation operation) {
      OperationTiming timing = new OperationTiming(operation.unixMillis(), operation.durationNanos());
      long started = timing.startEpochNanos();
      List<SentrySpan> spans = operation.spans().stream().map(span -> {
         long startNanos = started + span.startOffsetNanos();
         long endNanos = startNanos + span.durationNanos();
         return new SentrySpan(
            seconds(startNanos),
            seconds(endNanos),
            new SentryId(span.trace().traceId()),
            new SpanId(span.trace().spanId()),
            parent(span.trace()),
            span.stage().toLowerCase(Locale.ROOT),
            null,
            status(span.outcome()),
            "manual",
            Map.of(),
            Map.of(),
            data(span.numbers(), span.outcome())
         );
      }).toList();
      String stage = operation.context().get("stage");
      // The stage is lowercased and appended to the category, so category "client.load" with stage
      // "Render" gives "client.load.render".
      String name = stage == null ? operation.category() : operation.category() + "." + stage.toLowerCase(Locale.ROOT);
      SentryTransaction wire = new SentryTransaction(name, seconds(started), seconds(timing.endEpochNanos()), spans, Map.of(), new TransactionInfo("custom"));
      wire.setEventId(new SentryId(operation.id()));
      // The category is the root operation name, and the operation's outcome and data go on this
      // trace context rather than on a span.
      SpanContext trace = context(operation.trace(), operation.category());
      trace.setStatus(status(operation.outcome()));
      data(operation.numbers(), operation.outcome()).forEach(trace::setData);
      wire.getContexts().setTrace(trace);
      return wire;
   }

   /**
    * Copies the attributes, so the outcome key overwrites any attribute also named "outcome".
    */
   private static Map<String, Object> data(TelemetryNumbers numbers, OperationOutcome outcome) {
      HashMap<String, Object> data = new HashMap<>(numbers.attributes());
      data.put("outcome", outcome.name());
      return data;
   }

   private static SpanContext context(TraceLink trace, String operation) {
      // Marks every projected trace as sampled.
      return new SpanContext(new SentryId(trace.traceId()), new SpanId(trace.spanId()), operation, parent(trace), new TracesSamplingDecision(true));
   }

   private static SpanId parent(TraceLink trace) {
      // A null parent id yields a null SpanId, which makes the span a root.
      return trace.parentSpanId() == null ? null : new SpanId(trace.parentSpanId());
   }

   private static double seconds(long nanos) {
      return (double)nanos / 1.0E9;
   }

   /**
    * An exhaustive switch, so adding an outcome forces a new case here. Both CANCELLED and STALE
    * map to CANCELLED.
    */
   private static SpanStatus status(OperationOutcome outcome) {
      return switch (outcome) {
         case OperationOutcome.COMPLETED -> SpanStatus.OK;
         case OperationOutcome.FAILED -> SpanStatus.INTERNAL_ERROR;
         case OperationOutcome.TIMED_OUT -> SpanStatus.DEADLINE_EXCEEDED;
         case OperationOutcome.CANCELLED, OperationOutcome.STALE -> SpanStatus.CANCELLED;
      };
   }
}
