/*
 * Checks MobiApplication's process-wide state: its instance getter and the log when it is missing,
 * activity attachment, a single nativeOnStop once the last started MobiActivity stops, the
 * lifecycle listener, and the activity class fallback. Native calls are read back as messages
 * logged under "ArtemisNative".
 */
package net.evrabex.artemis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MobiApplicationTest extends ArtemisTestCase
{
	@Test
	public void appStartsAsMobiApplication() throws Exception
	{
		assertTrue(RuntimeEnvironment.getApplication() instanceof MobiApplication);
		assertSame(RuntimeEnvironment.getApplication(), MobiApplication.getInstance());

		// Clearing the private field by reflection mimics a process without an application, and
		// getInstance then logs instead of throwing.
		setStatic(MobiApplication.class, "mInstance", null);
		assertNull(MobiApplication.getInstance());
		assertTrue(logs("MobiApplication").contains("MobiApplication instance is null!!"));
	}

	@Test
	public void mainActivityStartsAndIsAttached()
	{
		ActivityController<MobiActivity> controller = Robolectric.buildActivity(MobiActivity.class).setup();

		assertSame(controller.get(), MobiActivity.getInstance());
		assertNotNull(controller.get().m_GooglePlayBilling);
		// Pausing alone sends nothing; the stop is what reaches native code.
		controller.pause().stop();
		assertEquals(List.of("nativeOnStop"), logs("ArtemisNative"));
	}

	@Test
	public void nativeCodeIsToldToStopAtTheLastStop()
	{
		ActivityController<MobiActivity> first = Robolectric.buildActivity(MobiActivity.class).setup();
		ActivityController<MobiActivity> second = Robolectric.buildActivity(MobiActivity.class).setup();

		// While the second activity is still started nothing is sent; only its stop, the last one,
		// sends nativeOnStop, once.
		first.pause().stop();
		second.pause();
		assertTrue(logs("ArtemisNative").isEmpty());

		second.stop();
		assertEquals(List.of("nativeOnStop"), logs("ArtemisNative"));
	}

	@Test
	public void aSecondOnCreateAddsNoSecondCounter()
	{
		// A second onCreate must not register another counter, or this single stop would send
		// nativeOnStop twice.
		RuntimeEnvironment.getApplication().onCreate();
		Robolectric.buildActivity(MobiActivity.class).setup().pause().stop();

		assertEquals(List.of("nativeOnStop"), logs("ArtemisNative"));
	}

	@Test
	public void nothingIsSentWithoutAnAttachedActivity()
	{
		// A plain Activity is not a MobiActivity, so its stop sends nothing.
		Robolectric.buildActivity(Activity.class).setup().pause().stop();

		assertTrue(logs("ArtemisNative").isEmpty());
	}

	@Test
	public void lifecycleListenerGetsResumedAndPaused()
	{
		final List<String> calls = new ArrayList<>();
		MobiApplication.SetActivityLifecycleListener(new MobiApplication.MobiActivityLifecycleListener()
		{
			@Override
			public void onActivityResumed(Activity activity)
			{
				calls.add("resumed");
			}

			@Override
			public void onActivityPaused(Activity activity)
			{
				calls.add("paused");
			}
		});

		// setup runs create, start and resume, so the listener sees resumed and then paused from
		// pause.
		Robolectric.buildActivity(MobiActivity.class).setup().pause();

		assertEquals(List.of("resumed", "paused"), calls);
	}

	@Test
	public void activityClassFallsBackToMobiActivity()
	{
		// This test app names no activity class, so MobiActivity is returned and the missing class
		// is logged.
		assertEquals(MobiActivity.class, MobiApplication.getActivityClass());
		assertTrue(logs("MobiApplication").contains("no activity class!!!!"));
	}
}
