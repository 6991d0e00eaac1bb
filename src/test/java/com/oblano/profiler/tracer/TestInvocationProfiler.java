package com.oblano.profiler.tracer;

import com.oblano.tracy.aspects.IMethodCallData;

/**
 * What a caller of the library hands in: names each call after its method, for user "tester".
 */
class TestInvocationProfiler extends AbstractInvocationProfiler
{
    TestInvocationProfiler()
    {
        super("test-product");
    }

    protected CallSignature getCallSignature(IMethodCallData data)
    {
        return new CallSignature(null, getSignatureKey(data), "tester");
    }

    protected String getSignatureKey(IMethodCallData data)
    {
        return data.getDeclaringTypeName() + "." + data.getMethodName();
    }
}
