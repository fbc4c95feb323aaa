/*
 * Posts one notification each time WorkManager runs this work. Its title, message and optional
 * long text come from the input data under TITLE, MESSAGE and LONG_MESSAGE. On API 26 and later it
 * first creates the channel, then builds a notification whose tap opens the activity class with a
 * new-task, clear-top intent. The icon, target activity and channel id come from overridable
 * methods, and the work always reports success.
 */
package net.evrabex.artemis;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Random;

public class NotifyingWorker extends Worker {
	public NotifyingWorker(Context c, WorkerParameters p) {
		super(c, p);
	}

	@Override
	public Result doWork() {
		if (MobiBuildConfig.DEBUG) {
			Log.e("Mobi", "doWork()");
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			setupChannel();
		}

		Context ctx = this.getApplicationContext();
		Data input = getInputData();
		String title = input.getString("TITLE");
		String message = input.getString("MESSAGE");
		String long_message = input.getString("LONG_MESSAGE");

		if (MobiBuildConfig.DEBUG) {
			Log.e("Mobi", "Firing notification: " + title + "/" + message);
			Log.e("Mobi", "Class: " + getActivityClass().getName());
			Log.e("Mobi", "Icon: " + getNotificationIcon());
		}

		Intent notificationIntent = new Intent(ctx, getActivityClass());

		// Set proper flags
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Request code 0 means notifications for the same activity share one PendingIntent, which
		// FLAG_UPDATE_CURRENT refreshes. FLAG_IMMUTABLE stops the receiver from altering it.
		PendingIntent mPendingNotificationIntent = PendingIntent.getActivity(ctx, 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(),getNotificationChannelID());

		mBuilder.setContentIntent(mPendingNotificationIntent)
				.setSmallIcon(getNotificationIcon())
				.setTicker(message)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentTitle(title)
				.setContentText(message);

		// For long text:
		if (long_message != null && !long_message.equals("")) {
			// The expanded view shows the long text, with the short message as its summary. A null
			// or empty LONG_MESSAGE keeps the plain one-line layout.
			mBuilder.setStyle(new NotificationCompat.BigTextStyle()
					.bigText(long_message)
					.setSummaryText(message));
		}

		Notification notification = mBuilder.build();

		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx);
		notificationManager.notify(getNotificationId(), notification);

		// Indicate whether the work finished successfully with the Result
		return Result.success();
	}

	/**
	 * The base value is 0, and an override supplies the real small icon resource.
	 */
	protected int getNotificationIcon() {
		return 0;
	}

	protected Class<? extends Activity> getActivityClass() {
		return MobiActivity.class;
	}

	/**
	 * A fresh random id on each call makes every notification appear alongside earlier ones
	 * instead of replacing them.
	 */
	int getNotificationId() {
		Random rand = new Random();
		return rand.nextInt();
	}

	void setupChannel() {
		if (MobiBuildConfig.DEBUG) {
			Log.e("Mobi", "Setting notification channel: " + getNotificationChannelID());
		}

		// The channel id also serves as the user-visible channel name, with high importance. The
		// platform keys channels by id, so creating it on every run does not add duplicates.
		NotificationChannel notificationChannel = new NotificationChannel(
				getNotificationChannelID(),
				getNotificationChannelID(),
				NotificationManager.IMPORTANCE_HIGH);

		NotificationManager mgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		if (mgr != null) {
			mgr.createNotificationChannel(notificationChannel);
		}
	}

	/**
	 * The base value is null. Both the builder and the channel use whatever id an override
	 * returns.
	 */
	protected String getNotificationChannelID() {
		return null;
	}

}
