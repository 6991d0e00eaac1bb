/*
 * Holds one frame's calling frame together with its wall-clock begin time in milliseconds and its
 * thread CPU begin time in nanoseconds. All three are set in the constructor and never change.
 * Subclasses decide which invocation node the frame counts into.
 */
package com.oblano.profiler.data;

/**
 * Keeps a frame's calling frame and begin times; subclasses tell which node the frame counts into.
 */
public abstract class AbstractInvocationStackFrame implements IInvocationStackFrame
{
    /**
     * Protected so that subclasses can reach the frame that called this one.
     */
    protected final IInvocationStackFrame m_callingFrame;
    private   final long                  m_beginEarthTimeMillis;
    private   final long                  m_beginThreadCpuTimeNanos;

    public AbstractInvocationStackFrame(  IInvocationStackFrame i_callingFrame
                                        , long i_beginEarthTimeMillis
                                        , long i_beginThreadCpuTimeNanos
                                       )
    {
        super();

        m_callingFrame            = i_callingFrame;
        m_beginEarthTimeMillis    = i_beginEarthTimeMillis;
        m_beginThreadCpuTimeNanos = i_beginThreadCpuTimeNanos;
    }

    public abstract IInvocationNode getInvocationNode();

    public long getBeginEarthTimeMillis()
    {
        return m_beginEarthTimeMillis;
    }

    public long getBeginThreadCpuTimeNanos()
    {
        return m_beginThreadCpuTimeNanos;
    }
}
