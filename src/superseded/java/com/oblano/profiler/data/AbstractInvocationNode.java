/*
 * Base for nodes of an invocation tree. Each node knows its parent, the calling service name and
 * its own service name, and keeps exception and invocation counts plus CPU and elapsed time
 * totals, minimums and maximums. Children are looked up by service name, while building the child
 * array and iterator is left to subclasses. The statistics fields are protected so subclasses can
 * update them.
 */
package com.oblano.profiler.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.NullArgumentException;

public abstract class AbstractInvocationNode implements IInvocationNode
{
    protected static final IInvocationNode[] EMPTY_INVOCATIONNODE_ARRAY = new IInvocationNode[0];

    /**
     * Child nodes keyed by service name; a raw map, so getChildNode casts each value it reads.
     */
    protected final Map m_childrenByName = new HashMap();
    protected long     m_exceptionCount = 0;
    protected long     m_invocationCount = 0;
    protected long     m_maxConsumedCpuTimeNanos = 0;
    protected long     m_maxElapsedTimeMillis = 0;
    /**
     * Minimums start at Long.MAX_VALUE so the first recorded value becomes the minimum; a node
     * with no recorded invocation reports Long.MAX_VALUE here.
     */
    protected long     m_minConsumedCpuTimeNanos = Long.MAX_VALUE;
    protected long     m_minElapsedTimeMillis = Long.MAX_VALUE;
    protected long     m_totalConsumedCpuTimeNanos = 0;
    protected long     m_totalElapsedTimeMillis = 0;

    private final String            m_callingServiceName;
    private final String            m_serviceName;
    private       IInvocationNode   mphParent;

    public AbstractInvocationNode(IInvocationNode i_parent, String i_callingServiceName, String i_serviceName)
    {
        super();

        // Only the service name is required; the parent and calling service name are not checked
        // and may be null.
        if (i_serviceName == null)
            throw new NullArgumentException("serviceName");

        mphParent          = i_parent;
        m_callingServiceName = i_callingServiceName;
        m_serviceName        = i_serviceName;
    }

    public String getCallingServiceName()
    {
        return m_callingServiceName;
    }

    public IInvocationNode getChildNode(String i_serviceName)
    {
        // Gives null when no child has that service name.
        return (IInvocationNode)m_childrenByName.get(i_serviceName);
    }

    public abstract IInvocationNode[] getChildNodes();
    public abstract Iterator childIterator();

    public long getExceptionCount()
    {
        return m_exceptionCount;
    }

    public long getInvocationCount()
    {
        return m_invocationCount;
    }

    public long getMaxConsumedCpuTimeNanos()
    {
        return m_maxConsumedCpuTimeNanos;
    }

    public long getMaxElapsedTimeMillis()
    {
        return m_maxElapsedTimeMillis;
    }

    public long getMinConsumedCpuTimeNanos()
    {
        return m_minConsumedCpuTimeNanos;
    }

    public long getMinElapsedTimeMillis()
    {
        return m_minElapsedTimeMillis;
    }

    public String getServiceName()
    {
        return m_serviceName;
    }

    public long getTotalConsumedCpuTimeNanos()
    {
        return m_totalConsumedCpuTimeNanos;
    }

    public long getTotalElapsedTimeMillis()
    {
        return m_totalElapsedTimeMillis;
    }

    public IInvocationNode getParent()
    {
        return mphParent;
    }

    public int getAggregatedCount()
    {
        // A single node always counts as one here.
        return 1;
    }

}
