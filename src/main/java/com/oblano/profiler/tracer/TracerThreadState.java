/*
 * Tracks one thread's stack of open invocations for the tracer. invocationHasBegun pushes a frame
 * and sends a begin event to the tracer callback; the frame is bound to the root node on the first
 * call, or else to the current top node's child for the given service name. invocationHasEnded
 * pops the top frame, sends an end event carrying any exception set since that frame began, and
 * logs the frame's elapsed and CPU time into its TracerInvocationNode. Begin and end calls must
 * pair up. Once the root frame is popped, the state is terminated, further begin or end calls
 * throw IllegalStateException, and the callback is told outside the lock.
 */
package com.oblano.profiler.tracer;

import com.oblano.profiler.data.AbstractInvocationStackFrame;
import com.oblano.profiler.data.AbstractProfiledThreadState;
import com.oblano.profiler.data.IInvocationNode;
import com.oblano.profiler.data.IInvocationStackFrame;
import com.oblano.profiler.data.IProfiledThreadInfo;
import com.oblano.profiler.data.ProfiledThreadInfo;
import com.oblano.profiler.data.ProfiledThreadInvocationEvent;
import com.oblano.profiler.data.snapshot.ProfiledThreadStateSnapshot;
import com.oblano.profiler.intercept.IInvocationContext;

final class TracerThreadState extends AbstractProfiledThreadState implements IInvocationContext
{
	/**
	 * Shared zero-length result for getFrames when no frame is open, so an empty stack allocates
	 * nothing.
	 */
	private static final IInvocationStackFrame[] EMPTY_IINVOCATIONSTACKFRAME_ARRAY = new IInvocationStackFrame[0]; 
	
	private final InvocationTracer.IThreadStateCallback m_tracerCallback;
	private final Thread m_usedThread;
	private Throwable m_lastThrownException;
	private boolean m_isTerminated = false;
	/**
	 * Index of the top frame in m_frames; -1 means no frame is open and 0 means only the root
	 * frame is open.
	 */
	private int m_currentStackLevel = -1;

	//===========================
	// [CON] Designated Constructor
	//===========================
	public TracerThreadState(
		final InvocationTracer.IThreadStateCallback tracerCallback, 
		final Thread runningThread, 
		final TracerInvocationNode rootInvocation
	)
	{
		// The frame array starts with InvocationTracer.FRAME_COUNT_INITIAL slots and is grown by
		// expandStack as calls nest deeper.
		super(runningThread.getName(), rootInvocation, new InvocationStackFrame[InvocationTracer.FRAME_COUNT_INITIAL]);

		if (rootInvocation == null)
		{
			throw new IllegalArgumentException("rootInvocation argument can NOT be null");
		}

		m_tracerCallback = tracerCallback;
		m_usedThread = runningThread;
	}

	public synchronized IInvocationStackFrame[] getFrames()
	{
		// Copies only the open frames, bottom first, into a separate array, so later pushes and
		// pops do not change it; with the root and one nested call open the level is 1 and the
		// result holds 2 frames.
		final int xUsedFrameCount = m_currentStackLevel + 1;
		if (xUsedFrameCount > 0)
		{
			final IInvocationStackFrame[] xResult = new IInvocationStackFrame[xUsedFrameCount];
			System.arraycopy(m_frames, 0, xResult, 0, xUsedFrameCount); 
			return xResult;
		}
		else
		{
			return EMPTY_IINVOCATIONSTACKFRAME_ARRAY; 
		}
	}

	public final synchronized void invocationHasBegun(final String serviceName)
	{
		if (m_isTerminated)
		{
			throw new IllegalStateException(alreadyTerminatedMessage());
		}

		final IInvocationNode xInvocationNode;
		// The first begin on this state always opens the root node, whatever serviceName is; later
		// begins nest under the current top frame's node, asking it for its child named
		// serviceName.
		if (m_currentStackLevel < 0)
		{
			xInvocationNode = m_rootInvocation; 
		}
		else
		{
			xInvocationNode = m_frames[m_currentStackLevel].getInvocationNode().getChildNode(serviceName);
		}

		invocationHasBegun(xInvocationNode);
	}

	public final void invocationHasEnded()
	{
		final boolean xIsAtStackBottom;
		synchronized (this)
		{
			if (m_isTerminated)
			{
				throw new IllegalStateException(alreadyTerminatedMessage());
			}
	
			// End times are read before the frame is popped and the event is built, so the
			// measured span stops at the end call itself.
			final long endThreadCpuTimeNanos = AbstractInvocationProfiler.getCurrentThreadCpuTime();
			final long endEarthTimeMillis = System.currentTimeMillis();

			final InvocationStackFrame oldTop = poppedTop();
	
			// The end consumes the exception set for the frame it closes, so a calling frame that
			// caught it does not count it too.
			final ProfiledThreadInvocationEvent event = registerInvocationEvent(oldTop, false, endEarthTimeMillis, endThreadCpuTimeNanos, m_lastThrownException);
			m_lastThrownException = null;
	
			((TracerInvocationNode)oldTop.getInvocationNode()).logInvocation(event, endEarthTimeMillis, endThreadCpuTimeNanos);
			
			// Level -1 here means the root frame was just popped, so this thread's traced call
			// tree is complete.
			xIsAtStackBottom = m_currentStackLevel < 0;
			if (xIsAtStackBottom)
			{
				m_isTerminated = true;
			}
		}

		// the callback is notified outside the lock
		if (xIsAtStackBottom)
		{
			m_tracerCallback.rootInvocationHasEnded(this);
		}
	}

	public final synchronized ProfiledThreadInvocationEvent registerInvocationEvent(IInvocationStackFrame i_affectedFrame, boolean i_isInvocationBeginEvent,
		long i_eventEarthTimeMillis, long i_eventThreadCpuTimeNanos, Throwable i_thrownException)
	{
	        // The new event becomes this state's last invocation event before the callback sees
	        // it, for begin and end events alike.
	        m_lastInvocationEvent = new ProfiledThreadInvocationEvent(i_affectedFrame, i_isInvocationBeginEvent, i_eventEarthTimeMillis, i_eventThreadCpuTimeNanos, i_thrownException);
	        m_tracerCallback.notifyInvocationEvent(m_lastInvocationEvent);
	        return m_lastInvocationEvent;
	    }

	public synchronized int getCurrentStackLevel()
	{
		return m_currentStackLevel;
	}

	public void setLastThrownException(final Throwable i_thrownException)
	{
		m_lastThrownException = i_thrownException;
	}

	public Throwable getLastThrownException()
	{
		return m_lastThrownException;
	}

	public Thread getUsedThread() 
	{
		return m_usedThread ;
	}

	public synchronized ProfiledThreadStateSnapshot takeSnapshot()
	{
		// Runs under this state's lock, so no begin or end can change the frames while the
		// snapshot is taken.
		return ProfiledThreadStateSnapshot.takeSnapshot(this, false);
	}

	/**
	 * The used thread's live information, read on every call.
	 */
	public IProfiledThreadInfo getThreadInfo()
	{
		return ProfiledThreadInfo.takeThreadInfo(m_usedThread);
	}

	protected String alreadyTerminatedMessage()
	{
		return new StringBuffer().append("This ").append(this.getClass().getName()).append(" instance already terminated its function").toString();
	}

	private final void invocationHasBegun(final IInvocationNode invocationNode)
	{
		if (invocationNode == null)
		{
			throw new IllegalArgumentException("The Invocation Node can NOT be null.");
		}

		// A new frame starts with no exception, so one recorded earlier is not reported when this
		// frame ends.
		m_lastThrownException = null;
		++m_currentStackLevel;
		// The array is grown before the new slot is written, so a push past the last slot finds
		// room.
		if (m_currentStackLevel >= m_frames.length)
		{
			expandStack();
		}

		if (m_currentStackLevel < m_frames.length)
		{
			// The root frame at level 0 has no calling frame; each deeper frame links to the frame
			// just below it.
			final IInvocationStackFrame xCallingFrame = (m_currentStackLevel > 0) ? m_frames[m_currentStackLevel - 1] : null;
			final InvocationStackFrame xTopFrame = new InvocationStackFrame(xCallingFrame, invocationNode);
			m_frames[m_currentStackLevel] = xTopFrame;
			// The begin event reuses the times the frame recorded at construction, so the event
			// and the frame agree.
			registerInvocationEvent(xTopFrame, true, xTopFrame.getBeginEarthTimeMillis(), xTopFrame.getBeginThreadCpuTimeNanos(), null);
		}
	}

	private void expandStack()
	{
		final int xStartingSize = m_frames.length;
		final int xFinalSize;
		// Below FRAME_COUNT_DUPLICATION_TOP the array doubles, for example 16 slots become 32; at
		// or above it, the array grows by FRAME_COUNT_DELTA slots at a time.
		if (xStartingSize < InvocationTracer.FRAME_COUNT_DUPLICATION_TOP) { xFinalSize = 2 * xStartingSize; } else { xFinalSize = xStartingSize + InvocationTracer.FRAME_COUNT_DELTA; } 
		final InvocationStackFrame[] newFrames = new InvocationStackFrame[xFinalSize];
		System.arraycopy(m_frames, 0, newFrames, 0, xStartingSize);
		m_frames = newFrames;
	}

	private InvocationStackFrame poppedTop()
	{
		final InvocationStackFrame topFrame = (InvocationStackFrame)m_frames[m_currentStackLevel];
		// Clearing the slot drops the array's reference to the popped frame, so the array does not
		// keep it once its end is logged.
		m_frames[m_currentStackLevel] = null;
		--m_currentStackLevel;
		return topFrame;
	}

	//===========================
	//===========================
	private static final class InvocationStackFrame extends AbstractInvocationStackFrame
	{
		/**
		 * The node this frame's end is logged into; invocationHasEnded casts it to
		 * TracerInvocationNode.
		 */
		protected final IInvocationNode m_accumInvocationNode;

		protected InvocationStackFrame(
			final IInvocationStackFrame i_callingStackFrame, 
			final IInvocationNode i_invocationNode
		)
		{
			// records the begin wall-clock time and thread CPU time
			super(
				i_callingStackFrame,
				System.currentTimeMillis(),
				AbstractInvocationProfiler.getCurrentThreadCpuTime()
			);
	
			m_accumInvocationNode = i_invocationNode;
		}

		public IInvocationNode getInvocationNode()
		{
			return m_accumInvocationNode;
		}

	}
}
