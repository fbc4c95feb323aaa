package net.evrabex.artemis;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Robolectric makes a new application for each test in one process, so the static state that a
 * real process keeps for its life is cleared after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ArtemisTestCase
{
	@After
	public void clearProcessState() throws Exception
	{
		setStatic(MobiApplication.class, "mInstance", null);
		setStatic(MobiActivity.class, "m_Instance", null);
		MobiApplication.m_ActivityLifecycleListener = null;
		MobiMaxAdsMgr.m_instance = null;
	}

	public static void setStatic(Class<?> owner, String name, Object value) throws Exception
	{
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** The messages logged under a tag, such as the native stand-in's "ArtemisNative". */
	public static List<String> logs(String tag)
	{
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.msg);
		return messages;
	}

	/** Runs the main looper, as a healthy main thread does, until the condition holds. */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException
	{
		waitUntil(() ->
		{
			shadowOf(Looper.getMainLooper()).idle();
			return condition.getAsBoolean();
		}, 10000);
	}

	/** Polls the condition until it holds, failing after the given time. */
	public static void waitUntil(BooleanSupplier condition, long millis) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); Thread.sleep(10))
		{
			if (System.currentTimeMillis() >= end)
				throw new AssertionError("timed out");
		}
	}
}
