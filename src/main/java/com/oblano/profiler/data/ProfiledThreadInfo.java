/*
 * Wraps one ThreadMXBean ThreadInfo for a thread, along with a flag telling whether the thread was
 * among the deadlocked threads. Both are read together in takeThreadInfo, so every accessor
 * reports the state at that moment and not the thread's current state.
 */
package com.oblano.profiler.data;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * Thread information read from the platform's ThreadMXBean at the time it is taken.
 */
public final class ProfiledThreadInfo implements IProfiledThreadInfo
{
    private final ThreadInfo m_threadInfo;
    private final boolean    m_isDeadlocked;

    private ProfiledThreadInfo(ThreadInfo i_threadInfo, boolean i_isDeadlocked)
    {
        super();

        m_threadInfo   = i_threadInfo;
        m_isDeadlocked = i_isDeadlocked;
    }

    /**
     * Null when the thread is no longer alive.
     */
    public static ProfiledThreadInfo takeThreadInfo(Thread i_thread)
    {
        final ThreadMXBean xThreadBean = ManagementFactory.getThreadMXBean();
        final long xThreadId = i_thread.getId();
        // A depth of Integer.MAX_VALUE asks for the full stack trace; ThreadMXBean returns null
        // for a thread that is no longer alive.
        final ThreadInfo xThreadInfo = xThreadBean.getThreadInfo(xThreadId, Integer.MAX_VALUE);
        if (xThreadInfo == null)
            return null;

        boolean xIsDeadlocked = false;
        // findDeadlockedThreads returns null when no thread is deadlocked, which is why the loop
        // condition checks for null.
        final long[] xDeadlockedIds = xThreadBean.findDeadlockedThreads();
        // For deadlocked ids {12, 40} and thread id 40, the second entry matches and the flag
        // becomes true.
        for (int i = 0; xDeadlockedIds != null && i < xDeadlockedIds.length; i++)
        {
            if (xDeadlockedIds[i] == xThreadId)
                xIsDeadlocked = true;
        }

        return new ProfiledThreadInfo(xThreadInfo, xIsDeadlocked);
    }

    public long getThreadId()
    {
        return m_threadInfo.getThreadId();
    }

    public String getThreadStateText()
    {
        // The text is the Thread.State name, such as "BLOCKED" or "WAITING".
        return m_threadInfo.getThreadState().toString();
    }

    public boolean isSuspended()
    {
        return m_threadInfo.isSuspended();
    }

    public long getLockOwnerId()
    {
        // ThreadInfo gives -1 when no thread owns the lock this thread is blocked on.
        return m_threadInfo.getLockOwnerId();
    }

    public String getLockName()
    {
        return m_threadInfo.getLockName();
    }

    public String getLockOwnerName()
    {
        return m_threadInfo.getLockOwnerName();
    }

    public boolean isDeadlocked()
    {
        return m_isDeadlocked;
    }

    public StackTraceElement[] getStackTrace()
    {
        return m_threadInfo.getStackTrace();
    }
}
