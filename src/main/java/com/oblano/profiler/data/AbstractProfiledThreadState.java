/*
 * Holds the captured state of one profiled thread: its name, root invocation node, stack frames
 * and last invocation event, all supplied through the constructor. The name is final, while the
 * other fields are protected and non-final so subclasses can read them directly. getThreadInfo
 * returns null here; the snapshot subclass overrides it to return captured thread information.
 */
package com.oblano.profiler.data;

public abstract class AbstractProfiledThreadState implements IProfiledThreadState
{
    protected final String                      m_threadName;
    protected       IInvocationNode             m_rootInvocation;
    protected       ProfiledThreadInvocationEvent       m_lastInvocationEvent;
    protected       IInvocationStackFrame[]     m_frames;

    public AbstractProfiledThreadState(  String i_threadName
                                       , IInvocationNode i_rootInvocation
                                       , IInvocationStackFrame[] i_frames
                                       , ProfiledThreadInvocationEvent i_lastInvocationEvent
                                      )
    {
        super();

        m_threadName          = i_threadName;
        m_rootInvocation      = i_rootInvocation;
        m_frames              = i_frames;
        m_lastInvocationEvent = i_lastInvocationEvent;
    }

    public AbstractProfiledThreadState(  String i_threadName
                                       , IInvocationNode i_rootInvocation
                                       , IInvocationStackFrame[] i_frames
                                      )
    {
        // Without a last invocation event, that field is stored as null.
        this(i_threadName, i_rootInvocation, i_frames, null);
    }

    public IInvocationStackFrame[] getFrames()
    {
        return m_frames;
    }

    public ProfiledThreadInvocationEvent getLastInvocationEvent()
    {
        return m_lastInvocationEvent;
    }

    public IInvocationNode getRootInvocation()
    {
        return m_rootInvocation;
    }

    public String getThreadName()
    {
        return m_threadName;
    }

    public IProfiledThreadInfo getThreadInfo()
    {
        // Base states carry no thread information.
        return null;
    }
}
