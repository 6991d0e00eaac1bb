/*
 * Accumulates timing statistics for one node of an invocation tree. logInvocation takes an end
 * event and the end times, subtracts the affected frame's begin wall-clock and CPU times, and adds
 * the results to the inherited count, totals, minimums and maximums. Children made through
 * createChildNode are also TracerInvocationNode, with no calling service name.
 */
package com.oblano.profiler.tracer;

import com.oblano.profiler.data.AbstractAccumInvocationNode;
import com.oblano.profiler.data.IInvocationNode;
import com.oblano.profiler.data.IInvocationStackFrame;
import com.oblano.profiler.data.ProfiledThreadInvocationEvent;

public final class TracerInvocationNode extends AbstractAccumInvocationNode
{
	private Throwable m_thrownException;

	public Throwable getThrownException()
	{
		return m_thrownException;
	}

	public TracerInvocationNode(final IInvocationNode parent, final String callingServiceName, final String serviceName)
	{
		super(parent, callingServiceName, serviceName);
	}

	public final void logInvocation(final ProfiledThreadInvocationEvent event, final long endTimeMillis, final long endCpuTimeNanos)
	{
		final IInvocationStackFrame xAffectedFrame = event.getAffectedFrame();
		// A frame that began at 1000 ms and ends at 1250 ms adds 250 to the total, and it becomes
		// the new maximum if no earlier call took longer.
		final long xElapsedTimeMillis = endTimeMillis - xAffectedFrame.getBeginEarthTimeMillis();
		final long xSpentCpuTimeNanos = endCpuTimeNanos - xAffectedFrame.getBeginThreadCpuTimeNanos();

		// Every failed call is counted, but only the most recent exception is kept.
		if (event.getThrownException() != null)
		{
			++m_exceptionCount;
			m_thrownException = event.getThrownException();
		}
		++m_invocationCount;
		m_totalElapsedTimeMillis += xElapsedTimeMillis;
		m_totalConsumedCpuTimeNanos += xSpentCpuTimeNanos;
		if (xElapsedTimeMillis < m_minElapsedTimeMillis)
		{
			m_minElapsedTimeMillis = xElapsedTimeMillis;
		}
		if (xElapsedTimeMillis > m_maxElapsedTimeMillis)
		{
			m_maxElapsedTimeMillis = xElapsedTimeMillis;
		}
		if (xSpentCpuTimeNanos < m_minConsumedCpuTimeNanos)
		{
			m_minConsumedCpuTimeNanos = xSpentCpuTimeNanos;
		}
		if (xSpentCpuTimeNanos > m_maxConsumedCpuTimeNanos)
		{
			m_maxConsumedCpuTimeNanos = xSpentCpuTimeNanos;
		}
	}

	protected AbstractAccumInvocationNode createChildNode(final String childServiceName)
	{
		return new TracerInvocationNode(this, null, childServiceName);
	}
}
