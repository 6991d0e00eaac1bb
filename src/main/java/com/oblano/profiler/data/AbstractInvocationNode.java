/*
 * Holds the statistics of one node in an invocation tree: call and exception counts, total,
 * minimum and maximum elapsed and CPU times, a set of user names, and the children keyed by
 * service name. Subclasses write the protected counters directly and decide how children are
 * listed and iterated. Minimums start at Long.MAX_VALUE and maximums at zero, so the first merged
 * value replaces either one. Only the user-name set is locked; the counters and the child map have
 * no locking here.
 */
package com.oblano.profiler.data;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.NullArgumentException;

/**
 * Base implementation of the IInvocationNode interface holding the statistics, user names and children of a node.
 */
public abstract class AbstractInvocationNode implements IInvocationNode
{
    /**
     * Shared zero-length array passed to toArray so that subclasses get a typed IInvocationNode[]
     * back without allocating a fresh template each time.
     */
    protected static final IInvocationNode[] EMPTY_INVOCATIONNODE_ARRAY = new IInvocationNode[0];

    /**
     * Being a set, a name added twice is kept once; every read and write synchronizes on this set
     * itself.
     */
    private HashSet mUserNames = new HashSet();

    /**
     * Children keyed by service name; a later put under the same name replaces the earlier child.
     */
    protected final Map m_childrenByName = new HashMap();

    protected long m_exceptionCount = 0L;

    protected long m_invocationCount = 0L;

    protected long m_maxConsumedCpuTimeNanos = 0L;

    protected long m_maxElapsedTimeMillis = 0L;

    /**
     * Starts at Long.MAX_VALUE so that the first real value wins the "<" comparison used when
     * merging; a node with nothing merged reports MAX_VALUE as its minimum (same for the elapsed
     * minimum below).
     */
    protected long m_minConsumedCpuTimeNanos = Long.MAX_VALUE;

    protected long m_minElapsedTimeMillis = Long.MAX_VALUE;

    protected long m_totalConsumedCpuTimeNanos = 0L;

    protected long m_totalElapsedTimeMillis = 0L;

    private final String m_serviceName;

    private final String m_callingServiceName;

    private IInvocationNode mphParent;

    public AbstractInvocationNode(IInvocationNode parent, String callingServiceName, String serviceName)
    {
        super();

        // Only serviceName is mandatory; parent and callingServiceName may be null, as for a root
        // node.
        if (serviceName == null)
        {
            throw new NullArgumentException("serviceName");
        }

        mphParent = parent;
        m_callingServiceName = callingServiceName;
        m_serviceName = serviceName;
    }

    public String getCallingServiceName()
    {
        return m_callingServiceName;
    }

    /**
     * Plain lookup that returns null when no child has that name; subclasses may override it to
     * create the child instead.
     */
    public IInvocationNode getChildNode(String serviceName)
    {
        return (IInvocationNode) m_childrenByName.get(serviceName);
    }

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

    /**
     * Every instance of this base class counts as one node unless a subclass overrides this.
     */
    public int getAggregatedCount()
    {
        return SINGLE_AGGREGATED_NODE;
    }

    public String[] getUserNames()
    {
        // Returns null rather than an empty array when no names are held; otherwise a copy is made
        // under the lock, so callers read a fixed array.
        String[] xResult = null;

        synchronized (mUserNames)
        {
            if (mUserNames.size() > 0)
            {
                xResult = (String[]) mUserNames.toArray(new String[0]);
            }
        }

        return xResult;
    }

    protected void addUserNames(String[] userNames)
    {
        // A null or empty array is ignored, but elements are added as given without any trimming
        // or blank check.
        if (userNames != null && userNames.length > 0)
        {
            synchronized (mUserNames)
            {
                for (int xIdx = 0; xIdx < userNames.length; xIdx++)
                {
                    mUserNames.add(userNames[xIdx]);
                }
            }
        }
    }

    protected void addUserName(String userName)
    {
        // A blank name such as "  " trims to length 0 and is skipped, unlike addUserNames, which
        // adds any element.
        if (userName != null && userName.trim().length() > 0)
        {
            addUserNames(new String[] { userName });
        }
    }

    public abstract IInvocationNode[] getChildNodes();

    public abstract Iterator childIterator();
}
