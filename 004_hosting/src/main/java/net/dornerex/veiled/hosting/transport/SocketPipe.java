/*
 * Relays bytes both ways between two connected sockets, one virtual-thread worker per direction,
 * and reports each chunk to an observer. After construction, start is called once; it schedules a
 * one-second watchdog and launches both workers. Each worker stamps writingSince during a write,
 * and the watchdog reads those stamps to report blocked writes and to queue a close once one
 * passes 30 seconds. Only the first close acts: it reports its reason, closes both sockets,
 * cancels the watchdog, stops the workers and runs onStopped.
 */
package net.dornerex.veiled.hosting.transport;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class SocketPipe
    implements AutoCloseable
{

    public SocketPipe(Socket firstSocket,Socket secondSocket,Runnable onStopped,ScheduledExecutorService deadlineScheduler,Executor cleanupExecutor) throws IOException
    {

        this(firstSocket,secondSocket,onStopped,deadlineScheduler,cleanupExecutor,PipeObserver.NONE);

    }


    public SocketPipe(Socket firstSocket,Socket secondSocket,Runnable onStopped,ScheduledExecutorService deadlineScheduler,Executor cleanupExecutor,PipeObserver observer) throws IOException
    {

        first = firstSocket;

        second = secondSocket;

        stopped = onStopped;

        deadlines = deadlineScheduler;

        cleanup = cleanupExecutor;

        this.observer = PipeObserver.isolated(Objects.requireNonNull(observer));

        // With a 60 second read timeout, a direction that receives nothing for that long ends the
        // pipe with READ_TIMEOUT.
        first.setSoTimeout(60_000);

        second.setSoTimeout(60_000);

    }


    public void start()
    {

        // A second call throws even if the pipe has already closed; calling close before start
        // makes start return without scheduling anything.
        if(!started.compareAndSet(false,true))

            throw new IllegalStateException("Pipe already started");

        if(closed.get())

            return;

        try {

            var deadline = deadlines.scheduleAtFixedRate(this::checkDeadline,1,1,TimeUnit.SECONDS);

            watchdog.set(deadline);

            // If close ran after the first check but before the watchdog was stored, it found no
            // future to cancel, so the task is cancelled here.
            if(closed.get()) {

                deadline.cancel(false);

                watchdog.compareAndSet(deadline,null);

                return;

            }

            workers.execute(() -> forward(first,second,0));

            workers.execute(() -> forward(second,first,1));

        } catch(RejectedExecutionException failure) {

            // Rejection by either executor closes the pipe, reporting SHUTDOWN, before the
            // exception goes back to the caller.
            close();

            throw failure;

        }

    }


    // Reports writes in progress and closes the pipe once one has been stuck too long.
    private void checkDeadline()
    {

        if(closed.get())

            return;

        var timedOut = false;

        long now = System.nanoTime(),

            maximumBlock = Duration.ofSeconds(30).toNanos();

        // Stamps are copied under the lock and the observer is called after releasing it, so
        // observer calls do not hold the lock the workers need. Example: a write stamped 31
        // seconds ago gives an age of 31e9 ns, above the 30e9 limit.
        long[] ages = new long[2];

        synchronized(writingSince) {

            for(int index = 0; index < writingSince.length; index++)

                if(writingSince[index] != 0)

                ages[index] = Math.max(0,now - writingSince[index]);

        }

        for(int index = 0; index < ages.length; index++) {

            if(ages[index] > 0)

                observer.blocked(DIRECTIONS[index],ages[index]);

            if(ages[index] > maximumBlock)

                timedOut = true;

        }

        // The close runs on the cleanup executor rather than the scheduler thread, and
        // cleanupQueued keeps later ticks from queueing a second task; if the executor rejects it,
        // the flag is reset so the next tick tries again.
        if(timedOut && !closed.get() && cleanupQueued.compareAndSet(false,true))

            try {

            cleanup.execute(() -> close(PipeObserver.CloseReason.WRITE_DEADLINE));

        } catch(RejectedExecutionException ignored) {

            cleanupQueued.set(false);

        }

    }


    private void forward(Socket source,Socket target,int direction)
    {

        try {

            var input = source.getInputStream();

            var output = target.getOutputStream();

            var buffer = new byte[32_768];

            int count;

            while(!closed.get() && (count = input.read(buffer)) != -1) {

                long started = System.nanoTime();

                var completed = false;

                // A nonzero stamp marks a write in progress for the watchdog; the finally block
                // clears it and reports the chunk even when the write throws, with completed
                // false.
                synchronized(writingSince) {

                    writingSince[direction] = started;

                }

                try {

                    output.write(buffer,0,count);

                    output.flush();

                    completed = true;

                } finally {

                    synchronized(writingSince) {

                    writingSince[direction] = 0;

                }

                    observer.write(DIRECTIONS[direction],count,Math.max(0,System.nanoTime() - started),completed);

                }

            }

            // Only the first close records a reason, so once the other worker has closed the pipe
            // these calls change nothing; the final close() acts only when an unchecked exception
            // escaped, reporting SHUTDOWN.
            close(PipeObserver.CloseReason.REMOTE_EOF);

        } catch(SocketTimeoutException timeout) {

            close(PipeObserver.CloseReason.READ_TIMEOUT);

        } catch(IOException ignored) {

            close(PipeObserver.CloseReason.IO_FAILURE);

        } finally {

            close();

        }

    }


    @Override
    public void close()
    {

        close(PipeObserver.CloseReason.SHUTDOWN);

    }


    public void close(PipeObserver.CloseReason reason)
    {

        Objects.requireNonNull(reason);

        if(!closed.compareAndSet(false,true))

            return;

        observer.closed(reason);

        // Closing the sockets makes the other worker's pending read or write fail, which ends its
        // loop.
        try {

            first.close();

        } catch(IOException ignored) {
        }

        try {

            second.close();

        } catch(IOException ignored) {
        }

        var deadline = watchdog.getAndSet(null);

        if(deadline != null)

            deadline.cancel(false);

        workers.shutdownNow();

        // Runs on whichever thread closed the pipe: a worker, the cleanup executor or an outside
        // caller.
        stopped.run();

    }


    private final Socket first,second;

    private final AtomicBoolean closed = new AtomicBoolean();

    private final ExecutorService workers = Executors.newVirtualThreadPerTaskExecutor();

    private final Runnable stopped;

    /**
     * Start time of the current write per direction, from System.nanoTime, or 0 when none; guarded
     * by its own monitor.
     */
    private final long[] writingSince = new long[2];

    private final ScheduledExecutorService deadlines;

    private final Executor cleanup;

    private final AtomicBoolean started = new AtomicBoolean(),

        cleanupQueued = new AtomicBoolean();

    private final AtomicReference<ScheduledFuture<?>> watchdog = new AtomicReference<>();

    private static final PipeObserver.Direction[] DIRECTIONS = PipeObserver.Direction.values();

    private final PipeObserver observer;

}
