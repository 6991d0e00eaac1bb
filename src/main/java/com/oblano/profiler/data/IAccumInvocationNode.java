package com.oblano.profiler.data;

/**
 * A node that sums other trees into itself; its child lookup creates a missing child.
 */
public interface IAccumInvocationNode extends IInvocationNode
{
    public IAccumInvocationNode getAccumChildNode(String serviceName);
    public void accumStatsTree(IInvocationNode sourceTree);
}
