package com.oblano.profiler.data;

/**
 * One sample: its metadata, the invocation counters and the state of the running threads. The
 * last two may be null when the sample left them out.
 */
public interface IProfilingDataSample
{
    public IProfilingMetadata getMetadata();
    public IProfilingInvocationStats getInvocationStats();
    public IProfiledThreadsStateGroup getRunningServicesState();
}
