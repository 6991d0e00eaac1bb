/*
 * Read-only view of one profiled thread: its name, stack frames, root invocation node, last
 * invocation event and optional thread information.
 */
package com.oblano.profiler.data;

public interface IProfiledThreadState
{
    public String getThreadName();
    public IInvocationStackFrame[] getFrames();
    public ProfiledThreadInvocationEvent getLastInvocationEvent();
    public IInvocationNode getRootInvocation();
    /**
     * Null unless the thread's information was captured.
     */
    public IProfiledThreadInfo getThreadInfo();
}
