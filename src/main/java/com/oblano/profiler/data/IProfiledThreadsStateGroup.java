/*
 * Exposes the states of a group of profiled threads as one array.
 */
package com.oblano.profiler.data;

public interface IProfiledThreadsStateGroup
{
    public IProfiledThreadState[] getThreadsState();
}
