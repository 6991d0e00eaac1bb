package com.oblano.profiler.data;

/**
 * The begin or the end of one invocation on a profiled thread, with the times at which it
 * happened and, for an end, the exception the invocation threw (null when none).
 */
public final class ProfiledThreadInvocationEvent
{
    private final IInvocationStackFrame m_affectedFrame;
    private final boolean               m_isInvocationBeginEvent;
    private final long                  m_eventEarthTimeMillis;
    private final long                  m_eventThreadCpuTimeNanos;
    private final Throwable             m_thrownException;

    public ProfiledThreadInvocationEvent(  IInvocationStackFrame i_affectedFrame
                                         , boolean i_isInvocationBeginEvent
                                         , long i_eventEarthTimeMillis
                                         , long i_eventThreadCpuTimeNanos
                                         , Throwable i_thrownException
                                        )
    {
        super();

        m_affectedFrame           = i_affectedFrame;
        m_isInvocationBeginEvent  = i_isInvocationBeginEvent;
        m_eventEarthTimeMillis    = i_eventEarthTimeMillis;
        m_eventThreadCpuTimeNanos = i_eventThreadCpuTimeNanos;
        m_thrownException         = i_thrownException;
    }

    public IInvocationStackFrame getAffectedFrame()
    {
        return m_affectedFrame;
    }

    public long getEventEarthTimeMillis()
    {
        return m_eventEarthTimeMillis;
    }

    public long getEventThreadCpuTimeNanos()
    {
        return m_eventThreadCpuTimeNanos;
    }

    public Throwable getThrownException()
    {
        return m_thrownException;
    }
}
