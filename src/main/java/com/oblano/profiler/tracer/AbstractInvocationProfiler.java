/*
 * Provides the base for a profiler that gates method-invocation tracing behind a license and
 * passes the tracing itself to an aspect. Activation wraps a new InvocationTracer in a listener
 * and registers it with MethodProfilerAspect. Each intercepted call then asks the subclass for a
 * CallSignature and opens a trace context. Deactivating or resetting drops the listener, and every
 * counter goes with it. License state lives in the inner LicenseInfo, which is valid when it has
 * no error status and whose expiry a shared daemon timer polls. Snapshots and key registration go
 * through a native library loaded at class initialization, and the first profiler constructed is
 * the static default used by getLicense, snapshot bookkeeping and expiration tasks.
 */
package com.oblano.profiler.tracer;

import com.oblano.common.nativeloader.NativeLibLoader;
import com.oblano.profiler.data.IProfilingInvocationStats;
import com.oblano.profiler.data.snapshot.ProfilingDataSample;
import com.oblano.profiler.data.xml.ProfilerXmlTool;
import com.oblano.profiler.intercept.IInvocationContext;
import com.oblano.profiler.intercept.IInvocationListener;
import com.oblano.profiler.intercept.MethodProfilerAspect;
import com.oblano.profiler.tracer.samplers.snapshot.ILicProfilingInvocationStats;
import com.oblano.profiler.util.LogTool;
import com.oblano.tracy.aspects.IMethodCallData;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.apache.commons.logging.Log;

public abstract class AbstractInvocationProfiler
{
	/**
	 * Runs once at class initialization, before any profiler exists, so that the native methods
	 * declared below can bind. Whether the load worked can be checked afterwards with
	 * isLibraryLoaded and getLibraryLoadError.
	 */
	static
	{
		mLibraryLoader = new NativeLibLoader(getLibraryBaseName());
		AbstractInvocationProfiler.mLibraryLoader.loadLibSilent();
	}
	private AbstractInvocationProfiler()
	{
		super();
	}
	/**
	 * The first profiler constructed becomes the static default read by getLicense, by
	 * takeSnapshot's license update and by expiration tasks. Later instances never replace it,
	 * because the field is only assigned while it is still null.
	 */
	protected AbstractInvocationProfiler(String productId)
	{
		super();

		mProductId = productId;
		if(mSingletonThis == null)
		{
			mSingletonThis = this;
		}
	}
	private static AbstractInvocationProfiler mSingletonThis = null;

	/**
	 * Connects the aspect to one InvocationTracer. Each listener owns its own tracer, so the
	 * counters live exactly as long as the listener that activate registers.
	 */
	protected static final class SimpleInvocationTracerListener implements IInvocationListener
	{
		private final InvocationTracer m_invocationTracer;
		private final AbstractInvocationProfiler m_profiler;

		public SimpleInvocationTracerListener(AbstractInvocationProfiler profiler, String serverName)
		{
			super();

			m_profiler = profiler;
			m_invocationTracer = new InvocationTracer(serverName);
		}
		public InvocationTracer getInvocationTracer()
		{
			return m_invocationTracer;
		}

		/**
		 * Lets the concrete profiler derive the calling-service key, service key and user from the
		 * intercepted call, then opens a trace context on the tracer. The returned context is the
		 * one passed to notifyInvocationEnd, which closes it.
		 */
		public IInvocationContext notifyInvocationBegin(IMethodCallData data)
		{
			CallSignature callSign = m_profiler.getCallSignature(data);
			return m_invocationTracer.traceInvocationBegin(callSign.getCallingServiceSignatureKey(),
															callSign.getServiceSignatureKey(),
															callSign.getUserName());
		}
		public void notifyInvocationEnd(IInvocationContext context)
		{
			context.invocationHasEnded();
		}
	}
	/**
	 * Holds the three keys that getCallSignature produces for each intercepted call; all fields
	 * are final.
	 */
	public static class CallSignature
	{
		private final String m_callingServiceSignatureKey;
		private final String m_serviceSignatureKey;
		private final String m_userName;

		/**
		 * Leaves the user name null.
		 */
		public CallSignature(String i_callingServiceSignatureKey, String i_serviceSignatureKey)
		{
			this(i_callingServiceSignatureKey, i_serviceSignatureKey, null);
		}
		public CallSignature(String i_callingServiceSignatureKey, String i_serviceSignatureKey, String i_userName)
		{
			super();

			m_callingServiceSignatureKey = i_callingServiceSignatureKey;
			m_serviceSignatureKey = i_serviceSignatureKey;
			m_userName = i_userName;
		}
		public String getCallingServiceSignatureKey()
		{
			return m_callingServiceSignatureKey;
		}
		public String getServiceSignatureKey()
		{
			return m_serviceSignatureKey;
		}
		public String getUserName()
		{
			return m_userName;
		}
	}

	/**
	 * Shared by every LicenseInfo. It is created as a daemon timer, so pending expiration checks
	 * do not keep the JVM running.
	 */
	private static Timer mLicenseExpirationAgent = new Timer(true);

	/**
	 * Timer task that checks the expiration date of a license.
	 */
	private static class ExpirationDateChecker extends TimerTask
	{
		final AbstractInvocationProfiler mProfiler;
		private LicenseInfo mParentLicense;

		/**
		 * Default constructor.
		 * 
		 * @param profiler parent enclosing profiler.
		 */
		private ExpirationDateChecker(AbstractInvocationProfiler profiler)
		{
			super();

			mProfiler = profiler;
			mParentLicense = null;
		}
		/**
		 * Constructor.
		 * 
		 * @param profiler parent enclosing profiler.
		 * @param parent license whose expiration will be checked by this timertask.
		 */
		public ExpirationDateChecker(AbstractInvocationProfiler profiler, LicenseInfo parent)
		{
			super();

			mProfiler = profiler;
			mParentLicense = null;

			mParentLicense = parent;
		}
		/**
		 * Checks the license expiration and cancels this task once the license has expired.
		 * 
		 * @see java.lang.Runnable#run()
		 */
		public void run()
		{
			// Once the expiry has passed, checkLicenseExpiration records the expired status on the
			// license and throws. The task then cancels itself, so the hourly repeats stop.
			try
			{
				mParentLicense.checkLicenseExpiration();
			}
			catch (ExpiredLicenseKeyException elke)
			{
				cancel();
			}
		}
	}

	/**
	 * When no license is attached, returns a placeholder carrying an error status instead of null.
	 * Callers such as activate then see an invalid license and throw that error.
	 */
	public LicenseInfo getLicenseInfo()
	{
		LicenseInfo xResult = null;
		if(mLicenseInfo == null)
		{
			xResult = new LicenseInfo();
			xResult.setErrorStatus(new LicenseException("Profiler not correctly initialized: E01."));
		}
		else
		{
			xResult = mLicenseInfo;
		}

		return xResult;
	}
	/**
	 * Gets the license information of the first created profiler.
	 * 
	 * @return the license information.
	 */
	public static LicenseInfo getLicense()
	{
		return mSingletonThis.getLicenseInfo();
	}

	/**
	 * Implemented by concrete profilers to map intercepted call data to the keys passed to
	 * InvocationTracer.
	 */
	protected abstract CallSignature getCallSignature(IMethodCallData data);
	protected abstract String getSignatureKey(IMethodCallData data);

	/**
	 * Bound in the native library loaded by the static initializer. If that load did not succeed,
	 * calling it fails with UnsatisfiedLinkError.
	 */
	public static native long getCurrentThreadCpuTime();

	/**
	 * Hands the key, together with the product id given at construction, to native registration; a
	 * rejected key surfaces through the declared exceptions.
	 */
	public void setLicenseKey(String key) throws LicenseException
	{
		registerLicensedRequester(mProductId, key);
	}

	/**
	 * The native call returns an untyped object, which must be a ProfilingDataSample. When its
	 * stats expose an accountable node count, the high-water mark is raised on the first
	 * constructed profiler's license, whichever profiler took the snapshot.
	 */
	public final ProfilingDataSample takeSnapshot(SnapshotParameters parameters) throws LicenseException
	{
		ProfilingDataSample xResult = (ProfilingDataSample)takeLicensedSnapshot(parameters);

		IProfilingInvocationStats xServiceCounters = xResult.getInvocationStats();
		if(xServiceCounters != null && xServiceCounters instanceof ILicProfilingInvocationStats)
		{
			mSingletonThis.mLicenseInfo.setAccountableNodeTopCount(
									((ILicProfilingInvocationStats)xServiceCounters).getAccountableNodeCount());
		}

		return xResult;
	}

	/**
	 * The whole snapshot, including its license checks, is taken before the XML stream is opened
	 * over it in the requested encoding.
	 */
	public final InputStream takeXmlSnapshot(String encoding, SnapshotParameters parameters)
												throws IOException, LicenseException
	{
		return ProfilerXmlTool.openXmlStream(takeSnapshot(parameters),encoding);
	}

	public final synchronized void resetCounters()
	{
		// Taking the listener off the aspect and dropping it discards the tracer together with its
		// counters. Reactivating then builds a new tracer with empty counters.
		boolean wasActive = isActive();
		MethodProfilerAspect.unregisterInvocationListener(mInvocationListener);
		mInvocationListener = null;

		// A license failure during reactivation is swallowed. The profiler then stays inactive and
		// the caller gets no error.
		if (wasActive)
		{
			try
			{
				activate();
			}
			catch (LicenseException e)
			{
			}
		}
	}

	/**
	 * Reports whether the current listener is registered with the aspect; deactivate and
	 * resetCounters clear that listener field.
	 */
	public synchronized boolean isActive()
	{
		return MethodProfilerAspect.isRegistered(mInvocationListener);
	}

	private LicenseInfo createLicenseInfo(String productId)
	{
		return new LicenseInfo(productId);
	}

	/**
	 * A null name becomes "UNKNOWN". The name is copied into a tracer only when activate creates a
	 * listener, so a running tracer keeps its old name until resetCounters, or deactivate followed
	 * by activate, builds a new one.
	 */
	public synchronized void setServerName(String serverName)
	{
		mServerName = serverName != null? serverName: "UNKNOWN";
	}
	public synchronized String getServerName()
	{
		return mServerName;
	}

	/**
	 * Throws the license's stored error when the license is invalid, including the placeholder
	 * error returned when no license is attached. An existing listener is reused; a new listener,
	 * and with it empty counters, is created only when the field is null.
	 */
	public synchronized void activate() throws LicenseException
	{
		//Diagnostics.
		final Log xLogger = log();
		final boolean xIsLogDebugEnabled = xLogger.isDebugEnabled();
		if(xIsLogDebugEnabled)
		{
			xLogger.debug("Activate Invocation Tracer...");
		}

		if(isActive() && xIsLogDebugEnabled)
		{
			xLogger.debug("... Invocation Tracer is already active.");
		}
		else
		{
			if(!getLicenseInfo().isValid())
			{
				throw getLicenseInfo().getErrorStatus();
			}

			if(mInvocationListener == null)
			{
				//Diagnostics.
				if(xIsLogDebugEnabled)
				{
					xLogger.debug("Must create Invocation Tracer instance...");
				}

				mInvocationListener = new SimpleInvocationTracerListener(this, getServerName());

				//Diagnostics.
				if(xIsLogDebugEnabled)
				{
					xLogger.debug("... Invocation Tracer instance created.");
				}
			}

			MethodProfilerAspect.registerInvocationListener(mInvocationListener);

			//Diagnostics.
			if(xIsLogDebugEnabled)
			{
				xLogger.debug("... Invocation Tracer activated.");
			}
		}
	}
	/**
	 * Unregisters and drops the listener, which discards its tracer and counters, so the next
	 * activate starts from zero.
	 */
	public synchronized void deactivate()
	{
		//Diagnostics.
		final Log xLogger = log();
		final boolean xIsLogDebugEnabled = xLogger.isDebugEnabled();
		if(xIsLogDebugEnabled)
		{
			xLogger.debug("Deactivate profiling...");
		}

		if(!isActive() && xIsLogDebugEnabled)
		{
			xLogger.debug("... Invocation Tracer is already NOT active.");
		}
		else
		{
			MethodProfilerAspect.unregisterInvocationListener(mInvocationListener);
			mInvocationListener = null;

			//Diagnostics.
			if(xIsLogDebugEnabled)
			{
				xLogger.debug("... Profiler deactivated.");
			}
		}
	}

	private SimpleInvocationTracerListener mInvocationListener;

	/**
	 * Holds license state. As an inner class, each instance is tied to the profiler that created
	 * it. It is valid exactly when no error status is set.
	 */
	public final class LicenseInfo
	{
		private LicenseInfo() {}
		/**
		 * Starts with a new LicenseLevel and the default "No License Key set." error, so it stays
		 * invalid until a setLicenseInfo overload clears that error.
		 */
		public LicenseInfo(String productId)
		{
			mphProductId = productId;
			mphLicenseLevel  = new LicenseLevel();
		}

		/**
		 *  Identifies the product covered by the license. 
		 */
		private String mphProductId = null;
		public String getProductId()
		{
			return mphProductId;
		}

		/**
		 * The name of the licensee (recipient of the license). 
		 */
		private String mphCustomerName = null;
		public String getCustomerName() { return mphCustomerName; }

		private Date mphExpirationDate = null;
		public Date getExpirationDate()
		{
			return mphExpirationDate;
		}

		public boolean isValid()
		{
			if(mphErrorStatus == null)
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		/**
		 * A license error if there was something wrong with the license key.
		 */
		private LicenseException mphErrorStatus = new LicenseException("No License Key set.");
		public LicenseException getErrorStatus() { return mphErrorStatus; }
		private void setErrorStatus(LicenseException newValue) { mphErrorStatus = newValue; }

		/**
		 * The license level.
		 */
		private LicenseLevel mphLicenseLevel = null;

		private LicenseLevel getLicenseLevel() { return mphLicenseLevel; }
		public boolean isExpirable() { return mphLicenseLevel.isExpirable(); }
		public boolean isEvaluation() { return mphLicenseLevel.isEvaluation(); }
		public boolean isStandardLevel() { return mphLicenseLevel.isStandardLevel(); }
		public boolean isEnterpriseLevel() { return mphLicenseLevel.isEnterpriseLevel(); }

		/**
		 * High-water mark of accountable nodes seen in snapshots. It changes only through
		 * setAccountableNodeTopCount, which raises it, and resetAccountableNodeTopCount, which
		 * zeroes it.
		 */
		private long mphAccountableNodeTopCount = 0;
		public long getAccountableNodeTopCount()
		{
			return mphAccountableNodeTopCount;
		}
		public void resetAccountableNodeTopCount() { mphAccountableNodeTopCount = 0; }
		/**
		 * Keeps the maximum: with a current value of 5, passing 3 leaves 5 and passing 8 stores 8.
		 */
		private void setAccountableNodeTopCount(long newValue)
		{
			if( mphAccountableNodeTopCount < newValue )
			{
				mphAccountableNodeTopCount = newValue;
			}
		}


		private static final long K_UNLIMITED_SERVICE_COUNT = -1;
		/**
		 * Translates the level's service volume tier into a number through LicenseLevel's mapping.
		 */
		public int getServicesVolume()
		{
			return LicenseLevel.getSVTMappedValue(mphLicenseLevel.getServiceVolumeTier());
		}
		public boolean isUnlimitedServiceVolume() { return mphLicenseLevel.isUnlimitedSVT(); }

		/**
		 * Sets the license values.
		 * 
		 * @param customerName customer name (recipient of the license).
		 */
		private void setLicenseInfo(String customerName)
		{
			// Clears the error without setting an expiration date, so this form schedules no
			// expiration task.
			mphCustomerName = customerName;
			setErrorStatus(null);
		}
		/**
		 * Sets the license values and schedules the expiration check.
		 * 
		 * @param customerName customer name (recipient of the license).
		 * @param expirationDate expiration date of the license. 
		 */
		private void setLicenseInfo(String customerName, Date expirationDate)
										throws  ExpiredLicenseKeyException
		{
			// The name is trimmed, so it must not be null here.
			mphCustomerName = customerName.trim();
			mphExpirationDate = expirationDate;
			setErrorStatus(null);

			// The date is checked before any scheduling. A date already in the past sets the
			// expired error and throws here, so no task gets scheduled.
			checkLicenseExpiration();

			// Each license has at most one pending expiration task; the previous one is cancelled
			// before it is replaced.
			if(mExpirationCheckTask != null)
			{
				mExpirationCheckTask.cancel();
				mExpirationCheckTask = null;
			}
			mExpirationCheckTask = new ExpirationDateChecker(AbstractInvocationProfiler.mSingletonThis, this);
			// The first check runs at the expiration date itself. It then repeats every 1 * 60 *
			// 60 * 1000 = 3,600,000 ms, one hour, until the task cancels itself.
			AbstractInvocationProfiler.mLicenseExpirationAgent.schedule(mExpirationCheckTask, expirationDate, 1 * 60 * 60 * 1000);
		}

		/**
		 * Sets the license values and, if a customer name is given, schedules the expiration check.
		 * 
		 * @param customerName customer name (recipient of the license).
		 * @param expirationDate expiration date of the license. 
		 * @param isEvaluation true if this `LicenseInfo` is an evaluation.
		 */
		private void setLicenseInfo(String customerName, Date expirationDate, boolean isEvaluation )
										throws  ExpiredLicenseKeyException
		{
			// A null name is stored as it is. It also skips the expiration check and the
			// scheduling below, so such a license gets no expiry checks even when a date is given.
			if(customerName == null)
			{  	mphCustomerName = customerName; }
			else
			{	mphCustomerName = customerName.trim(); }
			mphExpirationDate = expirationDate;
			// The evaluation flag is set on the level object before validity is settled, so it
			// stays set even if the expiration check then throws.
			mphLicenseLevel.setEvaluation(isEvaluation);
			setErrorStatus(null);

			if( customerName != null )
			{
				checkLicenseExpiration();

				if(mExpirationCheckTask != null)
				{
					mExpirationCheckTask.cancel();
					mExpirationCheckTask = null;
				}
				mExpirationCheckTask = new ExpirationDateChecker(AbstractInvocationProfiler.mSingletonThis, this);
				AbstractInvocationProfiler.mLicenseExpirationAgent.schedule(mExpirationCheckTask, expirationDate, 1 * 60 * 60 * 1000);
			}
		}

		/**
		 * Parses a start date given as a number in the format yyyyMMdd and returns the end (23:59:59)
		 * of the day lying the given number of days after it.
		 * 
		 * @param startDate a long valued as: YYYYMMDD
		 * @param numberOfDays the number of days to add.
		 * @return a date object.
		 */
		private Date getExpirationDate(long startDate, long numberOfDays)
															throws ParseException
		{
			// Parses the decimal digits of startDate as yyyyMMdd in the default time zone. It then
			// adds the days through Calendar, so month and year roll over, and pins the time to
			// 23:59:59. For example, the last day of a month plus 1 gives the first of the next
			// month at 23:59:59. numberOfDays is cast to int.
			SimpleDateFormat xSDF = new SimpleDateFormat("yyyyMMdd");
			Date xStartDate = xSDF.parse(Long.toString(startDate));
			Calendar xCalendar = Calendar.getInstance();
			xCalendar.setTime(xStartDate);
			xCalendar.add(Calendar.DATE, (int)numberOfDays);
			xCalendar.set(Calendar.HOUR_OF_DAY, 23);
			xCalendar.set(Calendar.MINUTE, 59);
			xCalendar.set(Calendar.SECOND, 59);

			return xCalendar.getTime();
		}


		/**
		 * Checks if the license has expired.
		 * 
		 * @throws ExpiredLicenseKeyException the license has expired.
		 */
		private void checkLicenseExpiration()
										throws ExpiredLicenseKeyException
		{
			// Compares against the current time on each call. The stored error becomes the expired
			// exception, and that same instance is thrown, so afterwards getErrorStatus reports
			// the expiry and isValid returns false.
			if(getExpirationDate().before(new Date()))
			{
				setErrorStatus(new ExpiredLicenseKeyException("License Key has expired.", getExpirationDate()));
				throw (ExpiredLicenseKeyException)getErrorStatus();
			}
		}

		/**
		 * The task currently scheduled on the shared timer for this license, or null.
		 */
		private ExpirationDateChecker mExpirationCheckTask = null;
	}
	private LicenseInfo mLicenseInfo = null;

	private String mServerName = "UNKNOWN";
	private String mProductId;

	private native Object takeLicensedSnapshot(SnapshotParameters parameters) throws LicenseException;
	private native void registerLicensedRequester(String productId, String key)
								throws    LicenseException
										, IllegalArgumentException;
	/**
	 * Calculates the CRC32 checksum of the class file of the given class.
	 * 
	 * @param c a Class instance whose checksum will be calculated.
	 * @return the checksum.
	 */
	public static long calculateClassCRC(Class c) throws IOException
	{
		long xResult = 0;

		// Builds a resource name from the part after the last dot. For example, a.b.Foo becomes
		// Foo.class and a nested a.b.Outer$Inner becomes Outer$Inner.class.
		// Class.getResourceAsStream resolves such a relative name against the class's own package.
		String xResourceName = c.getName();
		int xDotPosition = xResourceName.lastIndexOf('.');
		if( xDotPosition != -1 )
		{
			xResourceName = xResourceName.substring(xDotPosition + 1);
		}
		xResourceName = xResourceName + ".class";

		InputStream xInput = c.getResourceAsStream(xResourceName);
		// When no class file resource is found, this fails with IOException instead of returning
		// 0.
		if(xInput == null)
		{
			throw new IOException("Resource not found: '" + xResourceName + "'.");
		}
		Checksum xCS = new CRC32();
		BufferedInputStream xBIS = null;
		try
		{
			xBIS = new BufferedInputStream(xInput);
			int xLengthRead = 0;
			final byte[] xReadBuffer = new byte[8192];
			// Feeds the bytes to the checksum in chunks of up to 8192. read returns -1 at the end
			// of the stream, which ends the loop.
			while((xLengthRead = xBIS.read(xReadBuffer)) > 0)
			{
				xCS.update(xReadBuffer,0,xLengthRead);
			}
		}
		finally
		{
			// Close failures are ignored, so they cannot replace the computed checksum or an
			// earlier read error.
			if(xBIS != null)
			{
				try
				{
					xBIS.close();
				} 
				catch (IOException e){};
			}
		}

		xResult = xCS.getValue();
		return xResult;
	}

	/**
	 * Loader of the native tracer library.
	 */
	private static final NativeLibLoader mLibraryLoader;
	private static String getLibraryBaseName()
	{
		return "wia_tracer";
	}
	/**
	 * This method and isLibraryLoaded both report the state the loader recorded during class
	 * initialization.
	 */
	public static Throwable getLibraryLoadError()
	{
		return mLibraryLoader.getLoadError();
	}
	public static boolean isLibraryLoaded()
	{
		return mLibraryLoader.isLoaded();
	}
	protected void finalize() throws Throwable
	{
		if(mInvocationListener != null)
		{
			MethodProfilerAspect.unregisterInvocationListener(mInvocationListener);
			mInvocationListener = null;
		}
		super.finalize();
	}


	/**
	 * Gets the logger manager.
	 * 
	 * @return a Log instance.
	 */
	private static Log log()
	{
		// Created on first use and cached. The class lookup is cached in profilerClass, which
		// getReferenceClasses shares.
		if(mLogger == null)
		{
			mLogger = LogTool.getLog((profilerClass != null)? profilerClass :
			                         (profilerClass = loadClass("com.oblano.profiler.tracer.AbstractInvocationProfiler")));
		}
		return mLogger;
	}


	private static Log mLogger = null;

	/**
	 * Returns five name/Class pairs. Each Class is loaded by name on first request and cached in
	 * the static fields below, and a class that is not found surfaces as NoClassDefFoundError.
	 */
	public static final Object[][] getReferenceClasses()
	{
		return new Object[][] {   { "LicenseInfo"     , (licenseInfoClass   != null)? licenseInfoClass    :
		                                                                  (licenseInfoClass    = loadClass("com.oblano.profiler.tracer.AbstractInvocationProfiler$LicenseInfo"   ))
		                           }
		                        , { "Requester"       , (profilerClass      != null)? profilerClass       :
		                                                                  (profilerClass       = loadClass("com.oblano.profiler.tracer.AbstractInvocationProfiler"          ))
		                           }
		                        , { "LicenseLevel"    , (licenseLevelClass  != null)? licenseLevelClass   :
		                                                                  (licenseLevelClass   = loadClass("com.oblano.profiler.tracer.LicenseLevel"                        ))
		                           }
		                        , { "InvocationStats" , (invocationStatsClass  != null)? invocationStatsClass   :
		                                                                  (invocationStatsClass= loadClass("com.oblano.profiler.tracer.samplers.TracerInvocationStats"          ))	
		                           }		                           
		                        , { "InvocationTracer", (invocationTracerClass  != null)? invocationTracerClass   :
		                                                                  (invocationTracerClass= loadClass("com.oblano.profiler.tracer.InvocationTracer"          ))	
		                           }		                           
		                        };
	}
	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the
	 * same message, so the lazy lookups can run inside expressions.
	 */
	private static Class loadClass(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	static Class licenseInfoClass;
	static Class profilerClass;
	static Class licenseLevelClass;
	static Class invocationStatsClass;
	static Class invocationTracerClass;

}
