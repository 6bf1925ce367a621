/*
 * Logs checkpoints with the milliseconds since the previous call; the first gap counts from the
 * epoch, because the stored time starts at 0.
 */
package unnamed;

import android.util.Log;

import java.util.concurrent.atomic.AtomicLong;

public class PerfLogger
{
	private static AtomicLong lastTimestamp = new AtomicLong();
	
	public synchronized static void logElapsed(String checkpoint)
	{
		long t = System.currentTimeMillis();
		Log.d("XPerf", checkpoint + " @ " + t + " [" + (t - lastTimestamp.getAndSet(t)) + "ms elapsed]");
	}
}
