package net.evrabex.artemis.anr;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import net.evrabex.artemis.MobiActivity;
import net.evrabex.artemis.MobiBuildConfig;

/**
 * The watch loop of AnrSupervisor, run on its executor thread. It posts a check to the looper and
 * reports a hang when the check has not run within the threshold. All waits use this object's
 * monitor, so stop() wakes them.
 */
public class ANRSupervisorRunnable implements Runnable
{
	private final Looper mLooper;
	private final Handler mHandler;
	private final int mTimeoutCheckDuration;
	private final int mCheckInterval;
	private final int mFalsePositiveCheckDelay;
	private final double mAnrThresholdSeconds;

	private boolean mStopped = true;
	private boolean mStopRequested = false;
	private boolean mCheckDone = false;

	public volatile String mReport = null;
	public volatile boolean mReportSent = false;

	// Runs on the looper: a looper that answers is not blocked.
	private final Runnable mCheck = new Runnable()
	{
		@Override
		public void run()
		{
			synchronized (ANRSupervisorRunnable.this)
			{
				mCheckDone = true;
				ANRSupervisorRunnable.this.notifyAll();
			}
		}
	};

	public ANRSupervisorRunnable(Looper looper, int timeoutCheckDuration, int checkInterval, int falsePositiveCheckDelay, double anrThresholdSeconds)
	{
		mLooper = looper;
		mHandler = new Handler(looper);
		mTimeoutCheckDuration = timeoutCheckDuration;
		mCheckInterval = checkInterval;
		mFalsePositiveCheckDelay = falsePositiveCheckDelay;
		mAnrThresholdSeconds = anrThresholdSeconds;
	}

	@Override
	public void run()
	{
		synchronized (this)
		{
			mStopped = false;
			mStopRequested = false;
		}
		try
		{
			while (!isStopRequested())
			{
				synchronized (this)
				{
					mCheckDone = false;
				}
				long postedAt = System.currentTimeMillis();
				mHandler.post(mCheck);

				if (!waitFor(mTimeoutCheckDuration, true))
				{
					if (waitFor(mFalsePositiveCheckDelay, true))
					{
						if (MobiBuildConfig.DEBUG) Log.d("AnrSupervisor", "False positive, the looper answered within the false positive delay");
					}
					else if (waitFor(Math.max(1, (long) (mAnrThresholdSeconds * 1000) - (System.currentTimeMillis() - postedAt)), true))
					{
						if (MobiBuildConfig.DEBUG) Log.d("AnrSupervisor", "The looper answered before the ANR threshold");
					}
					else if (!isStopRequested())
					{
						report((System.currentTimeMillis() - postedAt) / 1000.0);
						// One hang gives one report: wait for the looper to answer again.
						waitFor(0, true);
					}
				}
				waitFor(mCheckInterval, false);
			}
		}
		catch (InterruptedException e)
		{
			Log.w("AnrSupervisor", "Supervisor interrupted");
		}
		finally
		{
			synchronized (this)
			{
				mStopped = true;
			}
		}
	}

	/**
	 * Waits up to pMillis (no limit when 0) or until a stop is asked, and with pUntilCheck also
	 * until the check has run. Returns whether the check has run.
	 */
	private synchronized boolean waitFor(long pMillis, boolean pUntilCheck) throws InterruptedException
	{
		long end = System.currentTimeMillis() + pMillis;
		while (!mStopRequested && !(pUntilCheck && mCheckDone))
		{
			long left = end - System.currentTimeMillis();
			if (pMillis != 0 && left <= 0)
				break;
			wait(pMillis == 0 ? 0 : left);
		}
		return mCheckDone;
	}

	private void report(double pBlockedSeconds)
	{
		StringBuilder report = new StringBuilder();
		report.append("ANR: the main looper has been blocked for ").append(pBlockedSeconds).append(" s\n");
		report.append("Package: ").append(AnrSupervisor.PACKAGE_NAME).append(", version ").append(AnrSupervisor.VERSION_NAME).append(" (").append(AnrSupervisor.VERSION_CODE).append(")\n");
		report.append("Device Model: ").append(MobiActivity.getDeviceModel()).append(AnrSupervisor.IsLowEndDevice() ? " (Low End)" : "").append('\n');
		report.append("Thread ").append(mLooper.getThread().getName()).append(":\n");
		for (StackTraceElement element : mLooper.getThread().getStackTrace())
		{
			report.append("\tat ").append(element).append('\n');
		}
		synchronized (this)
		{
			mReport = report.toString();
			mReportSent = false;
		}
		MobiActivity.LogMessageToCrashReporter("ANRSupervisor : ANR detected, main looper blocked for " + pBlockedSeconds + " s");
	}

	private synchronized boolean isStopRequested()
	{
		return mStopRequested;
	}

	public synchronized boolean isStopped()
	{
		return mStopped;
	}

	public synchronized void resume()
	{
		mStopRequested = false;
	}

	public synchronized void stop()
	{
		mStopRequested = true;
		notifyAll();
	}
}
