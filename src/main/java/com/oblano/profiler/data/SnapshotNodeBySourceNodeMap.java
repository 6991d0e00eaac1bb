package com.oblano.profiler.data;

import com.oblano.profiler.data.snapshot.InvocationNodeSnapshot;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Which snapshot node was made from which source node while one tree is copied. Source nodes are
 * matched by identity, since two nodes of a tree may be equal in every figure.
 */
public final class SnapshotNodeBySourceNodeMap
{
    private final Map m_snapshotBySource = new IdentityHashMap();

    public void put(IInvocationNode i_source, InvocationNodeSnapshot i_snapshot)
    {
        m_snapshotBySource.put(i_source, i_snapshot);
    }

    /**
     * Null when the source node was not copied into this map.
     */
    public InvocationNodeSnapshot get(IInvocationNode i_source)
    {
        return (InvocationNodeSnapshot)m_snapshotBySource.get(i_source);
    }
}
