package com.oblano.profiler.data;

/**
 * One open invocation on a thread's stack: the node it counts into and the times at which it
 * began.
 */
public interface IInvocationStackFrame
{
    public IInvocationNode getInvocationNode();
    public long getBeginEarthTimeMillis();
    public long getBeginThreadCpuTimeNanos();
}
