package com.oblano.profiler.intercept;

import com.oblano.tracy.aspects.IMethodCallData;

/**
 * Told of every profiled method call: its begin, which opens a context, and its end, which hands
 * that context back.
 */
public interface IInvocationListener
{
    public IInvocationContext notifyInvocationBegin(IMethodCallData i_data);
    public void notifyInvocationEnd(IInvocationContext i_context);
}
