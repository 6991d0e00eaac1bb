/*
 * Turns live IProfiledThreadState objects into snapshot instances. The main factory copies the
 * root invocation tree through InvocationNodeSnapshot, then the stack frames through
 * InvocationStackFrameSnapshot, with both calls sharing one SnapshotNodeBySourceNodeMap. The
 * thread name, last invocation event and thread information are passed on as given. Array
 * factories convert element by element, and a state that already is a snapshot is reused, not
 * copied again.
 */
package com.oblano.profiler.data.snapshot;

import com.oblano.profiler.data.AbstractProfiledThreadState;
import com.oblano.profiler.data.IInvocationNode;
import com.oblano.profiler.data.IInvocationStackFrame;
import com.oblano.profiler.data.IProfiledThreadInfo;
import com.oblano.profiler.data.IProfiledThreadState;
import com.oblano.profiler.data.ProfiledThreadInvocationEvent;
import com.oblano.profiler.data.SnapshotNodeBySourceNodeMap;

public final class ProfiledThreadStateSnapshot extends AbstractProfiledThreadState
{
    /**
     * Shared zero-length result, so null or empty input never yields null and allocates nothing.
     */
    private static final IProfiledThreadState[] EMPTY_PROFILEDTHREADSTATE_ARRAY = new IProfiledThreadState[0];

    /**
     * Kept here because the base class always answers null for thread information; getThreadInfo
     * below returns this field.
     */
    private final IProfiledThreadInfo m_threadInfo;

    private ProfiledThreadStateSnapshot(  String i_threadName
                                        , InvocationNodeSnapshot i_rootInvocation
                                        , IInvocationStackFrame[] i_frames
                                        , ProfiledThreadInvocationEvent i_lastInvocationEvent
                                        , IProfiledThreadInfo i_threadInfo
                                       )
    {
        // Private, so instances come only from the takeSnapshot factories.
        super(i_threadName, i_rootInvocation, i_frames, i_lastInvocationEvent);
        m_threadInfo = i_threadInfo;
    }

    public static ProfiledThreadStateSnapshot takeSnapshot( String i_threadName
                                                          , IInvocationNode i_rootInvocation
                                                          , IInvocationStackFrame[] i_frames
                                                          , ProfiledThreadInvocationEvent i_lastInvocationEvent
                                                          , IProfiledThreadInfo i_threadInfo
                                                         )
    {
        // A new map is made for each thread, so no node mapping is carried over between different
        // threads' snapshots.
        SnapshotNodeBySourceNodeMap snapshotNodeBySourceNode = new SnapshotNodeBySourceNodeMap();

        InvocationNodeSnapshot rootInvocationSnapshot = InvocationNodeSnapshot.takeSnapshot(snapshotNodeBySourceNode, i_rootInvocation);
        // The frames are converted after the root tree, using the same map the root conversion
        // filled.
        IInvocationStackFrame[] framesSnapshot        = InvocationStackFrameSnapshot.takeSnapshot(i_frames, snapshotNodeBySourceNode);

        return new ProfiledThreadStateSnapshot(i_threadName, rootInvocationSnapshot, framesSnapshot, i_lastInvocationEvent, i_threadInfo);
    }

    /**
     * Null gives null. An existing snapshot is returned as is, not copied again. The thread's
     * information is kept only when the Java stack trace is included.
     */
    public static ProfiledThreadStateSnapshot takeSnapshot(IProfiledThreadState i_invocationStack, boolean i_includeJavaStackTrace)
    {
        if (i_invocationStack == null)
            return null;

        // Because an existing snapshot is returned unchanged, i_includeJavaStackTrace has no
        // effect on it: its thread information stays as it was.
        if (i_invocationStack instanceof ProfiledThreadStateSnapshot)
            return (ProfiledThreadStateSnapshot)i_invocationStack;

        return takeSnapshot(i_invocationStack.getThreadName(), i_invocationStack.getRootInvocation(), i_invocationStack.getFrames(), i_invocationStack.getLastInvocationEvent()
                          , i_includeJavaStackTrace ? i_invocationStack.getThreadInfo() : null);
    }

    public IInvocationStackFrame[] getFrames()
    {
        return m_frames;
    }

    public IInvocationNode getRootInvocation()
    {
        return m_rootInvocation;
    }

    public IProfiledThreadInfo getThreadInfo()
    {
        return m_threadInfo;
    }

    public static IProfiledThreadState[] takeSnapshot(IProfiledThreadState[] i_currentThreadsState)
    {
        // By default thread information is left out of the copies.
        return takeSnapshot(i_currentThreadsState, false);
    }

    public static IProfiledThreadState[] takeSnapshot(IProfiledThreadState[] i_currentThreadsState, boolean i_includeJavaStackTrace)
    {
        // Null and zero-length input both give the shared empty array.
        if ((i_currentThreadsState == null) || (i_currentThreadsState.length <= 0))
            return EMPTY_PROFILEDTHREADSTATE_ARRAY;

        final int len = i_currentThreadsState.length;
        final IProfiledThreadState[] res = new IProfiledThreadState[len];
        // The result keeps the input's length and order; a null element stays null, and existing
        // snapshots are placed as is.
        for (int i = 0; i < len; i++)
            res[i] = takeSnapshot(i_currentThreadsState[i], i_includeJavaStackTrace);

        return res;
    }
}
