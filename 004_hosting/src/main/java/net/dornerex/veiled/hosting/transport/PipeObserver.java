/*
 * Defines the callback a socket pipe reports to: one write call per forwarded chunk, blocked calls
 * while a write is still in progress, and a closed call with the reason the pipe stopped. NONE
 * ignores every event, and isolated wraps another observer so that a RuntimeException or
 * LinkageError it throws is swallowed instead of reaching the pipe's threads.
 */
package net.dornerex.veiled.hosting.transport;

public interface PipeObserver
{

    /**
     * FIRST_TO_SECOND carries data read from the first socket into the second; its ordinal 0
     * matches the direction index SocketPipe passes for that flow.
     */
    enum Direction
    {

        FIRST_TO_SECOND,

        SECOND_TO_FIRST

    }


    enum CloseReason
    {

        SHUTDOWN,

        REMOTE_EOF,

        READ_TIMEOUT,

        WRITE_DEADLINE,

        IO_FAILURE,

        CONTROL_LOST

    }


    void write(Direction direction, int bytes, long elapsedNanos, boolean completed);


    void blocked(Direction direction, long elapsedNanos);


    void closed(CloseReason reason);


    PipeObserver NONE = new PipeObserver()
    {

        @Override
        public void write(Direction direction, int bytes, long elapsedNanos, boolean completed)
        {
        }


        @Override
            public void blocked(Direction direction, long elapsedNanos)
            {
            }


        @Override
            public void closed(CloseReason reason)
            {
            }

    };


    /**
     * Other Error types, such as OutOfMemoryError, still propagate to the caller.
     */
    static PipeObserver isolated(PipeObserver delegate)
    {

        return new PipeObserver()
        {
            @Override
            public void write(Direction direction, int bytes, long elapsedNanos, boolean completed)
            {

                try {

                    delegate.write(direction, bytes, elapsedNanos, completed);

                } catch(RuntimeException | LinkageError ignored)
                    {
                    }
            }


            @Override
            public void blocked(Direction direction, long elapsedNanos)
            {

                try {

                    delegate.blocked(direction, elapsedNanos);

                } catch(RuntimeException | LinkageError ignored)
                    {
                    }
            }


            @Override
            public void closed(CloseReason reason)
            {

                try {

                    delegate.closed(reason);

                } catch(RuntimeException | LinkageError ignored)
                    {
                    }
            }

        };
    }

}
