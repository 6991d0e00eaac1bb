/*
 * Holds a group of thread states that are converted through
 * ProfiledThreadStateSnapshot.takeSnapshot, without thread information, when the group is built.
 * Instances come only from the factories, and a group that already is a snapshot is returned
 * unchanged.
 */
package com.oblano.profiler.data.snapshot;

import com.oblano.profiler.data.IProfiledThreadState;
import com.oblano.profiler.data.IProfiledThreadsStateGroup;

public class ProfiledThreadsStateGroupSnapshot implements IProfiledThreadsStateGroup
{
    private IProfiledThreadState[] m_threadsState;

    private ProfiledThreadsStateGroupSnapshot(IProfiledThreadState[] i_threadsStateArray)
    {
        // A null or empty array becomes the shared empty array, so getThreadsState never returns
        // null.
        m_threadsState = ProfiledThreadStateSnapshot.takeSnapshot(i_threadsStateArray);
    }

    public static ProfiledThreadsStateGroupSnapshot takeSnapshot(IProfiledThreadsStateGroup i_servicesState)
    {
        if (i_servicesState == null)
            return null;

        // No second copy is made of a group that is already a snapshot.
        if (i_servicesState instanceof ProfiledThreadsStateGroupSnapshot)
            return (ProfiledThreadsStateGroupSnapshot)i_servicesState;

        return new ProfiledThreadsStateGroupSnapshot(i_servicesState.getThreadsState());
    }

    public static ProfiledThreadsStateGroupSnapshot takeSnapshot(IProfiledThreadState[] i_threadsStateArray)
    {
        return new ProfiledThreadsStateGroupSnapshot(i_threadsStateArray);
    }

    public IProfiledThreadState[] getThreadsState()
    {
        return m_threadsState;
    }
}
