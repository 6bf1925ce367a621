/*
 * Transforms strings through native code. The constructor fetches a char map for a number, and
 * decrypt has Native.cry rewrite a char array in place with that map; doMap applies this to one
 * string.
 */
package com.quabefen.live4dresults.util;

import com.quabefen.live4dresults.Initializer;
import com.quabefen.live4dresults.Native;

public class CharMapper {
    private char[] map;
    public static String doMap(int mapNum, String result) {
        char chars[] = result.toCharArray();
        new CharMapper(mapNum).decrypt(chars);
        return new String(chars);
    }
    public CharMapper(int num) {
        this.map = Native.bmap( Initializer.getApplicationContext(), num);
    }

    public final void decrypt(char[] chars) {
        Native.cry( Initializer.getApplicationContext(), chars, this.map);
    }
}
