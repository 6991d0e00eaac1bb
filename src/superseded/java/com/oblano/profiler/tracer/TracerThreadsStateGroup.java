/*
 * Keeps one TracerThreadState per thread and routes each traced invocation to the calling thread's
 * state. traceInvocationBegin, synchronized on the group, finds or creates that state, begins the
 * invocation on it and returns it; a new state gets a root TracerInvocationNode named by the
 * calling and called services. The caller then ends the invocation on the returned context.
 * getThreadsState and takeSnapshot hand out snapshots instead of live states, and removeThread
 * drops a thread's entry. Because a terminated state rejects further begins, a thread's entry has
 * to be removed before that thread traces again.
 */
package com.oblano.profiler.tracer;

import com.oblano.profiler.data.IProfiledThreadState;
import com.oblano.profiler.data.IProfiledThreadsStateGroup;
import com.oblano.profiler.data.snapshot.ProfiledThreadStateSnapshot;
import com.oblano.profiler.data.snapshot.ProfiledThreadsStateGroupSnapshot;
import com.oblano.profiler.intercept.IInvocationContext;

import java.util.HashMap;
import java.util.Map;

class TracerThreadsStateGroup implements IProfiledThreadsStateGroup
{
	private final InvocationTracer.IThreadStateCallback m_tracerCallback;
	/**
	 * Raw map from the key built by newKey to that thread's TracerThreadState; every access goes
	 * through a method synchronized on the group.
	 */
	private final Map m_stateByThread = new HashMap();

	//===========================
	//===========================
	public TracerThreadsStateGroup(final InvocationTracer.IThreadStateCallback tracerCallback)
	{
		m_tracerCallback = tracerCallback;
	}

	//===========================
	//===========================
	public final synchronized IInvocationContext traceInvocationBegin(final String i_callingServiceName,	final String i_serviceName)
	{
		// For a thread that already has a state the calling service name is ignored; it only names
		// the root node when the state is created.
		final TracerThreadState threadState = getCurrentThreadState(i_callingServiceName, i_serviceName);

		threadState.invocationHasBegun(i_serviceName);

		return threadState;
	}

	//===========================
	//===========================
	private static final IProfiledThreadState[] EMPTY_PROFILEDTHREADSTATE_ARRAY = new IProfiledThreadState[0];
	
	public synchronized IProfiledThreadState[] getThreadsState()
	{
		final IProfiledThreadState[] xThreadStateArray = (IProfiledThreadState[])m_stateByThread.values().toArray(EMPTY_PROFILEDTHREADSTATE_ARRAY);
		// Returns snapshots of the states rather than the live objects, which keep changing.
		return ProfiledThreadStateSnapshot.takeSnapshot(xThreadStateArray);
	}

	//===========================
	//===========================
	public synchronized ProfiledThreadsStateGroupSnapshot takeSnapshot() 
	{
		return ProfiledThreadsStateGroupSnapshot.takeSnapshot(this);
	}

	//===========================
	//===========================
	protected synchronized void removeThread(final Thread i_thread) 
	{
		// newKey builds a fresh key equal to the stored one, so a wrapped thread is still found
		// although a new ThreadKey is used.
		m_stateByThread.remove(newKey(i_thread));
	}

	//===========================
	//===========================
	private TracerThreadState getCurrentThreadState(final String i_callingServiceName, final String i_serviceName)
	{
		final Thread currThread = Thread.currentThread();
		TracerThreadState threadState = (TracerThreadState)m_stateByThread.get(newKey(currThread));
		if (threadState == null)
		{
			threadState = new TracerThreadState(m_tracerCallback, currThread, new TracerInvocationNode(null, i_callingServiceName, i_serviceName));
			m_stateByThread.put(newKey(currThread), threadState);
		}

		return threadState;
	}

	//===========================
	//===========================
	private static final Object newKey(final Thread i_thread)
	{
		if (i_thread == null)
		{
			return null;
		}
		else
		{
			// plain Thread instances are used directly, subclasses are wrapped by identity
			if (Thread.class == i_thread.getClass())
			{
				return i_thread;
			}
			else
			{
				return new ThreadKey(i_thread);
			}
		}
	}

	//===========================
	// helper class to wrap thread for internal usage
	//===========================
	private static class ThreadKey
	{
		//===========================
		// internally wrapped reference to thread
		//===========================
		private final Thread m_key;

		//===========================
		// sole constructor
		//===========================
		public ThreadKey(final Thread i_key)
		{
			m_key = i_key;
		}

		//===========================
		// equality test
		//===========================
		public boolean equals(final Object i_obj)
		{
			// Two keys match only when they are the same object or wrap the very same thread
			// instance.
			if (this != i_obj)
			{
				if (i_obj instanceof ThreadKey == false || m_key != ((ThreadKey) i_obj).m_key)
				{
					return false;
				}
			}
			return true;
		}

		//===========================
		// hash code
		//===========================
		public int hashCode()
		{
			// The identity hash fits the identity-based equality, so a Thread subclass's own
			// hashCode or equals never affects the lookup.
			return System.identityHashCode(m_key);
		}
	}
}
