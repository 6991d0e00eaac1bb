package com.oblano.profiler.data;

import java.util.Iterator;

/**
 * Describe the information about an invocation node.
 */
public interface IInvocationNode
{
    /**
     * Aggregated count of an invocation node which represents a single node.
     */
    public static final int SINGLE_AGGREGATED_NODE = 1;

    /**
     * Name of the service that called this node, maybe null if it been called at the root of the tree
     * 
     * @return Name of the service or null
     */
    public String getCallingServiceName();

    /**
     * Retrieve a direct child node given its service name.
     */
    public IInvocationNode getChildNode(String serviceName);

    /**
     * Array of child node.
     * 
     * @see IInvocationNode#childIterator()
     */
    public IInvocationNode[] getChildNodes();

    /**
     * Number of exceptions which have been recorded by this node
     * 
     * @return Number of exceptions
     */
    public long getExceptionCount();

    /**
     * Total number of times this node has been invoked.
     * 
     * @return Number of invocations
     */
    public long getInvocationCount();

    /**
     * Max consumed CPU time registered by this node during its life.
     * 
     * @return Max consumed CPU time
     */
    public long getMaxConsumedCpuTimeNanos();

    /**
     * Max elapsed time registered by this node during its life.
     * 
     * @return Max elapsed time
     */
    public long getMaxElapsedTimeMillis();

    /**
     * Min consumed CPU time registered by this node during its life.
     * 
     * @return Min consumed CPU time
     */
    public long getMinConsumedCpuTimeNanos();

    /**
     * Min elapsed time registered by this node during its life.
     * 
     * @return Min elapsed time
     */
    public long getMinElapsedTimeMillis();

    /**
     * Name of the service that this node represents. This must NEVER be null.
     * 
     * @return A valid String representing the name of the service this invocation node represents.
     */
    public String getServiceName();

    /**
     * Total consumed CPU time for this node.
     * 
     * @return Total consumed CPU time
     */
    public long getTotalConsumedCpuTimeNanos();

    /**
     * Total elapsed time for this node.
     * 
     * @return Total elapsed time
     */
    public long getTotalElapsedTimeMillis();

    /**
     * Iterator of child IInvocationNode instances. Useful when the invoker does not want a copy of an array of child (through {@link IInvocationNode#getChildNodes()}).
     * 
     * @see #getChildNodes()
     * 
     * @return A Valid Iterator or iterator is empty.
     */
    public Iterator childIterator();

    /**
     * Get the parent node of this node if there is one or null if the node is at the root of the tree.
     * 
     * @return The parent IInvocationNode or null.
     */
    public IInvocationNode getParent();

    /**
     * Number of invocation node that this one represents.
     * 
     * When it returns an integer which is greater than 1, it means that this invocation node is a sum of multiple resources invocation node (i.e. a combined invocation node for
     * the same position in tree). The number returned should always be at least one.
     * 
     * When it returns 1, this invocation node simply represents a single invocation node.
     * 
     * @return A positive integer representing the number of aggregated invocation node instances.
     */
    public int getAggregatedCount();

    /**
     * Get the users on whose behalf this invocation node invocation was done.
     * 
     * @return The Strings representing the names of the users or NULL
     */
    public String[] getUserNames();
}
