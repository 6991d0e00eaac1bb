package com.oblano.profiler.tracer.samplers.snapshot;

import com.oblano.profiler.data.IProfilingInvocationStats;

/**
 * Invocation counters that tell how many services the licence accounts for.
 */
public interface ILicProfilingInvocationStats extends IProfilingInvocationStats
{
    public long getAccountableNodeCount();
}
