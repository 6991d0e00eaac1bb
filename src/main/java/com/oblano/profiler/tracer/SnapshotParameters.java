package com.oblano.profiler.tracer;

/**
 * Mutable set of four snapshot flags, all false until set. The with methods change this same
 * instance and return it, so calls can be chained.
 */
public class SnapshotParameters
{
	//===========================
	// property ServiceCountersIncluded
	// [GET/SET] Flag indicating whether the snapshot will include the service counters.
	//===========================
	private boolean
		mphServiceCountersIncluded,
		mphServiceCountersReset, 
		mphThreadDumpIncluded,
		mphJavaStackTraceIncluded
	;
	public SnapshotParameters()
	{
		super();
		mphServiceCountersIncluded   = false;
		mphServiceCountersReset 	 = false;
		mphThreadDumpIncluded        = false;
		mphJavaStackTraceIncluded    = false;
	}
	public void    setServiceCountersIncluded(boolean newValue)
	{ mphServiceCountersIncluded = newValue; }
	public boolean isServiceCountersIncluded()
	{ return mphServiceCountersIncluded; }
	//===========================
	// property ServiceCountersReset
	// [GET/SET] Flag indicating whether the service counters should be reset.
	//===========================
	public void    setServiceCountersReset(boolean newValue)
	{ mphServiceCountersReset = newValue; }
	public boolean isServiceCountersReset()
	{ return mphServiceCountersReset; }
	//===========================
	// property ThreadDumpIncluded
	// [GET/SET] Flag indicating whether the snapshot will include a thread dump.
	//===========================
	public void    setThreadDumpIncluded(boolean newValue)
	{ mphThreadDumpIncluded = newValue;}
	public boolean isThreadDumpIncluded()
	{ return mphThreadDumpIncluded; }
	//===========================
	// property JavaStackTraceIncluded
	// [GET/SET] Flag indicating whether the thread dump will include each thread's Java stack trace.
	//===========================
	public void    setJavaStackTraceIncluded(boolean newValue)
	{ mphJavaStackTraceIncluded = newValue;}
	public boolean isJavaStackTraceIncluded()
	{ return mphJavaStackTraceIncluded; }
	//===========================
	//===========================
	//===========================
	public SnapshotParameters withServiceCountersIncluded ( boolean newValue) { mphServiceCountersIncluded = newValue; return this; }
	public SnapshotParameters withServiceCountersReset    ( boolean newValue) { mphServiceCountersReset    = newValue; return this; }
	public SnapshotParameters withThreadDumpIncluded      ( boolean newValue) { mphThreadDumpIncluded      = newValue; return this; }
	public SnapshotParameters withJavaStackTraceIncluded  ( boolean newValue) { mphJavaStackTraceIncluded  = newValue; return this; }
	//===========================
	//===========================
	//===========================
	public String toString()
	{
		// The name comes from getClass, so a subclass prints its own name. With defaults the
		// output is the class name followed by
		// ={[isServiceCountersIncluded=false][isServiceCountersReset=false][isThreadDumpIncluded=false]
		// [isJavaStackTraceIncluded=false]}.
		StringBuffer s = new StringBuffer( getClass().getName() );
		s.append( '=' ).append('{')
			.append( toStringProp("isServiceCountersIncluded", ""+mphServiceCountersIncluded) )
			.append( toStringProp("isServiceCountersReset",    ""+mphServiceCountersReset)    )
			.append( toStringProp("isThreadDumpIncluded",      ""+mphThreadDumpIncluded)      )
			.append( toStringProp("isJavaStackTraceIncluded",  ""+mphJavaStackTraceIncluded)  )
			.append('}')
		;

		return s.toString();
	}
	
	//===========================
	//===========================
	//===========================
	private static String toStringProp( String name, String value )
	{
		// Formats one property as [name=value].
		return new StringBuffer()
			.append( '[' ).append( name ).append( '=' ).append( value ).append( ']' )
			.toString();
	}

}
