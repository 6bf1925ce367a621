/*
 * Runs CharMapper transforms off the caller's thread on a pool of two threads. A WorkUnit carries
 * a base-36 seed, the data and a callback. submit turns the seed into a 16-bit map number, shifts
 * it by the time since the unit was created, maps the data and reports the result through the
 * callback. startup must run before submit, and shutdown should run last.
 */
package com.quabefen.live4dresults.util;

import com.quabefen.live4dresults.enc.ApiCall;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class CharMapperWorkers {
    /**
     * Stays null until startup runs.
     */
    static ExecutorService executor = null;
    public static void startup() {
        executor = Executors.newFixedThreadPool(2);
    }

    public static void shutdown() throws InterruptedException {
        executor.shutdown();
        // Waits at most 3 seconds; tasks still running after that are neither interrupted nor
        // awaited further.
        executor.awaitTermination(3, TimeUnit.SECONDS);
    }

    public static class WorkUnit {
        String seed;
        String data;
        ApiCall.StringCallback callback;
        long createTime;

        public WorkUnit(String seed, String data, ApiCall.StringCallback callback) {
            this.seed = seed;
            this.data = data;
            this.callback = callback;
            this.createTime = System.currentTimeMillis();
        }
    }

    /** Parses a base-36 seed, optionally prefixed with '-'; other characters are skipped. */
    private static long parseSeed(CharSequence str) {
        // For example, "1a" gives 1*36+10 = 46 and "-z" gives -35. Uppercase letters are skipped,
        // and very long seeds wrap around the long range.
        long result = 0;
        int len = str.length();
        boolean isNeg = false;
        for(int i=0; i<len; i++) {
            int c = str.charAt(i);
            if (c >= '0' && c <= '9') {
                result*=36;
                c = c - '0';
                result += c;
            } else if (c >= 'a' && c <= 'z') {
                result*=36;
                c = c - 'a';
                c = c + 10;
                result += c;
            } else {
                if (i==0 && c=='-') {
                    isNeg=true;
                }
            }
        }
        if (isNeg) {
            result = 0-result;
        }
        return result;
    }
    public static void submit(final WorkUnit workUnit) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    if (workUnit.seed != null) {
                        long num = parseSeed(workUnit.seed) - 86433;
                        // Only the low 16 bits are kept, so mapNum starts between 0 and 65535. For
                        // example, 40000 created 2100 ms earlier is shifted right by 2100>>>10 =
                        // 2, giving 10000.
                        int mapNum = (int) (num & 65535);
                        // The map number is shifted by the elapsed time in ~seconds since the unit was created
                        mapNum = mapNum >>> (int) ((System.currentTimeMillis() - workUnit.createTime) >>> 10);
                        workUnit.callback.success(CharMapper.doMap(mapNum, workUnit.data));
                    } else {
                        // A null seed passes the data through unchanged.
                        workUnit.callback.success(workUnit.data);
                    }
                } catch (Throwable err) {
                    // Any Throwable, whether from parsing or from the mapping, is reported with
                    // code -1.
                    workUnit.callback.failed(-1,  err);
                }
            }
        };
        executor.execute(task);
    }
}
