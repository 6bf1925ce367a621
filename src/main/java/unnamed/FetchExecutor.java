/*
 * Runs fetch callbacks on a two-thread pool that initExecutor creates. initExecutor must run
 * before fetch, post and shutdown, since executor starts null. fetch either passes the text
 * through or decrypts it via NativeCipher, and reports through the callback.
 */
package unnamed;

import com.quabefen.live4dresults.Settings;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool manager for fetch requests.
 */
public class FetchExecutor
{
	static ExecutorService executor;
	
	public static void shutdown() throws InterruptedException
	{
		// Waits up to three seconds for queued tasks without interrupting them.
		executor.shutdown();
		executor.awaitTermination(3L, TimeUnit.SECONDS);
	}
	
	public static void fetch(final FetchRequest r)
	{
		Runnable task = new Runnable() {
			@Override
			public void run()
			{
				try
				{
					if (r.seed != null)
					{
						// key comes from the seed, shifted by the request's age in ~seconds
						long key = NativeCipher.parseBase36(r.seed) - 86433L;
						// The key's low 16 bits shift right by elapsed ms divided by 1024: under
						// 1024 ms no shift, 2048–3071 ms a shift of two. Java uses only the
						// count's low five bits.
						r.callback.onSuccess(NativeCipher.decrypt(((int) key & 65535)
								>>> ((int) (System.currentTimeMillis() - r.createdAt >>> 10)), r.text));
					}
					else
					{
						r.callback.onSuccess(r.text);
					}
				}
				catch (Throwable t)
				{
					r.callback.onError(-1, t);
				}
			}
		};
		
		// In dev mode the task runs on the caller's thread instead of the pool.
		if (Settings.safeIsDevMode())
		{
			task.run();
		}
		else
		{
			executor.execute(task);
		}
	}

	/**
	 * Runs the task on the fetch pool, off the caller's thread.
	 */
	public static void post(Runnable task)
	{
		executor.execute(task);
	}

    public static void initExecutor() {
        executor = Executors.newFixedThreadPool(2);
    }

    public static class FetchRequest {
        String seed;
        String text;
        ApiRequest.StringCallback callback;
        long createdAt;

        public FetchRequest(String seed, String text, ApiRequest.StringCallback callback) {
            this.seed = seed;
            this.text = text;
            this.callback = callback;
            this.createdAt = System.currentTimeMillis();
        }
    }
}
