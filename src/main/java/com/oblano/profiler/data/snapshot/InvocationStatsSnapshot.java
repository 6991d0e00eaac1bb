/*
 * Freezes a set of invocation counters by copying its begin time, sampler id and root trees from
 * another stats source. The static takeSnapshot hands back null for null and returns an existing
 * snapshot without copying it again. Because the copy is already frozen, the instance takeSnapshot
 * simply returns this.
 */
package com.oblano.profiler.data.snapshot;

import com.oblano.profiler.data.IInvocationNode;
import com.oblano.profiler.data.IProfilingInvocationStats;
import com.oblano.profiler.data.ProfilingSamplerId;

import java.util.Date;

/**
 * Frozen copy of invocation counters: the begin time, the sampler id and a snapshot of every root
 * tree.
 */
public class InvocationStatsSnapshot implements IProfilingInvocationStats
{
    private final Date                     m_beginTime;
    private final ProfilingSamplerId       m_profilingSamplerId;
    private final InvocationNodeSnapshot[] m_rootInvocations;

    /**
     * Protected so that outside callers go through the static takeSnapshot, which avoids copying a
     * snapshot twice.
     */
    protected InvocationStatsSnapshot(IProfilingInvocationStats i_source)
    {
        super();

        m_beginTime          = i_source.getBeginTime();
        m_profilingSamplerId = i_source.getProfilingSamplerId();
        // The root trees are converted by InvocationNodeSnapshot.takeSnapshot.
        m_rootInvocations    = InvocationNodeSnapshot.takeSnapshot(i_source.getRootInvocations());
    }

    /**
     * Null gives null. An existing snapshot is returned as it is.
     */
    public static InvocationStatsSnapshot takeSnapshot(IProfilingInvocationStats i_source)
    {
        if (i_source == null)
            return null;

        // Instances of subclasses are returned unchanged as well.
        if (i_source instanceof InvocationStatsSnapshot)
            return (InvocationStatsSnapshot)i_source;

        return new InvocationStatsSnapshot(i_source);
    }

    public Date getBeginTime()
    {
        return m_beginTime;
    }

    public ProfilingSamplerId getProfilingSamplerId()
    {
        return m_profilingSamplerId;
    }

    public IInvocationNode[] getRootInvocations()
    {
        return m_rootInvocations;
    }

    public IProfilingInvocationStats takeSnapshot()
    {
        return this;
    }
}
