/*
 * Profiling metadata for a tracer run. Both constructors pass the sampler id, the sampling begin
 * time and, in one form, the server name straight to AbstractProfilingMetadata. setSamplingEndTime
 * exposes the base class's assignSamplingEndTime so the end time can be set after construction.
 */
package com.oblano.profiler.tracer;

import com.oblano.profiler.data.AbstractProfilingMetadata;
import com.oblano.profiler.data.ProfilingSamplerId;

import java.util.Date;

public class TracerProfilingMetadata extends AbstractProfilingMetadata
{
	//===========================
	// [CON] Designated Constructor
	//===========================
	public TracerProfilingMetadata(
		final ProfilingSamplerId i_profilingSamplerId,
		final String i_serverName, 
		final Date i_samplingBeginTime
	)
	{
		super(i_profilingSamplerId, i_serverName, i_samplingBeginTime);
	}
	
	public TracerProfilingMetadata(
		final ProfilingSamplerId i_profilingSamplerId,
		final Date i_samplingBeginTime
	)
	{
		super(i_profilingSamplerId, i_samplingBeginTime);
	}

	//===========================
	// Update SamplingEndTime operation
	// [ACT] updates the SamplingEndTime attribute
	//===========================
	public void setSamplingEndTime(final Date i_samplingEndTime)
	{
		assignSamplingEndTime(i_samplingEndTime);
	}
}
