/*
 * Schedules four wake-up alarms at 1, 3, 7 and 15 days from now. Each alarm broadcasts to
 * ReminderReceiver with a message text, some of them built from the game model's progress.
 */
package com.britevo.stayinline;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class ReminderLauncher {

	private AlarmManager alarmManager;
	private final static long SECOND = 1000;
	private final static long MINUTE = SECOND*60;
	private final static long HOUR = MINUTE*60;
	private final static long DAY = HOUR*24;
	private Context context;

	public ReminderLauncher(Context context)
	{
		this.context = context;
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
	
	public void setReminders(GameModel model) {
		Intent intent = new Intent(context, ReminderReceiver.class);		
		alarmManager.cancel(PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT));

		int unlockScore = model.unlockScore(model.nextSegmentToUnlock);
		// The first reminder reports unlockScore minus this difference between progress and score
		// as the remaining distance.
		int localScore = model.currentProgress() - model.score();
		
		setReminder(DAY, 0, String.format("Keep going, only %d mm more to unlock new level", unlockScore - localScore));
		setReminder(DAY*3, 1, "Others are beating your score - show them you're better!");
		setReminder(DAY*7, 2, String.format("%d levels unlocked, %d more to go", model.unlockedSegments.size(), model.lockedSegments.size()));
		setReminder(DAY*15, 3, "Come back, new levels are waiting for you!");
	}
	
	private void setReminder(long delta, int idx, String text) {
		long time = System.currentTimeMillis();
		time += delta;
		
		Intent intent = new Intent(context, ReminderReceiver.class);
		intent.putExtra("message", text);

		// Each reminder uses its own request code, 0 to 3. Reusing a code with FLAG_UPDATE_CURRENT
		// replaces that pending intent's message extra, and setting an alarm for an equal pending
		// intent replaces its earlier alarm, so calling setReminders again reschedules the alarms
		// rather than duplicating them.
		alarmManager.set(AlarmManager.RTC_WAKEUP, time, 
				PendingIntent.getBroadcast(context.getApplicationContext(), idx, intent, 
						PendingIntent.FLAG_UPDATE_CURRENT));
	}
}
