/*
 * Schedules a single broadcast to LocalNotificationReciever at a given local date and time,
 * carrying a title, a body and a numeric id. It also clears the notifications this app has posted.
 * The alarm API is chosen by SDK level.
 */
package jp.co.calvotor.sgn.jack;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

@SuppressLint("NewApi") public class LocalNotificationHandler 
{
	
	@SuppressLint("NewApi") public static void scheduleNotification(int year, int month, int day, int hour, int minute, int second, String id, String title, String msg)
	{
		Activity currentActivity = UnityPlayer.currentActivity;
		AlarmManager alarmManager = (AlarmManager)currentActivity.getSystemService(Context.ALARM_SERVICE);
		
		// Create intent.
		Intent intent = new Intent(currentActivity, LocalNotificationReciever.class);
		intent.putExtra(LocalNotificationReciever.TITLE_KEY, title);
		intent.putExtra(LocalNotificationReciever.BODY_KEY, msg);
		// id must parse as an int, or NumberFormatException is thrown before anything is
		// scheduled. The same number is the PendingIntent request code, so scheduling an id again
		// replaces the earlier alarm and its extras.
		intent.putExtra(LocalNotificationReciever.ID_KEY, Integer.parseInt(id));

		// Create pending intent.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(currentActivity, Integer.parseInt(id), intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Create alarm time.
		Calendar date = Calendar.getInstance();
		// The calendar starts at the current moment, so milliseconds come from now. A time already
		// past fires right away.
		date.set(Calendar.YEAR, year); 
		// Calendar months are zero-based, so a month argument of 1 for January becomes 0.
		date.set(Calendar.MONTH, month - 1); 
		date.set(Calendar.DATE, day);
		date.set(Calendar.HOUR_OF_DAY, hour);  
		date.set(Calendar.MINUTE, minute);  
		date.set(Calendar.SECOND, second); 
		
		// API 21 and up use setAlarmClock, which is exact and has no show intent. API 19 and 20
		// use setExact. Older versions use set, which was exact there.
		if(Build.VERSION.SDK_INT >= 21)
			alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(date.getTimeInMillis(), null), pendingIntent);
		else if(Build.VERSION.SDK_INT >= 19)
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(), pendingIntent);
		else
			alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(), pendingIntent);

	}
	
	public static void clearAll()
	{
		NotificationManager notificationManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes notifications already posted; alarms scheduled but not yet fired are not
		// cancelled.
		notificationManager.cancelAll();
	}
}
