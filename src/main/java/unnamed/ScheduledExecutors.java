package unnamed;

import com.google.common.util.concurrent.ListeningScheduledExecutorService;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Utility methods for common uses of {@link ListeningScheduledExecutorService}.
 */
public final class ScheduledExecutors {

    /**
     * Schedules a {@code Runnable}.
     */
    public static ScheduledFuture schedule(
            ListeningScheduledExecutorService executor, Runnable runnable,
            long delay, TimeUnit unit) {
        // Returns the executor's own future, so cancelling it cancels the scheduled task.
        return executor.schedule(runnable, delay, unit);
    }

    /**
     * Schedules a {@code Callable}.
     */
    public static ScheduledFuture scheduleCallable(
            ListeningScheduledExecutorService executor, Callable callable,
            long delay, TimeUnit unit) {
        return executor.schedule(callable, delay, unit);
    }

    /**
     * Schedules repeated task execution at a fixed rate.
     */
    public static ScheduledFuture scheduleAtFixedRate(
            ListeningScheduledExecutorService executor, Runnable runnable,
            long initialDelay, long delay, TimeUnit unit) {
        // delay is the period between start times; a run that overruns delays later runs rather
        // than overlapping them.
        return executor.scheduleAtFixedRate(runnable, initialDelay, delay, unit);
    }

    /**
     * Schedules repeated task execution with a fixed delay between completions.
     */
    public static ScheduledFuture scheduleWithFixedDelay(
            ListeningScheduledExecutorService executor, Runnable runnable,
            long initialDelay, long delay, TimeUnit unit) {
        // Here the delay counts from the end of one run to the start of the next.
        return executor.scheduleWithFixedDelay(runnable, initialDelay, delay, unit);
    }
}
