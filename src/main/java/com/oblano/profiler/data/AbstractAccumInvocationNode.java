package com.oblano.profiler.data;

import java.util.Iterator;

/**
 * Node whose statistics are summed from other trees; a child lookup creates and stores a missing
 * child instead of returning null.
 */
public abstract class AbstractAccumInvocationNode extends AbstractInvocationNode implements IAccumInvocationNode
{

    public AbstractAccumInvocationNode(IInvocationNode parent, String callingServiceName, String serviceName, String userName)
    {
        super(parent, callingServiceName, serviceName);
        // Blank or null user names are dropped by addUserName, so a node can start with no users.
        addUserName(userName);
    }

    public AbstractAccumInvocationNode(IInvocationNode parent, String callingServiceName, String serviceName, String[] userNames)
    {
        super(parent, callingServiceName, serviceName);
        addUserNames(userNames);
    }

    /**
     * <p>
     * Retrieves the IAccumInvocationNode which corresponds to the given service name as a child of this IAccumInvocationNode instance.
     * </p>
     * <p>
     * As the class implements the IAccumInvocationNode interface, a valid IAccumInvocationNode instance is guaranteed to be returned (i.e. we can cast from the return
     * IInvocationNode to IAccumInvocationNode childed if needed).
     * </p>
     * 
     * @param serviceName
     *            Service name of the requested child node
     * @return
     *         IAccumInvocationNode instance => A valid IAccumInvocationNode corresponding to the given service name (a new one is created if necessary).
     */
    public final IAccumInvocationNode getAccumChildNode(String serviceName)
    {
        IInvocationNode xResult = super.getChildNode(serviceName);
        if (xResult == null)
        {
            // The new child is stored, so later lookups of the same name return this same
            // instance.
            return createdChildNode(serviceName);
        }
        // The cast holds only while every entry in m_childrenByName was added through
        // createdChildNode.
        return (IAccumInvocationNode) xResult;
    }

    /**
     * Retrieves the IInvocationNode which corresponds to the given service name as a child of this IAccumInvocationNode instance.
     * A new one will be created if not found.
     * 
     * @see com.oblano.profiler.data.IInvocationNode#getChildNode(java.lang.String)
     */
    public final IInvocationNode getChildNode(String serviceName)
    {
        IInvocationNode xResult = super.getChildNode(serviceName);
        if (xResult == null)
        {
            return createdChildNode(serviceName);
        }
        return xResult;
    }

    /**
     * Accumulates stat from the tree that originated at the provided IInvocationNode into this IAccumInvocationNode instance.
     * 
     * @param sourceTree
     *            The stats tree to accumulate from.
     */
    public final void accumStatsTree(IInvocationNode sourceTree)
    {
        // A null source does nothing.
        if (sourceTree == null)
        {
            return;
        }

        accumNonNullStatsTree(sourceTree);
    }

    /**
     * Iterates the live map values. Creating a child through getChildNode during this iteration
     * makes the HashMap iterator throw ConcurrentModificationException.
     */
    public final Iterator childIterator()
    {
        return m_childrenByName.values().iterator();
    }

    public IInvocationNode[] getChildNodes()
    {
        return (IInvocationNode[]) m_childrenByName.values().toArray(EMPTY_INVOCATIONNODE_ARRAY);
    }

    /**
     * Create a child node of this IAccumInvocationNode corresponding to the provided service name.
     * 
     * @param serviceName
     *            The service name used to create an IAccumInvocation for.
     * @return The newly created IAccumInvocationNode instance
     */
    protected abstract AbstractAccumInvocationNode createChildNode(String serviceName);

    // ***************************************************************
    // * Recursive internal method used for accumulation of statistics
    // ***************************************************************
    private final void accumNonNullStatsTree(IInvocationNode sourceTree)
    {
        // Trees are matched by service name at every level. Child lookups use the same name, so
        // only the top-level call can fail this check.
        if (!getServiceName().equals(sourceTree.getServiceName()))
        {
            throw new IllegalArgumentException("The given invocation node's service name (" + sourceTree.getServiceName() + ") does NOT match the one for this node ("
                    + getServiceName() + ")");
        }

        this.m_totalElapsedTimeMillis += sourceTree.getTotalElapsedTimeMillis();
        this.m_totalConsumedCpuTimeNanos += sourceTree.getTotalConsumedCpuTimeNanos();

        this.m_invocationCount += sourceTree.getInvocationCount();
        this.m_exceptionCount += sourceTree.getExceptionCount();

        // Min starts at Long.MAX_VALUE and max at 0, so the first merge simply takes the source
        // values. For example, min MAX_VALUE merged with 12 gives 12.
        if (sourceTree.getMinElapsedTimeMillis() < this.m_minElapsedTimeMillis)
        {
            this.m_minElapsedTimeMillis = sourceTree.getMinElapsedTimeMillis();
        }
        if (sourceTree.getMaxElapsedTimeMillis() > this.m_maxElapsedTimeMillis)
        {
            this.m_maxElapsedTimeMillis = sourceTree.getMaxElapsedTimeMillis();
        }

        if (sourceTree.getMinConsumedCpuTimeNanos() < this.m_minConsumedCpuTimeNanos)
        {
            this.m_minConsumedCpuTimeNanos = sourceTree.getMinConsumedCpuTimeNanos();
        }
        if (sourceTree.getMaxConsumedCpuTimeNanos() > this.m_maxConsumedCpuTimeNanos)
        {
            this.m_maxConsumedCpuTimeNanos = sourceTree.getMaxConsumedCpuTimeNanos();
        }

        // Null or empty user lists are ignored, and duplicates collapse in the set.
        this.addUserNames(sourceTree.getUserNames());

        Iterator children = sourceTree.childIterator();
        while (children.hasNext())
        {
            // Every child of the source must be an AbstractAccumInvocationNode, otherwise this
            // cast throws ClassCastException. Null children are skipped.
            AbstractAccumInvocationNode sourceChild = (AbstractAccumInvocationNode) children.next();
            if (sourceChild != null)
            {
                getAccumChildNode(sourceChild.getServiceName()).accumStatsTree(sourceChild);
            }
        }
    }

    // *****************************************************************
    // * Private method to handle the creation of an new child invocation node
    // *****************************************************************
    private IAccumInvocationNode createdChildNode(String serviceName)
    {
        // The subclass must give the new node this same service name, or a later accumulation into
        // it fails the name check.
        IAccumInvocationNode xResult = createChildNode(serviceName);

        m_childrenByName.put(serviceName, xResult);

        return xResult;
    }
}
