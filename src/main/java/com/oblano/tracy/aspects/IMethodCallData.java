package com.oblano.tracy.aspects;

/**
 * The intercepted method call, as a profiler names it.
 */
public interface IMethodCallData
{
    public String getDeclaringTypeName();
    public String getMethodName();
}
