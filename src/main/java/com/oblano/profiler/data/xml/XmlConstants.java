package com.oblano.profiler.data.xml;

/**
 * Constant strings related to exporting XML descriptions for the performance profiler and
 * the packages belonging to <code>com.oblano.profiler.*</code>.
 */

public interface XmlConstants {
	/**
	 * Structure version attribute; the helper always writes "1.2".
	 */
	static final String STRUCT_VERSION = "version";
	/** human readable form: sample begin time */
	static final String META_BEGIN_TIME_TXT = "sample-begin-time";
	/** human readable form: sample end time */
	static final String META_END_TIME_TXT = "sample-end-time";
	/** sample begin time in milliseconds since 1-Jan-1970 */
	static final String META_BEGIN_TIME_MS = "sample-begin-time-ms";
	/** sample end time in milliseconds since 1-Jan-1970 */
	static final String META_END_TIME_MS = "sample-end-time-ms";
	/**
	 * Server name taken from the sampling metadata, XML-encoded.
	 */
	static final String META_SERVER_NAME = "server-name";
	/** the key identifying the sampling session */
	static final String META_SAMPLE_KEY = "sample-key";
	/**
	 * Maximum thread count taken from the sampling metadata.
	 */
	static final String META_MAX_THREAD_COUNT = "sample-max-thread-count";

	/**
	 * Corresponds to {@link ProfilingSamplerId#getName()}. Identifies profiling sessions within the
	 * same {@link #SAMPLER_LIFECYCLE}.  
	 */
	static final String SAMPLER_NAME = "sampler-name";
	/**
	 * Property to carry the lifecycle key for the sampler.
	 */
	static final String SAMPLER_LIFECYCLE = "sampler-lifecycle";

	// tags for running threads:
	static final String XML_RUNNING_THREADS = "running-threads";
	/**
	 * One element per thread state. Its attributes exist only when the thread has a last
	 * invocation event.
	 */
	static final String XML_RUNNING_THREAD = "running-thread";



	/**
	 * XML-encoded thread name, written as an attribute of running-thread.
	 */
	static final String XML_THREAD_NAME = "thread-name";
	/** the name of the "user" of the thread: the first user name of the thread's root invocation */ 
	public static final String XML_THREAD_USER_NAME = "user-name";
	/** a human readable form of {@link #XML_LASTEVENT_SYSTEM_TIME_MS} */
	static final String XML_LASTEVENT_SYSTEM_TIME_TXT = "lastevent-system-time";
	/** same as {@link #XML_BEGIN_SYSTEM_TIME_MS}, but for the last event */
	static final String XML_LASTEVENT_SYSTEM_TIME_MS = "lastevent-system-time-ms";
	/**
	 * Thread CPU time of the last event, in nanoseconds.
	 */
	static final String XML_LASTEVENT_THREADCPU_TIME_NS = "lastevent-threadcpu-time-ns";

	// begin: render the data gathered by the profiler:
	/**
	 * the profiling counters for this thread (as in "current state of the thread")
	 */
	static final String XML_THREAD_COUNTERS = "counters";

	/**
	 * Written only when the thread has at least one frame.
	 */
	static final String XML_THREAD_CALL_STACK = "call-stack";

	/**
	 * One frame element per invocation stack frame, holding the service name and the begin times.
	 */
	static final String XML_THREAD_CALL_STACK_FRAME = "frame";
	/** a human readable form of {@link #XML_BEGIN_SYSTEM_TIME_MS} */
	static final String XML_BEGIN_SYSTEM_TIME_TXT = "begin-system-time";
	/** system time when the invocation began for the thread, measured in system milliseconds since 1-Jan-1970 */
	static final String XML_BEGIN_SYSTEM_TIME_MS = "begin-system-time-ms";
	/**
	 * time consumed by the current thread until the begin of a invocation
	 */
	static final String XML_BEGIN_THREADCPU_TIME_NS = "begin-threadcpu-time-ns";
	// end: render the data gathered by the profiler

	/** the thread info: */
	static final String XML_THREAD_INFO = "thread-info";
	/** Original documentation: <i>The ID of the thread associated with this ThreadInfo</i> */
	static final String XML_THI_ID = "thread-id";
	/** Original documentation: <i>The current state of the thread.</i> */
	static final String XML_THI_STATE = "state-text";
	/**
	 * Original documentation: <i>Tests if this thread is suspended.</i><br>
	 * Note: this attribute is only written when the thread IS suspended (=<code>true</code>)
	 */
	static final String XML_THI_SUSPENDED = "is-suspended";
	/**
	 * Original documentation in {@link ThreadInfo}: <i>The ID of the thread which owns the object a thread is blocked on.</i><br>
	 * Note: this attribute is only written when the owner has an id
	 */
	static final String XML_THI_LOCK_OWNER_ID = "lock-owner-id";
	/** Original documentation: <i>The string representation of the object in the form of identity hash code and class name for which the thread waits.</i> */
	static final String XML_THI_LOCK_NAME = "lock-name";
	/** Original documentation: <i>the name of the thread which obtained the object the thread is blocked on.</i> */
	static final String XML_THI_LOCK_OWNER_NAME = "lock-owner-name";
	/**
	 * Original documentation: <i>Tests whether this thread is in a deadlocked cycle waiting to obtain a lock owned
	 * by a thread in the cycle.</i><br><br>
	 * Note: this attribute is only written when the state of the thread IS deadlocked (=<code>true</code>)
	 */
	static final String XML_THI_DEADLOCKED = "is-deadlocked";

	/**
	 * Stack trace taken from the thread info, with one stack-element per entry.
	 */
	static final String XML_THREAD_JAVA_STACK_TRACE = "java-stack-trace";
	static final String XML_TJST_ELEMENT = "stack-element";
	static final String XML_TJST_CLASS_NAME = "class-name";
	static final String XML_TJST_METHOD_NAME = "method-name";
	/**
	 * Only written when the file name is known.
	 */
	static final String XML_TJST_SOURCE_FILE_NAME = "file-name";
	/**
	 * Only written when the line number is non-negative.
	 */
	static final String XML_TJST_LINE_NUMBER = "line-number";
	static final String XML_TJST_IS_NATIVE_METHOD = "is-native-method";

	static final String XML_SERVICE_COUNTERS = "service-counters";
	/** the number of nodes */
	static final String XML_NODE_COUNT = "node-count";
	static final String XML_INVOCATION = "invocation";
	/**
	 * One element per user name, with the name as text content instead of an attribute.
	 */
	static final String XML_INVOCATION_USER_NAMES = "user-names";
	static final String XML_CHILD_INVOCATIONS = "child-invocations";
	/**
	 * Set only on root invocations.
	 */
	static final String XML_CALLINGSERVICE = "calling-service";
	static final String XML_SERVICE = "service";
	static final String XML_CALL_COUNT = "call-count";
	static final String XML_EXCEPTION_COUNT = "exception-count";
	static final String XML_ELAPSED_MS = "elapsed-ms";
	static final String XML_CPU_NS = "cpu-ns";
	/**
	 * The min and max attributes are only written when call-count is greater than zero.
	 */
	static final String XML_MIN_ELAPSED_MS = "min-elapsed-ms";
	static final String XML_MIN_CPU_NS = "min-cpu-ns";
	static final String XML_MAX_ELAPSED_MS = "max-elapsed-ms";
	static final String XML_MAX_CPU_NS = "max-cpu-ns";

	/** 
	 * number of summaries before aggregating the statistic; only written when greater than one */   
	static final String XML_AGGREGATED_COUNT = "aggregated-count";

	/**
	 * Indicates that the corresponding summary represents more than one summary; written
	 * together with {@link #XML_AGGREGATED_COUNT}.
	 */
	static final String XML_UNLICENSED = "unlicensed";
	/**
	 * Millisecond precision, formatted in the JVM default time zone.
	 */
	public static final String XML_TIMEFORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
}
