/*
 * Builds an immutable snapshot through the static takeSnapshot factory. The extra count is worked
 * out once, in the constructor: it walks every root invocation and all of its descendants, and
 * collects service names into a set.
 */
package com.oblano.profiler.tracer.samplers.snapshot;

import com.oblano.profiler.data.IInvocationNode;
import com.oblano.profiler.data.snapshot.InvocationStatsSnapshot;
import com.oblano.profiler.tracer.samplers.TracerInvocationStats;

import java.util.HashSet;
import java.util.Set;

/**
 * Frozen copy of a tracer's counters that also counts the distinct service names in its trees.
 */
public final class LicInvocationStatsSnapshot extends InvocationStatsSnapshot implements ILicProfilingInvocationStats
{
    private final long m_accountableNodeCount;

    private LicInvocationStatsSnapshot(TracerInvocationStats i_source)
    {
        super(i_source);

        // The set removes duplicates, so a service found under several roots or at several depths
        // counts once. For example, roots A→B and C→B give 3.
        final Set xServiceNames = new HashSet();
        addServiceNames(xServiceNames, getRootInvocations());
        m_accountableNodeCount = xServiceNames.size();
    }

    public static LicInvocationStatsSnapshot takeSnapshot(TracerInvocationStats i_source)
    {
        return new LicInvocationStatsSnapshot(i_source);
    }

    public long getAccountableNodeCount()
    {
        return m_accountableNodeCount;
    }

    private static void addServiceNames(Set i_target, IInvocationNode[] i_nodes)
    {
        // Depth-first recursion. Every level must supply a non-null array, because its length is
        // read with no check.
        for (int i = 0; i < i_nodes.length; i++)
        {
            i_target.add(i_nodes[i].getServiceName());
            addServiceNames(i_target, i_nodes[i].getChildNodes());
        }
    }
}
