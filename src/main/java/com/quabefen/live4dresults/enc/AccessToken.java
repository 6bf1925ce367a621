/*
 * Builds access tokens by handing a timestamp and a fresh random int, with the application
 * context, to a native routine; the static block fills the lookup tables and seeds the shared
 * generator once, at class load.
 */
package com.quabefen.live4dresults.enc;

import com.quabefen.live4dresults.Initializer;
import com.quabefen.live4dresults.Native;

import java.util.Random;

public class AccessToken {
	private static int[] fwdmap = {};
	private static int[] revmap = new int[32];
	private static int[] xorvals;
	private static Random rnd;

	static {
		// Build the inverse of fwdmap
		for (int i = 0; i < 32; i++) {
			revmap[fwdmap[i]] = i;
		}
		xorvals = new int[] {};
		rnd = new Random(System.currentTimeMillis());
	}

	public static String createAccessToken(long serverTimestamp) {
		int rand = rnd.nextInt();
		return Native.cat(Initializer.getApplicationContext(), serverTimestamp, rand);
	}
}
