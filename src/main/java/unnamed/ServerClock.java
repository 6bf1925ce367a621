/*
 * Keeps a singleton offset between local and server time so that getCurrentTime and getCurrentDate
 * follow the server's clock. getInstance loads the offset stored in State, and setServerTime
 * updates it from each server timestamp and persists large enough changes back to State.
 */
package unnamed;

import com.quabefen.live4dresults.Settings;
import com.quabefen.live4dresults.State;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class ServerClock
{
	/**
	 * SimpleDateFormat is not thread-safe, which is why getCurrentDate is synchronized; the date
	 * uses the device's default time zone.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	/**
	 * When true, server times are still recorded in reportedOffset but no longer move timeOffset.
	 */
	private boolean offsetLocked = false;

	/** Time difference between local and server time **/
	private final AtomicLong timeOffset = new AtomicLong(0);
	private final AtomicLong reportedOffset = new AtomicLong(0);

	private static ServerClock instance;

	public static synchronized ServerClock getInstance() {
		if (instance == null) {
			instance = new ServerClock();
			instance.loadOffset();
		}
		return instance;
	}

	public synchronized String getCurrentDate() {
		return dateFormat.format(new Date(getCurrentTime()));
	}

	public void loadOffset() {
		State state = State.getInstance();
		if (state != null) {
			timeOffset.set(state.getTimeOffset());
		}
	}

	public void setServerTime(long serverTime)
	{
		// Positive when the server is ahead; for example, a server time of 1,002,000 with a local
		// time of 1,000,000 gives 2000 ms.
		long diff = serverTime - System.currentTimeMillis();
		reportedOffset.set(diff);

		if (offsetLocked) {
			return;
		}

		timeOffset.set(diff);

		State state = State.getInstance();
		if (state != null)
		{
			long change = Math.abs(diff - state.getTimeOffset());
			if (Settings.safeIsDevMode()) {
				AppUtils.showToastAsync("TimeDiff:" + change, false);
			}

			// Differences are compared with the persisted offset, not the in-memory one. Over 5
			// minutes, the stored timestamps are cleared as well as saved; between 1 second and 5
			// minutes, for example a 2000 ms drift, the offset is only saved.
			if (change > 5*60*1000) {
				state.clearTimestamps();
			}

			if (change > 1*1000) {
				state.setTimeOffset(diff);
				state.save();
			}
		}
	}

	public long getCurrentTime() {
		return System.currentTimeMillis() + timeOffset.get();
	}
}
