/*
 * Checks the server's mail count off the main thread and reports any change. doInBackground reads
 * the saved URL, the decrypted cookie, the last stored count and the notification options from the
 * "roundcube" preferences, then fetches the new count and compares it with the stored one. A
 * changed count is broadcast to the widget, set on the badge, and then either raises a
 * notification or clears the existing ones. A count of -100 or below is handled as an error: the
 * service is cancelled, an error notification is shown and the stored count is reset to 0. Every
 * notification shown is also sent as an intent to an external service.
 */
package jalneria.roundcube;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

class MailCheckTask extends AsyncTask<Void, Void, Void> {

	/**
	 * Must be assigned before the task executes, because every method dereferences it.
	 */
	public Context context;
	/**
	 * Holds the stored count until the fetch succeeds, then the new count; saveMailCount writes
	 * whatever it holds at that moment.
	 */
	private Integer mailCount;

	private void showNotification(String title, String text, String url,
			boolean playSound, String sound) {
		// With an empty url, tapping the notification opens the main activity; otherwise it opens
		// the url with a view intent.
		Intent intent = url.length() == 0 ? new Intent(context,
				roundcubeActivity.class) : new Intent(Intent.ACTION_VIEW,
				Uri.parse(url));
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				intent, 0);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
				context);
		notificationBuilder.setContentTitle(title);
		notificationBuilder.setContentText(text);
		notificationBuilder.setSmallIcon(R.drawable.ic_stat_ic_notification);
		notificationBuilder.setContentIntent(contentIntent);
		notificationBuilder.setAutoCancel(true);

		notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

		Uri notifySound;

		// An empty setting picks the system default notification sound, the literal text "null"
		// picks no sound, and any other value is parsed as a sound URI.
		switch (sound) {
		case "":
			notifySound = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			break;
		case "null":
			notifySound = null;
			break;
		default:
			notifySound = Uri.parse(sound);
		}

		if (playSound)
			notificationBuilder.setSound(notifySound);

		Notification notification = notificationBuilder.build();
		NotificationManager notificationManager = (NotificationManager) this.context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Every call uses the same id, so each new notification replaces the previous one; an
		// error notice overwrites a count notice.
		notificationManager.notify(R.string.app_name, notification);

		sendUpdateToService(title, text);
	}

	private void sendUpdateToService(String title, String text) {
		Intent intent = new Intent();
		// The explicit component means the intent goes only to that package's service.
		intent.setComponent(new ComponentName("jalneria.rc.sw2",
				"jalneria.rc.sw2.MyExtensionService"));
		intent.setAction("jalneria.rc.sw2.INTENT_ACTION_SEND");
		intent.putExtra("name", title);
		intent.putExtra("message", text);
		this.context.startService(intent);
	}

	private void saveMailCount() {
		SharedPreferences prefs = this.context.getSharedPreferences("roundcube", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("service_mcount", this.mailCount);
		editor.apply();
	}

	protected Void doInBackground (Void... params)
	{
		SharedPreferences prefs = this.context.getSharedPreferences("roundcube", Context.MODE_PRIVATE);
		String url = prefs.getString("service_url","");
		String cookie = RoundcubeSupport.decrypt(this.context, "ENCRYPTION_KEY_PLACEHOLDER", prefs.getString("service_cookie", Settings2.cookie), false);
		this.mailCount = prefs.getInt("service_mcount", 0);
		String accountName = prefs.getString("service_account_name", "");
		Boolean repeat = prefs.getBoolean("repeat_notification", Settings2.repeatNotification);
		boolean playSound = prefs.getBoolean("play_notification_sound", Settings2.playNotificationSound);
		String soundUrl = prefs.getString("notification_sound", Settings2.notificationSound);
		RoundcubeSupport.logDebug("httpPostTask.count.before." + Integer.toString(this.mailCount) + ", url=" + url);
		PostResult post = RoundcubeSupport.fetchMessageCount(url, cookie);
		RoundcubeSupport.logDebug("httpPostTask.count.after." + Integer.toString(post.count));
		// The running MyService is stopped once the fetch has returned.
		this.context.stopService(new Intent(this.context, MyService.class));

		boolean updateRequired = false;
		boolean notify = false;

		// Counts from -1 to -99 change nothing here: the stored count stays, and no widget update
		// or notification follows.
		if (post.count >= 0) {
			// Example: stored 3 and fetched 5 with repeat off gives update and notify; fetched 2
			// gives update without notify, so notifications are cleared; fetched 3 gives neither
			// unless repeat is on.
			updateRequired = (post.count != this.mailCount) || repeat;
			notify = (post.count > this.mailCount) || repeat;
			this.mailCount = post.count;
			saveMailCount();
		}
		if (accountName.length() > 0) accountName = " (" + accountName + ")";

		if (updateRequired) {
			// tell the widget:
			Intent i = new Intent("jalneria.rc.UPDATE_WIDGET");
			i.putExtra("mcount", this.mailCount);
			this.context.sendBroadcast(i);
			RoundcubeSupport.updateBadge(this.context, this.mailCount);
			// A fetched count of zero never notifies, even with repeat on; that case clears the
			// notifications instead.
			if (notify && post.count>0)
				showNotification(this.context.getString(R.string.app_name) + " (" + Integer.toString(post.count) + ")" + accountName,
						Integer.toString(post.count) + " " + this.context.getString(R.string.notify_msg), "", playSound, soundUrl);
			else
				RoundcubeSupport.clearNotifications(this.context);
		}

		// This block and the update block above cannot both run, because updateRequired is only
		// set when the count is zero or more.
		if (post.count <= -100) {
			RoundcubeSupport.cancelService(this.context);
			showNotification(this.context.getString(R.string.app_name) + accountName,
					Integer.toString(post.count) + ": " + this.context.getString(R.string.notify_error) + ": " + post.message, "",
					playSound, soundUrl);
			this.mailCount = 0;
			saveMailCount();
		}
		return null;
	}
}
