/*
 * Turns a chain of stack frames into snapshot frames that point at snapshot nodes instead of live
 * nodes. The nodes must already be in the SnapshotNodeBySourceNodeMap, filled by
 * InvocationNodeSnapshot.takeSnapshot with that map, because frames only look their node up here
 * and never snapshot it. Frames are converted in array order, each new frame taking the previous
 * result as its calling frame.
 */
package com.oblano.profiler.data.snapshot;

import com.oblano.profiler.data.AbstractInvocationStackFrame;
import com.oblano.profiler.data.IInvocationNode;
import com.oblano.profiler.data.IInvocationStackFrame;
import com.oblano.profiler.data.SnapshotNodeBySourceNodeMap;

import org.apache.commons.lang.NullArgumentException;

public final class InvocationStackFrameSnapshot extends AbstractInvocationStackFrame
{
    private static final IInvocationStackFrame[] EMPTY_INVOCATIONSTACKFRAMESNAPSHOT_ARRAY = new IInvocationStackFrame[0];

    private final InvocationNodeSnapshot m_invocationNodeSnapshot;

    private InvocationStackFrameSnapshot(final IInvocationStackFrame i_callingStackFrame, final IInvocationStackFrame i_stackFrame, final InvocationNodeSnapshot i_invocationNodeSnapshot)
    {
        // Only the begin wall-clock and CPU times are copied from the source frame; its node is
        // replaced by the looked-up snapshot.
        super(i_callingStackFrame, i_stackFrame.getBeginEarthTimeMillis(), i_stackFrame.getBeginThreadCpuTimeNanos());

        m_invocationNodeSnapshot = i_invocationNodeSnapshot;
    }

    public static final IInvocationStackFrame[] takeSnapshot(IInvocationStackFrame[] i_frames, final SnapshotNodeBySourceNodeMap i_snapshotNodeBySourceNode)
    {
        // A null or empty array returns the shared empty array without checking the map; a
        // non-empty one requires a map.
        if ((i_frames != null) && (i_frames.length > 0))
        {
            if (i_snapshotNodeBySourceNode == null)
            {
                throw new NullArgumentException("snapshotNodeBySourceNode");
            }

            final int frameCount = i_frames.length;

            final IInvocationStackFrame[] xResult = new IInvocationStackFrame[frameCount];

            IInvocationStackFrame parentSnapshotFrame = null;

            for (int i = 0; i < frameCount; ++i)
            {
                // Index 0 gets a null calling frame and each result becomes the calling frame of
                // the next; a null frame yields null, so the frame after it also gets a null
                // caller.
                xResult[i] = parentSnapshotFrame = takeSnapshotCore(parentSnapshotFrame, i_frames[i], i_snapshotNodeBySourceNode);
            }

            return xResult;
        }

        return EMPTY_INVOCATIONSTACKFRAMESNAPSHOT_ARRAY;
    }

    @Override
    public IInvocationNode getInvocationNode()
    {
        return m_invocationNodeSnapshot;
    }

    private static final InvocationStackFrameSnapshot takeSnapshotCore(IInvocationStackFrame i_parentSnapshotInvocationStackFrame, IInvocationStackFrame i_frame, SnapshotNodeBySourceNodeMap i_snapshotNodeBySourceNode)
    {
        if (i_frame == null)
        {
            return null;
        }

        final IInvocationNode invNode = i_frame.getInvocationNode();
        final InvocationNodeSnapshot invNodeSnapshot = i_snapshotNodeBySourceNode.get(invNode);

        // A frame is reused only when it already is a snapshot frame and its node maps to itself,
        // as recorded for nodes that already are snapshots; the reused frame keeps its own calling
        // frame rather than the previous result.
        if ((invNode == invNodeSnapshot) && (i_frame instanceof InvocationStackFrameSnapshot))
        {
            return (InvocationStackFrameSnapshot) i_frame;
        }
        else
        {
            return new InvocationStackFrameSnapshot(i_parentSnapshotInvocationStackFrame, i_frame, invNodeSnapshot);
        }
    }
}
