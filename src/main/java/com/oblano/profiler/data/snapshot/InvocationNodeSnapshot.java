/*
 * Copies a live invocation tree into a fixed tree of snapshot nodes. The private constructor
 * copies one source node's counters and user names, snapshots its children (plus any extra
 * children passed in) recursively, links each child back to itself through setParent, and records
 * source to snapshot in an optional SnapshotNodeBySourceNodeMap. The static takeSnapshot overloads
 * are the entry points; nodes that already are snapshots are reused rather than copied, except in
 * the overload taking extra children, which always builds a new node. Child arrays are set once in
 * the constructor.
 */
package com.oblano.profiler.data.snapshot;

import com.oblano.profiler.data.AbstractInvocationNode;
import com.oblano.profiler.data.IInvocationNode;
import com.oblano.profiler.data.SnapshotNodeBySourceNodeMap;

import java.util.Iterator;

import org.apache.commons.collections.iterators.ObjectArrayIterator;

public final class InvocationNodeSnapshot extends AbstractInvocationNode
{
    private static final InvocationNodeSnapshot[] k_emptyInvocationNodeSnapshotArray = new InvocationNodeSnapshot[0];

    private final InvocationNodeSnapshot[] m_childNodes;

    private InvocationNodeSnapshot(final SnapshotNodeBySourceNodeMap target, final IInvocationNode source, final IInvocationNode[] additionalChildNodes)
    {
        // The parent is passed as null because the enclosing snapshot attaches itself later
        // through setParent, so a snapshot root reports a null parent.
        super(null, source.getCallingServiceName(), source.getServiceName());

        m_invocationCount = source.getInvocationCount();
        m_exceptionCount = source.getExceptionCount();
        m_totalConsumedCpuTimeNanos = source.getTotalConsumedCpuTimeNanos();
        m_minConsumedCpuTimeNanos = source.getMinConsumedCpuTimeNanos();
        m_maxConsumedCpuTimeNanos = source.getMaxConsumedCpuTimeNanos();
        m_totalElapsedTimeMillis = source.getTotalElapsedTimeMillis();
        m_minElapsedTimeMillis = source.getMinElapsedTimeMillis();
        m_maxElapsedTimeMillis = source.getMaxElapsedTimeMillis();

        addUserNames(source.getUserNames());

        // Children are built, and put into the map, before this node is put below, so a map filled
        // from one tree receives children ahead of their parents.
        m_childNodes = takeSnapshot(target, source.getChildNodes(), additionalChildNodes);

        if (m_childNodes != null)
        {
            for (int xIdx = 0; xIdx < m_childNodes.length; ++xIdx)
            {
                // A child's constructor finishes before its parent exists, so the link can only be
                // set here; a reused snapshot child also gets this node as its parent.
                m_childNodes[xIdx].setParent(this);
                // If two children share a service name, the map keeps the later one while the
                // array keeps both.
                m_childrenByName.put(m_childNodes[xIdx].getServiceName(), m_childNodes[xIdx]);
            }
        }

        if (target != null)
        {
            target.put(source, this);
        }
    }

    // Parent assigned by the enclosing snapshot node; when unset, the parent given to the constructor is used.
    private IInvocationNode mphOverridenParent = null;

    /**
     * An assigned parent takes precedence over the one stored by the base constructor.
     */
    public IInvocationNode getParent()
    {
        IInvocationNode xResult = mphOverridenParent;

        if (xResult == null)
        {
            xResult = super.getParent();
        }

        return xResult;
    }

    protected void setParent(IInvocationNode newValue)
    {
        mphOverridenParent = newValue;
    }

    public static final InvocationNodeSnapshot takeSnapshot(final IInvocationNode i_sourceChildNode)
    {
        if (i_sourceChildNode == null)
        {
            return null;
        }

        // An existing snapshot is returned as is, with no copy.
        if (i_sourceChildNode instanceof InvocationNodeSnapshot)
        {
            return (InvocationNodeSnapshot) i_sourceChildNode;
        }

        // The cast selects the overload taking a map; with a null map no source-to-snapshot
        // entries are recorded.
        return takeSnapshot((SnapshotNodeBySourceNodeMap) null, i_sourceChildNode);
    }

    public static final InvocationNodeSnapshot takeSnapshot(final SnapshotNodeBySourceNodeMap target, final IInvocationNode source)
    {
        if (source == null)
        {
            return null;
        }

        if (source instanceof InvocationNodeSnapshot)
        {
            // A reused snapshot is still recorded, mapped to itself, which is what lets
            // InvocationStackFrameSnapshot recognise frames that already point at snapshot nodes.
            final InvocationNodeSnapshot xResult = (InvocationNodeSnapshot) source;

            if (target != null)
            {
                target.put(source, xResult);
            }

            return xResult;
        }

        return new InvocationNodeSnapshot(target, source, null);
    }

    /**
     * Always builds a new node, even for a snapshot source, because the extra children must be
     * merged into a new child array.
     */
    public static final InvocationNodeSnapshot takeSnapshot(final SnapshotNodeBySourceNodeMap target, final IInvocationNode source, final IInvocationNode[] additionalSource)
    {
        if (source == null)
        {
            return null;
        }

        return new InvocationNodeSnapshot(target, source, additionalSource);
    }

    public static final InvocationNodeSnapshot[] takeSnapshot(final IInvocationNode[] source)
    {
        return takeSnapshot((SnapshotNodeBySourceNodeMap) null, source);
    }

    public static final InvocationNodeSnapshot[] takeSnapshot(final SnapshotNodeBySourceNodeMap target, final IInvocationNode[] source)
    {
        return takeSnapshot(target, source, null);
    }

    /**
     * Source entries come first, then the extra ones: 2 source nodes and 1 extra node give
     * [snap(s0), snap(s1), snap(a0)]; a null entry leaves a null slot.
     */
    public static final InvocationNodeSnapshot[] takeSnapshot(final SnapshotNodeBySourceNodeMap target, final IInvocationNode[] source, final IInvocationNode[] additionalSource)
    {
        final int xSourceLength = lengthOf(source);
        final int xAdditionalLength = lengthOf(additionalSource);
        final int xResultLength = xSourceLength + xAdditionalLength;

        // Both arrays null or empty returns the shared empty array instead of allocating one.
        if (xResultLength <= 0)
        {
            return k_emptyInvocationNodeSnapshotArray;
        }

        final InvocationNodeSnapshot[] xResult = new InvocationNodeSnapshot[xResultLength];

        int xIdxResult = 0;

        for (int xIdx = 0; xIdx < xSourceLength; ++xIdx)
        {
            xResult[xIdxResult] = takeSnapshot(target, source[xIdx]);

            ++xIdxResult;
        }

        for (int xIdx = 0; xIdx < xAdditionalLength; ++xIdx)
        {
            xResult[xIdxResult] = takeSnapshot(target, additionalSource[xIdx]);

            ++xIdxResult;
        }

        return xResult;
    }

    @Override
    public IInvocationNode[] getChildNodes()
    {
        // Returns the internal array itself, so callers must not write into it.
        return (m_childNodes == null) ? k_emptyInvocationNodeSnapshotArray : m_childNodes;
    }

    @Override
    public Iterator childIterator()
    {
        // Iterates the same array that getChildNodes returns.
        return new ObjectArrayIterator(getChildNodes());
    }

    private static final int lengthOf(final IInvocationNode[] source)
    {
        return (source == null) ? 0 : source.length;
    }
}
