/*
 * Accumulates timing and exception statistics for one service in a tree of invocation nodes.
 * logInvocation takes the stack frame of a finished call from the thread event and derives
 * wall-clock and CPU durations from the frame's begin times. It then folds them into counters and
 * minimum and maximum values held by the parent class. createChildNode lets that parent class grow
 * the tree with nodes of this same type.
 */
package com.oblano.profiler.tracer;

import com.oblano.profiler.data.AbstractAccumInvocationNode;
import com.oblano.profiler.data.IInvocationNode;
import com.oblano.profiler.data.IInvocationStackFrame;
import com.oblano.profiler.data.ProfiledThreadInvocationEvent;

public final 
class TracerInvocationNode extends AbstractAccumInvocationNode
{
    public TracerInvocationNode(IInvocationNode parent,
                                 String callingServiceName,
                                 String serviceName,
                                 String userName)
    {
        super(parent, callingServiceName, serviceName, userName);
    }
    
    /**
     * Returns the latest exception recorded by logInvocation, or null if no logged call threw.
     */
    public Throwable getThrownException()
    {
        return(m_thrownException);
    }
    
    public final 
    void logInvocation(ProfiledThreadInvocationEvent threadEvent, 
                       long endTimeMillis, 
                       long endCpuTimeNanos)
    {
        // Example: a frame begun at 1000 ms and ended at 1250 ms adds 250 to the elapsed total and
        // replaces the minimum or maximum if 250 lies outside the current range; CPU nanoseconds
        // are handled the same way.
        IInvocationStackFrame xAffectedFrame = threadEvent.getAffectedFrame();
        long xElapsedTimeMillis =  endTimeMillis - xAffectedFrame.getBeginEarthTimeMillis();
        long xSpentCpuTimeNanos =  endCpuTimeNanos - xAffectedFrame.getBeginThreadCpuTimeNanos();
        
        // Only the latest exception is kept; earlier ones are reflected only in the exception
        // count.
        if (threadEvent.getThrownException() != null)
        {
            m_exceptionCount++;
            m_thrownException = threadEvent.getThrownException();
        }
        m_invocationCount++;
        m_totalElapsedTimeMillis  += xElapsedTimeMillis;
        m_totalConsumedCpuTimeNanos += xSpentCpuTimeNanos;
        if (xElapsedTimeMillis < m_minElapsedTimeMillis)
        {
            m_minElapsedTimeMillis = xElapsedTimeMillis;
        }
        if (xElapsedTimeMillis > m_maxElapsedTimeMillis)
        {
            m_maxElapsedTimeMillis = xElapsedTimeMillis;
        }
        if (xSpentCpuTimeNanos < m_minConsumedCpuTimeNanos)
        {
            m_minConsumedCpuTimeNanos = xSpentCpuTimeNanos;
        }
        if (xSpentCpuTimeNanos > m_maxConsumedCpuTimeNanos)
        {
            m_maxConsumedCpuTimeNanos = xSpentCpuTimeNanos;
        }
    }
    
// IMPLEMENTING: AbstractAccumInvocationNode    
    protected
    AbstractAccumInvocationNode createChildNode(String childServiceName)
    {
        // A child records this node's service name as its calling service and has no user name.
        return(new TracerInvocationNode(this,
                                         getServiceName(),
                                         childServiceName,
                                         null));        
    }
    
// MEMBERS    
    private Throwable m_thrownException;
}
