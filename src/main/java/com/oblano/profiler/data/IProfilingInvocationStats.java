package com.oblano.profiler.data;

import java.util.Date;

/**
 * Invocation counters summed since a begin time, one root tree per service name.
 */
public interface IProfilingInvocationStats
{
    public IInvocationNode[] getRootInvocations();
    public Date getBeginTime();
    public ProfilingSamplerId getProfilingSamplerId();
    public IProfilingInvocationStats takeSnapshot();
}
