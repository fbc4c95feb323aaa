/*
 * Checks AnrSupervisor and ANRSupervisorRunnable in real time: the watch runs on its own thread
 * while the test thread decides when the main looper runs. waitFor polls for up to 15 s, and short
 * thresholds such as 0.1 s keep the hang tests quick. After each test the supervisor is stopped so
 * that no watch loop carries over into the next one.
 */
package net.evrabex.artemis.anr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.evrabex.artemis.ArtemisTestCase;
import net.evrabex.artemis.MobiActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;

/**
 * The main looper runs only when a test idles it: a test that does not idle it is a hung main
 * thread.
 */
public class AnrSupervisorTest extends ArtemisTestCase
{
	private AnrSupervisor m_Supervisor;

	@Before
	public void startActivity()
	{
		Robolectric.buildActivity(MobiActivity.class).setup();
	}

	@After
	public void stopSupervisor()
	{
		if (m_Supervisor != null)
			m_Supervisor.stop();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		waitUntil(condition, 15000);
	}

	@Test
	public void createReadsThePackageAndPicksLowEndTimings() throws Exception
	{
		// A low-end model makes create choose the low-end timings, seen here as a 1500 ms
		// false-positive delay read by reflection.
		ShadowBuild.setModel("SM-A107F");
		m_Supervisor = AnrSupervisor.create(5, 4);

		assertSame(m_Supervisor, AnrSupervisor.getInstance());
		// The package name and version come from the test app's own package info.
		assertEquals("net.evrabex.artemis", AnrSupervisor.PACKAGE_NAME);
		assertEquals("1.0", AnrSupervisor.VERSION_NAME);
		assertEquals(1, AnrSupervisor.VERSION_CODE);
		assertTrue(m_Supervisor.GetLowEndDevice());
		Field delay = ANRSupervisorRunnable.class.getDeclaredField("mFalsePositiveCheckDelay");
		delay.setAccessible(true);
		assertEquals(1500, delay.get(m_Supervisor.mSupervisorRunnable));
	}

	@Test
	public void aHangGivesOneReport() throws Exception
	{
		// The looper is never idled here, so the posted check never runs and the hang is reported.
		m_Supervisor = AnrSupervisor.create(0.1, 0.1);
		m_Supervisor.start();
		waitFor(() -> m_Supervisor.mSupervisorRunnable.mReport != null);

		String report = m_Supervisor.getReport();
		assertTrue(report, report.startsWith("ANR: the main looper has been blocked for "));
		assertTrue(report, report.contains("Package: net.evrabex.artemis, version 1.0 (1)\nDevice Model: robolectric\n"));
		// The looper's thread is the test thread, so the stack in the report holds this test's
		// frames.
		assertTrue(report, report.contains("\tat " + getClass().getName()));
		// getReport gives the report only once; the second call returns null, and reportSent then
		// sets the flag.
		assertNull(m_Supervisor.getReport());
		assertFalse(m_Supervisor.mSupervisorRunnable.mReportSent);
		m_Supervisor.reportSent();
		assertTrue(m_Supervisor.mSupervisorRunnable.mReportSent);

		// After one report the runnable waits for the looper to answer, so even 5 s later there is
		// no second report.
		Thread.sleep(5000);
		assertNull(m_Supervisor.getReport());
	}

	@Test
	public void aLooperThatAnswersWithinTheFalsePositiveDelayIsNotReported() throws Exception
	{
		m_Supervisor = AnrSupervisor.create(0.1, 0.1);
		m_Supervisor.start();
		// Waits until the check is posted; sleeping 3 s passes the 0.1 s timeout, and idling then
		// answers within the false-positive delay.
		waitFor(() -> !shadowOf(Looper.getMainLooper()).isIdle());

		Thread.sleep(3000);
		shadowOf(Looper.getMainLooper()).idle();

		waitFor(() -> logs("AnrSupervisor").contains("False positive, the looper answered within the false positive delay"));
		assertNull(m_Supervisor.getReport());
	}

	@Test
	public void startRunsAStoppedWatchAgainAndOnlyResumesARunningOne() throws Exception
	{
		m_Supervisor = AnrSupervisor.create(5, 5);
		ANRSupervisorRunnable runnable = m_Supervisor.mSupervisorRunnable;
		// The runnable counts as stopped until its run begins on the executor.
		assertTrue(runnable.isStopped());
		m_Supervisor.start();
		waitFor(() -> !runnable.isStopped());

		m_Supervisor.stop();
		waitFor(runnable::isStopped);
		m_Supervisor.start();
		waitFor(() -> !runnable.isStopped());

		// Holding the runnable's monitor, stop and start run back to back: the woken watch thread
		// can check only after start has cleared the stop request, so it keeps running.
		synchronized (runnable)
		{
			m_Supervisor.stop();
			m_Supervisor.start();
		}
		Thread.sleep(1000);
		assertFalse(runnable.isStopped());
	}

	@Test
	public void lowEndModelsMatchCaseInsensitiveSubstrings()
	{
		// The model is matched case-insensitively as a substring of the low-end list.
		ShadowBuild.setModel("sm-a107f");
		assertTrue(AnrSupervisor.IsLowEndDevice());
		ShadowBuild.setModel("Pixel 8");
		assertFalse(AnrSupervisor.IsLowEndDevice());
	}

	/**
	 * The generated hang blocks this thread for good, so a helper thread takes the report, then ends
	 * the thread that holds the lock (Thread.stop, which Java 17 still has).
	 */
	@Test
	@SuppressWarnings("deprecation")
	public void generatedAnrIsReported() throws Exception
	{
		m_Supervisor = AnrSupervisor.create(0.1, 0.1);
		m_Supervisor.start();
		AnrSupervisor.generateANROnMainThreadTEST();
		final String[] report = new String[1];
		Thread helper = new Thread(() ->
		{
			// Errors are swallowed so the generator thread is stopped even if the report never
			// came.
			try
			{
				waitFor(() -> m_Supervisor.mSupervisorRunnable.mReport != null);
				report[0] = m_Supervisor.getReport();
			}
			catch (Throwable e)
			{
			}
			// Stopping the thread named "MobiANRGenerator" frees the lock, so the blocked looper
			// task goes on and idleFor returns.
			for (Thread thread : Thread.getAllStackTraces().keySet())
			{
				if (thread.getName().equals("MobiANRGenerator"))
					thread.stop();
			}
		});
		helper.start();

		try
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		catch (IllegalStateException e)
		{
			// The blocked task throws once it gets the lock.
		}
		helper.join();
		// The report must show the hung task's frame on the main thread.
		assertTrue(report[0], report[0].contains("\tat net.evrabex.artemis.anr.AnrSupervisor$2.run"));
	}
}
