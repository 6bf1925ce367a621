/*
 * Produces an encoded string for a numeric key by pairing it with a fresh random nonce and the
 * application context, then passing all three to Native.cat.
 */
package unnamed;

import com.quabefen.live4dresults.Initializer;
import com.quabefen.live4dresults.Native;

import java.util.Random;

public class NativeKeys
{
    private static int[] permutation = new int[]{ 15, 29, 18, 23, 3, 21, 1, 6, 30, 4, 24, 14, 26, 20, 17, 22,
                                                  8, 12, 31, 10, 19, 25, 27, 11, 0, 16, 5, 13, 28, 9, 2, 7 };
    private static int[] inversePermutation = new int[32];

    /**
     * Fills inversePermutation so that inversePermutation[permutation[i]] equals i, which needs
     * permutation to list each index 0 to 31 once.
     */
    static
    {
        for (int i = 0; i < 32; i++)
        {
            inversePermutation[permutation[i]] = i;
        }
    }

    private static int[] keys = new int[]{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    private static Random random = new Random(System.currentTimeMillis());

    public static String encode(long key)
    {
        int nonce = random.nextInt();
        return Native.cat(Initializer.getApplicationContext(), key, nonce);
    }
}
