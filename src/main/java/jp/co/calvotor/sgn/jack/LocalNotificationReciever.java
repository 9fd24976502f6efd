/*
 * Posts a local notification from a broadcast, using the title, body and id extras, that opens
 * JackUnityActivity when tapped. On Android O and later it first registers a channel named after
 * the id and builds the notification on that channel. Earlier versions use the builder that takes
 * no channel. The small icon comes from GetSmallIcon's fallback chain.
 */
package jp.co.calvotor.sgn.jack;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

/**
 * The API-26 builder and channel calls are only reached when useChannel is true.
 */
@SuppressLint("NewApi")
public class LocalNotificationReciever extends BroadcastReceiver {

	public static final String TITLE_KEY = "title";
	public static final String BODY_KEY = "body";
	public static final String ID_KEY = "id";
	private final String DEFAULT_TITLE = "Default title";
	private final String DEFAULT_BODY = "Default body";

	public static final String RAW_TYPE = "raw";
	public static final String DRAWABLE_TYPE = "drawable";
	public static final String UNITY_CLASS = "com.unity3d.player.UnityPlayerNativeActivity";
	public static final String PUSH_ICON = "mark_icon";
	public static final String DEFAULT_ICON = "app_icon";
	
	private final String CHANNEL_NAME = "全回復通知機能";
	private final String CHANNEL_DESCRIPTION = "スタミナ/BPが全回復したときの通知です";

	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		// Uses android.util.Log directly, so this is logged even when AppPreference.isDebug is
		// off.
		android.util.Log.d("LocalNotification", "onReceive");
		NotificationManager nm = (NotificationManager)
				context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		String title = intent.getStringExtra(TITLE_KEY);
		String content = intent.getStringExtra(BODY_KEY);
		// With no id extra, 1 is used. A later notification with the same id replaces the one
		// already shown.
		int id = intent.getIntExtra(ID_KEY, 1);
		Resources resource = context.getResources();
		
		Intent returnIntent = new Intent(
				context,
				jp.co.calvotor.sgn.jack.JackUnityActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, returnIntent, 0);

		int smallIcon = GetSmallIcon(context, resource, context.getPackageName());
		
		// Decides both whether a channel is registered and which Notification.Builder constructor
		// is used, so the two stay consistent.
		boolean useChannel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
		// One channel per notification id
		String CHANNEL_ID = "com.sennokanotification_channel_id_" + id;
		if (useChannel) {
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			// Registering a channel whose id already exists does not create a duplicate, so each
			// broadcast for the same id reuses one channel.
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
			channel.setDescription(CHANNEL_DESCRIPTION);
			nm.createNotificationChannel(channel);
		}
		Notification.Builder nb;
		if (useChannel) {
			nb = new Notification.Builder(context, CHANNEL_ID);
		} else {
			nb = new Notification.Builder(context);
		}
		nb.setSmallIcon(smallIcon)
		.setContentTitle(title)
		.setContentText(content)
		.setContentIntent(contentIntent);

		// The id passed to notify is also the channel suffix: id 3 posts on channel "..._3" and
		// replaces any earlier notification 3.
		nm.notify(id, nb.build());
	}

	/**
	 * getIdentifier returns 0 when a resource is missing, so each step runs only if the one before
	 * found nothing. On Lollipop and later it tries mark_icon, then app_icon, then the system
	 * reminder icon. Below Lollipop it tries app_icon, then the application's own icon.
	 */
	private int GetSmallIcon(Context context, Resources resource, String packageName) {
		int smallIcon = 0;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			android.util.Log.d("LocalNotification", "sdk version is upper than lollipop");
			smallIcon = resource.getIdentifier(PUSH_ICON, DRAWABLE_TYPE, packageName);
		}

		if(		smallIcon	==	0		){
			android.util.Log.d("LocalNotification", "icon is empty at first point");
			smallIcon = resource.getIdentifier(DEFAULT_ICON, DRAWABLE_TYPE, packageName);
		}

		if(		smallIcon	==	0		){
			android.util.Log.d("LocalNotification", "icon is still empty at second point");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				smallIcon = android.R.drawable.ic_popup_reminder;
			}else{
				smallIcon = context.getApplicationInfo().icon;
			}
		}
		return smallIcon;
	}

	private boolean nullOrEmpty(String str)
	{
		return str == null || str.isEmpty();
	}
}
