package com.oblano.profiler.data;

/**
 * What the virtual machine tells of a profiled thread: its state, the lock it waits for and its
 * Java stack trace.
 */
public interface IProfiledThreadInfo
{
    public long getThreadId();
    public String getThreadStateText();
    public boolean isSuspended();
    /**
     * -1 when the thread waits for no lock that a thread owns.
     */
    public long getLockOwnerId();
    public String getLockName();
    public String getLockOwnerName();
    public boolean isDeadlocked();
    public StackTraceElement[] getStackTrace();
}
