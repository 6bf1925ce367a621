/*
 * Wakes the app on a weekly timetable of evening times to fetch the latest draw results in the
 * background. A static scheduler picks the next listed time after now, adds a random delay of up
 * to ten minutes, and registers an alarm that starts this service. Each start takes a partial wake
 * lock, asks the result provider for the latest results, and schedules the following alarm, so the
 * chain continues only while each run reaches scheduleNextPoll. The wake lock is created lazily
 * and is shared by the fetch callbacks and a one-minute fallback release.
 */
package com.quabefen.live4dresults.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.quabefen.live4dresults.Initializer;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Random;

import unnamed.AppLogger;
import unnamed.AppUtils;
import unnamed.DrawResult;
import unnamed.FetchReason;
import unnamed.MainHandlerUtil;
import unnamed.ResultProvider;

public class PollerService extends Service {
	
	/**
	 * Partial wake lock created on first use by peekWakeLock. It is held from the start of a poll
	 * until the fetch callback or the one-minute fallback releases it.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * Creates the wake lock under the service's monitor so concurrent callers get the same
	 * instance; later calls return the cached one.
	 */
	private final PowerManager.WakeLock peekWakeLock() {
		synchronized (this) {
			if (wakeLock == null) {
				PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "4DAPP:POLLER");
			}
		}
		return wakeLock;
	}

	// before 10 minutes is added
	private final static String[] triggerSchedules = {
		"18:50,19:20,19:45,19:55,20:10,20:20",  // Sunday
		"18:50,19:15,19:30,20:00,20:20,22:30",  // Monday
		"19:00,19:20,19:45,19:55,20:10,20:20",  // Tuesday
		"18:50,19:45,19:55,20:10,20:20",  		// Wednesday
		"19:00,19:15,19:30,20:00,20:20,22:30",  // Thursday
		"19:00,20:00,20:20",  	  			 	// Friday
		"18:50,19:20,19:45,19:55,20:10,20:20",  // Saturday
	};

	/**
	 * Seeded from the wall clock. scheduleNextPoll synchronizes on this shared instance before
	 * drawing from it.
	 */
	private static Random random = new Random(System.currentTimeMillis());

	/**
	 * Walks forward from now, one day at a time for at most seven days, and returns the first
	 * listed time strictly later than the current instant in epoch millis, or 0 if none is found.
	 * Example: on a Friday at 19:30, the Friday entry 19:00 is not later, so 20:00 is returned. At
	 * Friday 20:30 every Friday entry has passed, so the calendar moves to Saturday midnight and
	 * returns Saturday 18:50.
	 */
	private static long computeNextTriggerTime() {

		Calendar calendar = Calendar.getInstance();
		long curTimeMillis = calendar.getTimeInMillis();

		// search for a max of 7 days
		for (int index = 0; index < 7; index++) {
			// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), which matches the order of the
			// schedule array.
			int day = calendar.get(Calendar.DAY_OF_WEEK) - 1; // sunday is 1 so we need to shift to 0 for indexing
			String dayHours = triggerSchedules[day];
			if (dayHours != null && dayHours.length() > 0) {
				// Each entry must be "HH:MM". parseInt throws on malformed text, and
				// scheduleNextPoll catches that.
				List<String> timesToTrigger = AppUtils.splitOn(',', dayHours);
				int size = timesToTrigger.size();
				for (int i = 0; i < size; i++) {
					String item = timesToTrigger.get(i).trim();
					List<String> hm = AppUtils.splitOn(':', item);
					calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm.get(0)));
					calendar.set(Calendar.MINUTE, Integer.parseInt(hm.get(1)));
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);

					// if this time is later than cur time, use it
					long timeInMillis = calendar.getTimeInMillis();
					// The check is strictly later, so a time equal to now is skipped.
					if (timeInMillis > curTimeMillis) {
						return timeInMillis;
					}
				}
			}

			// next day
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			// Zeroing the time and then adding a day lets the next pass scan that day from its
			// first entry. The day of week is read again on each pass, and add rolls the month and
			// year as needed.
			calendar.add(Calendar.DATE, 1);
		}

		// no trigger time found
		return 0;
	}


    /**
     * Computes the next trigger, adds jitter, and registers a wake-up alarm that starts this
     * service; nothing is registered when no trigger is found. The same request code and explicit
     * intent give an equal PendingIntent each time, so AlarmManager replaces any earlier alarm
     * instead of stacking a second one.
     */
    public static void scheduleNextPoll(Context context) {
        try {
			long nextTime = computeNextTriggerTime();
			if (nextTime != 0) {
				// add a random delay to prevent obvious collision
				synchronized (random) {
					// randomly add up to 10 minutes
					nextTime += random.nextInt(10 * 60 * 1000);
				}

				// report this
				Log.d("4DAPP:POLLER", "Next trigger time : " + nextTime + " : " + new Date(nextTime).toString());

				// define our intent
				PendingIntent operation = PendingIntent.getService(context, 0, new Intent(context, PollerService.class),  PendingIntent.FLAG_IMMUTABLE);

				// create our alarm manager
				AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

				// api 31 and newer
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					// inexact alarm that still fires while idle
					alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextTime, operation);

				}
				// api 23 and newer with doze
				else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// On API 23 to 30 the alarm is exact and may still fire during Doze.
					alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextTime, operation);
				}
				else {
					// older apis
					alarmManager.set(AlarmManager.RTC_WAKEUP, nextTime, operation);
				}
			}
        }
		catch (Throwable t) {
        	// Any failure, including a timetable parse error, is logged and leaves no new alarm,
        	// so polling resumes only when scheduleNextPoll is called again.
        	Log.e("4DAPP:POLLER", "Failed to register poller alarm", t);
		}
    }

	/**
	 * Releases the shared lock only while it is held, so the fetch callback and the timed fallback
	 * can both run without a release error. Exceptions are swallowed.
	 */
	private synchronized void releaseWakeLock() {
		try {
			PowerManager.WakeLock l = peekWakeLock();
			if (l.isHeld()) {
				l.release();
			}
		}
		catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Each alarm start runs one poll: re-initialize, hold the wake lock, start the asynchronous
	 * fetch, and queue the next alarm. The method returns while the lock is still held.
	 * START_NOT_STICKY keeps the system from restarting the service after it is killed; the next
	 * run comes from the alarm set here.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// reinit
		try { Initializer.startup(this); } catch (Throwable e) { AppLogger.logError("4DAPP:POLLER", "PollerService failed to init", e); }

		// acquire our wake lock
		peekWakeLock().acquire();

		// safety... release the wake lock after 1 minute
		MainHandlerUtil.postMainDelayed(new Runnable() {
			@Override
			public void run() {

				// reinit
				try {
					// If both the init and the logging of its failure throw, the runnable returns
					// before the release step.
					Initializer.startup(PollerService.this);
				} catch (Throwable e) {
					try {
						AppLogger.logError("4DAPP:POLLER", "PollerService2 failed to init", e);
					} catch (Exception e2) {
						return;
					}
				}

				try {
					// release
					synchronized (this) {
						// Uses the same held check as releaseWakeLock, so this does nothing if a
						// fetch callback has already released the lock.
						PowerManager.WakeLock l = peekWakeLock();
						if (l.isHeld()) {
							l.release();
						}
					}
				} catch (Exception e) {
					// ignore
				}
			}
		}, 60000);

		// Both outcomes only release the wake lock; the fetched results are not used here.
		ResultProvider.getInstance(this).fetchLatestResults(FetchReason.BACKGROUND_POLLER, new ResultProvider.ResultRequestCallback() {
			@Override
			public void onSuccess(Collection<DrawResult> results) {
				releaseWakeLock();
			}

			@Override
			public void onFailure(Throwable e) {
				releaseWakeLock();
			}
		});

		// schedule our next time
		scheduleNextPoll(getApplicationContext());

		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound; any bind attempt throws.
		throw new UnsupportedOperationException("Not yet implemented");
	}
}
