/*
 * Checks NotifyingWorker by running it through a test WorkManager with a synchronous executor, so
 * the work is done before the enqueue result returns. runWorker asserts that the work succeeded
 * and that exactly one notification was posted, which it reads through Robolectric's
 * NotificationManager shadow. The TITLE, MESSAGE and LONG_MESSAGE inputs set the text, while
 * subclasses set the icon, the activity and the channel.
 */
package net.evrabex.artemis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NotifyingWorkerTest extends ArtemisTestCase
{
	/** Where the game's subclass would stand. */
	public static class GameNotifyingWorker extends NotifyingWorker
	{
		/**
		 * WorkManager's default factory builds workers by reflection through a public (Context,
		 * WorkerParameters) constructor, so each subclass keeps one.
		 */
		public GameNotifyingWorker(Context context, WorkerParameters params)
		{
			super(context, params);
		}

		@Override
		protected int getNotificationIcon()
		{
			// Asserted as the small icon's resource id.
			return android.R.drawable.ic_dialog_info;
		}

		@Override
		protected Class<? extends Activity> getActivityClass()
		{
			// The content intent must name this class.
			return Activity.class;
		}

		@Override
		protected String getNotificationChannelID()
		{
			// The worker must also create this channel, as the manager lookup checks.
			return "game_channel";
		}
	}

	/** Keeps the base's icon and activity: from Android O on, a notification needs a channel. */
	public static class ChannelOnlyWorker extends NotifyingWorker
	{
		/**
		 * Same reflective constructor as above.
		 */
		public ChannelOnlyWorker(Context context, WorkerParameters params)
		{
			super(context, params);
		}

		@Override
		protected String getNotificationChannelID()
		{
			return "channel";
		}
	}

	private static Notification runWorker(Class<? extends NotifyingWorker> worker, Data input) throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// Reinitialised on each call, since each test runs with a fresh application.
		WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
		OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(worker).setInputData(input).build();
		// getResult().get() blocks until the enqueue is accepted; with the synchronous executor
		// the work has already run.
		WorkManager.getInstance(context).enqueue(request).getResult().get();

		assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(context).getWorkInfoById(request.getId()).get().getState());
		List<Notification> notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// One run must post exactly one notification.
		assertEquals(1, notifications.size());
		return notifications.get(0);
	}

	@Test
	public void workerPostsOneNotificationThatOpensTheActivity() throws Exception
	{
		Notification notification = runWorker(GameNotifyingWorker.class, new Data.Builder().putString("TITLE", "Title").putString("MESSAGE", "Message").build());

		assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Message", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Message", notification.tickerText);
		// With auto-cancel the notification goes away when it is tapped.
		assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags & Notification.FLAG_AUTO_CANCEL);
		assertEquals(android.R.drawable.ic_dialog_info, notification.getSmallIcon().getResId());
		assertEquals("game_channel", notification.getChannelId());
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(manager.getNotificationChannel("game_channel"));
		// From target SDK 31 on, Android refuses a PendingIntent that is neither immutable nor mutable.
		assertTrue(shadowOf(notification.contentIntent).isImmutable());
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Activity.class.getName(), intent.getComponent().getClassName());
		// The flags must match exactly: only NEW_TASK and CLEAR_TOP.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());
		// Without LONG_MESSAGE no big text is set.
		assertFalse(notification.extras.containsKey(Notification.EXTRA_BIG_TEXT));
	}

	@Test
	public void longMessageGivesBigText() throws Exception
	{
		Notification notification = runWorker(GameNotifyingWorker.class, new Data.Builder().putString("TITLE", "Title").putString("MESSAGE", "Message").putString("LONG_MESSAGE", "A long message").build());

		// The long message becomes the big text, and the short one moves to the summary.
		assertEquals("A long message", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals("Message", notification.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
	}

	@Test
	public void baseWorkerDefaultsReachTheNotification() throws Exception
	{
		Notification notification = runWorker(ChannelOnlyWorker.class, new Data.Builder().putString("TITLE", "Title").putString("MESSAGE", "Message").putString("LONG_MESSAGE", "").build());

		// The base worker sets no icon, so getSmallIcon is null.
		assertNull(notification.getSmallIcon());
		// The base activity class is MobiActivity.
		assertEquals(MobiActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// An empty LONG_MESSAGE is treated as missing.
		assertFalse(notification.extras.containsKey(Notification.EXTRA_BIG_TEXT));
	}
}
