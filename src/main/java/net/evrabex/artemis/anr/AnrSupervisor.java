/*
 * Watches the main thread's looper for stalls by running one ANRSupervisorRunnable on a
 * single-thread executor, with timing values picked by whether the device model matches a list of
 * weak devices. create fills the static package fields, then builds the instance on the main
 * looper, and the constructor publishes itself as the shared instance. start and getReport both
 * lock the runnable's monitor, so submitting or resuming the runnable and taking its report do not
 * interleave with each other. A test method stalls the main thread on purpose by holding the
 * instance's monitor forever.
 */
package net.evrabex.artemis.anr;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.evrabex.artemis.MobiActivity;
import net.evrabex.artemis.MobiBuildConfig;

public class AnrSupervisor
{
	/**
	 * These three values go to the runnable in this order (timeout check duration, check interval,
	 * false positive delay), followed by the threshold in seconds.
	 */
	private static final int kTimeOutCheckDuration = 2000;
	private static final int kCheckInterval = 500;
	private static final int kFalsePositiveCheckDelay = 2000;

	// Low end devices use a shorter false positive check delay
	private static final int kTimeOutCheckDurationLowEnd = 2000;
	private static final int kCheckIntervalLowEnd = 500;
	private static final int kFalsePositiveCheckDelayLowEnd = 1500;

	/**
	 * Set by create from the package manager; they keep "", "" and -1 before create runs or when
	 * the package lookup fails.
	 */
	public static String PACKAGE_NAME = "";
	public static String VERSION_NAME = "";
	public static int VERSION_CODE = -1;

	/**
	 * Assigned in the constructor, so getInstance returns null until create has run, and each
	 * later create replaces it.
	 */
	private static AnrSupervisor m_Instance;
	public static AnrSupervisor getInstance() { return m_Instance; }

	/**
	 * A single thread means the runnable never runs twice at once through this executor.
	 */
	private ExecutorService mExecutor;
	public final ANRSupervisorRunnable mSupervisorRunnable;
	public boolean m_StrictMode = false;

	private AnrSupervisor(Looper pLooper, double pANRThresholdSeconds, double pANRThresholdSecondsLowEnd)
	{
		m_Instance = this;
		// Must be computed before the runnable is built, because it selects which set of timing
		// constants is passed.
		m_LowEndDevice = IsLowEndDevice();
		mExecutor = Executors.newSingleThreadExecutor();
		if(MobiBuildConfig.DEBUG) Log.i("AnrSupervisor", "Device Model : " + MobiActivity.getDeviceModel() + (m_LowEndDevice ? "(Low End)" : ""));
		MobiActivity.LogMessageToCrashReporter("ANRSupervisor : Device Model : " + MobiActivity.getDeviceModel() + (m_LowEndDevice ? "(Low End)" : ""));
		if(m_LowEndDevice)
			mSupervisorRunnable = new ANRSupervisorRunnable(pLooper, kTimeOutCheckDurationLowEnd, kCheckIntervalLowEnd, kFalsePositiveCheckDelayLowEnd, pANRThresholdSecondsLowEnd);
		else
			mSupervisorRunnable = new ANRSupervisorRunnable(pLooper, kTimeOutCheckDuration, kCheckInterval, kFalsePositiveCheckDelay, pANRThresholdSeconds);
	}

	public void SetStrictMode(boolean pStrictMode)
	{
		if(MobiBuildConfig.DEBUG) Log.i("AnrSupervisor", "SetStrictMode " + pStrictMode);
		m_StrictMode = pStrictMode;
	}

	public boolean GetStrictMode()
	{
		return m_StrictMode;
	}

	/**
	 * Field initializers run before the constructor body, so this false is overwritten by the
	 * value set in the constructor.
	 */
	private boolean m_LowEndDevice = false;
	public boolean GetLowEndDevice()
	{
		return m_LowEndDevice;
	}



	// Names of weak devices, matched case-insensitively against the device model
	static String[] mLowEndDeviceNames = new String[]{
			"moto e5 play",
			"moto e6 play",
			"moto e(7)",
			"M2006C3L",
			"HUAWEI DRA-LX5",
			"vivo 1906",
			"vivo V2065",
			"vivo V2026",
			"vivo V2027",
			"vivo V2028",
			"vivo 1904",
			"vivo 2015",
			"SM-A022M",
			"SM-A107",
			"CPH2239",
			"CPH2269",
			"Multilaser_E",
			"vivo 1820",
			"RMX2185",
			"SM-A105F",
			"moto g(9)",
			"RMX3231",
			"SM-A013M",
			"LM-X120",
			"vsmart Star 4",
			"Nokia 1.3",
			"ZKEMPLER",
			"Lenovo TB-7305X",
			"GTA7WF",
			"GTKIDS7",
			"vivo 1801",
			"9309X",
			"Lenovo 8505X",
			"M7_WIFI",
			"Lenovo TB-X306F",
			"Lenovo TB-X306X",
			"Lenovo TB-X505F",
			"Lenovo X606X",
			"SM-T585",
			"Lenovo X606F"
	};

	/**
	 * Case-insensitive substring match: a model "SM-A107F" contains "sm-a107" and counts as low
	 * end, and an empty list entry would match every model.
	 */
	public static boolean IsLowEndDevice()
	{
		String model = MobiActivity.getDeviceModel();
		for(int i=0; i<mLowEndDeviceNames.length; i++)
		{
			if(model.toLowerCase().contains(mLowEndDeviceNames[i].toLowerCase()))
				return true;
		}

		return false;
		}

	/**
	 * A failed package lookup is only printed and construction still goes ahead; the supervisor
	 * always watches the main looper, whichever thread calls this.
	 */
	public static AnrSupervisor create(double pANRThresholdSeconds, double pANRThresholdSecondsLowEnd)
	{
		try
		{
			MobiActivity activity = MobiActivity.getInstance();
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			PACKAGE_NAME = packageInfo.packageName;
			VERSION_NAME = packageInfo.versionName;
			VERSION_CODE = packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		if(MobiBuildConfig.DEBUG) Log.i("AnrSupervisor", "Creating Main Thread Supervisor");
		return new AnrSupervisor(Looper.getMainLooper(), pANRThresholdSeconds, pANRThresholdSecondsLowEnd);
	}

	public synchronized void start()
	{
		synchronized(mSupervisorRunnable)
		{
			if(MobiBuildConfig.DEBUG) Log.i("AnrSupervisor", "Starting Supervisor");
			// A stopped runnable is submitted again as a new task, while a running one is only
			// told to resume, so repeated start calls do not queue duplicate runs.
			if (mSupervisorRunnable.isStopped())
			{
				mExecutor.execute(mSupervisorRunnable);
			}
			else
			{
				mSupervisorRunnable.resume();
			}
		}
	}

	/**
	 * The executor is not shut down, so a later start can submit the runnable again once it
	 * reports stopped.
	 */
	public synchronized void stop()
	{
		mSupervisorRunnable.stop();
			}

	/**
	 * Read-and-clear: each stored report is returned by at most one call, and later calls get null
	 * until a new one is stored.
	 */
	public String getReport()
	{
		if (mSupervisorRunnable != null)
		{
			// Under the runnable's monitor, which it holds to store a report, so a newer report is not cleared unread.
			synchronized (mSupervisorRunnable)
			{
				String report = mSupervisorRunnable.mReport;
				mSupervisorRunnable.mReport = null;
				return report;
			}
		}
		return null;
	}

	public void reportSent()
	{
		if (mSupervisorRunnable != null)
		{
			// Only sets the flag; the pending report is left untouched.
			mSupervisorRunnable.mReportSent = true;
		}
	}

	/*****************************************
	 * TEST FUNCTION
	 * GENERATE ANR
	 *****************************************/

	public static synchronized void generateANROnMainThreadTEST()
	{
		// Requires create to have run first, since synchronized on a null m_Instance throws. While
		// the generator holds this monitor, the instance's synchronized start and stop block as
		// well.
		if(MobiBuildConfig.DEBUG) Log.i("AnrSupervisor", "Creating mutext locked infinite thread");
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				synchronized(m_Instance)
				{
					while(true)
					{
						if(MobiBuildConfig.DEBUG) Log.i("AnrSupervisor", "Sleeping for 60 seconds");
						try
						{
							// An interrupt is caught and the loop goes on, so the monitor is never
							// released.
							Thread.sleep(60000);
						}
						catch(InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		});
		thread.setName("MobiANRGenerator");
		thread.start();

		if(MobiBuildConfig.DEBUG) Log.i("AnrSupervisor", "Running a callback on the main thread that tries to lock the mutex (but can't)");
		final Handler handler = new Handler(Looper.getMainLooper());
		final Runnable task = new Runnable()
		{
			@Override
			public void run()
			{
				if(MobiBuildConfig.DEBUG) Log.i("AnrSupervisor", "Trying to lock the mutex");
				synchronized(m_Instance)
				{
					if(MobiBuildConfig.DEBUG) Log.i("AnrSupervisor", "This shouldn't happen");
					throw new IllegalStateException();
				}
			}
		};
		// The 1000 ms delay gives the generator thread time to take the monitor before the main
		// thread tries to.
		handler.postDelayed(task, 1000);

		if(MobiBuildConfig.DEBUG) Log.i("AnrSupervisor", "End of generateANROnMainThreadTEST");
	}
}
