/*
 * Bundles one sample's metadata, invocation statistics and running-thread states. The constructor
 * stores the three parts as given and insists only on metadata. takeSnapshot instead runs each
 * part through its own snapshot factory before building the sample. The one-argument variant does
 * the same for the parts of an existing sample.
 */
package com.oblano.profiler.data.snapshot;

import com.oblano.profiler.data.IProfiledThreadsStateGroup;
import com.oblano.profiler.data.IProfilingDataSample;
import com.oblano.profiler.data.IProfilingInvocationStats;
import com.oblano.profiler.data.IProfilingMetadata;

public class ProfilingDataSample implements IProfilingDataSample
{
    private final IProfiledThreadsStateGroup m_runningServicesState;
    private final IProfilingInvocationStats  m_invocationStats;
    private final IProfilingMetadata          m_metadata;

    public ProfilingDataSample(  IProfilingMetadata i_metadata
                               , IProfilingInvocationStats i_invocationStats
                               , IProfiledThreadsStateGroup i_runningServicesState
                              )
    {
        // Invocation statistics and the thread group may be null; only the metadata is required.
        if (i_metadata == null)
            throw new IllegalArgumentException("metadata can NOT be null");

        m_invocationStats       = i_invocationStats;
        m_metadata              = i_metadata;
        m_runningServicesState  = i_runningServicesState;
    }

    public IProfilingInvocationStats getInvocationStats()
    {
        return m_invocationStats;
    }

    public IProfilingMetadata getMetadata()
    {
        return m_metadata;
    }

    public IProfiledThreadsStateGroup getRunningServicesState()
    {
        return m_runningServicesState;
    }

    public final static ProfilingDataSample takeSnapshot( IProfilingMetadata i_metadata
                                                        , IProfilingInvocationStats i_invocationStats
                                                        , IProfiledThreadsStateGroup i_runningServicesState
                                                        )
    {
        // ProfilingMetadata.takeSnapshot throws NullArgumentException for null metadata before the
        // constructor check is reached. A null thread group stays null.
        return new ProfilingDataSample( ProfilingMetadata.takeSnapshot(i_metadata)
                                      , InvocationStatsSnapshot.takeSnapshot(i_invocationStats)
                                      , ProfiledThreadsStateGroupSnapshot.takeSnapshot(i_runningServicesState)
                                      );
    }

    public final static ProfilingDataSample takeSnapshot(IProfilingDataSample i_dataSample)
    {
        // The sample itself must not be null. A new sample is always built, though metadata and a
        // thread group that already are snapshots are reused inside it.
        return takeSnapshot(i_dataSample.getMetadata(), i_dataSample.getInvocationStats(), i_dataSample.getRunningServicesState());
    }

}
