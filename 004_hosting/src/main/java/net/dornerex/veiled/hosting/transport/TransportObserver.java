/*
 * Declares the callbacks a packet queue reports per direction: each dropped packet with its
 * reason, the age passed as oldestNanos, current depth in packets and bytes, each write with its
 * size and time, and failures. failed defaults to doing nothing, so NONE and other implementations
 * may omit it. isolated wraps an observer so RuntimeException and LinkageError thrown by it are
 * swallowed.
 */
package net.dornerex.veiled.hosting.transport;

public interface TransportObserver
{

    enum Direction
    {

        INBOUND,

        OUTBOUND

    }


    enum Drop
    {

        QUEUE_FULL,

        BYTE_LIMIT,

        EXPIRED,

        NOT_READY,

        CLOSED,

        TOO_LARGE,

        INVALID,

        RATE_LIMITED,

        NO_ROUTE

    }


    void drop(Direction direction,Drop reason);


    void queueAge(Direction direction,long oldestNanos);


    /**
     * The values are the current depth, not an increment; TransportMetrics turns successive values
     * into changes.
     */
    void queueDepth(Direction direction,int packets,int bytes);


    void written(Direction direction,int bytes,long nanos);


    /**
     * An empty default, so any implementation that does not override it, NONE included, ignores
     * failures.
     */
    default void failed(Direction direction)
    {
    }


    TransportObserver NONE = new TransportObserver()
    {

        @Override
        public void drop(Direction direction,Drop reason)
        {
        }


        @Override
            public void queueAge(Direction direction,long oldestNanos)
            {
            }


        @Override
            public void queueDepth(Direction direction,int packets,int bytes)
            {
            }


        @Override
            public void written(Direction direction,int bytes,long nanos)
            {
            }

    };


    static TransportObserver isolated(TransportObserver delegate)
    {

        // NONE is returned as is, since its methods are empty and cannot throw.
        if(delegate == NONE)

            return NONE;

        // Other Error types still propagate to the caller; the wrapper also forwards failed, so a
        // delegate relying on the default still gets its no-op.
        return new TransportObserver()
        {
            @Override
            public void drop(Direction direction,Drop reason)
            {

                try {

                    delegate.drop(direction,reason);

                } catch(RuntimeException | LinkageError ignored)
                    {
                    }
            }


            @Override
            public void queueAge(Direction direction,long oldestNanos)
            {

                try {

                    delegate.queueAge(direction,oldestNanos);

                } catch(RuntimeException | LinkageError ignored)
                    {
                    }
            }


            @Override
            public void queueDepth(Direction direction,int packets,int bytes)
            {

                try {

                    delegate.queueDepth(direction,packets,bytes);

                } catch(RuntimeException | LinkageError ignored)
                    {
                    }
            }


            @Override
            public void written(Direction direction,int bytes,long nanos)
            {

                try {

                    delegate.written(direction,bytes,nanos);

                } catch(RuntimeException | LinkageError ignored)
                    {
                    }
            }


            @Override
            public void failed(Direction direction)
            {

                try {

                    delegate.failed(direction);

                } catch(RuntimeException | LinkageError ignored)
                    {
                    }
            }

        };
    }

}
