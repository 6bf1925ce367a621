/*
 * Plain holder for a watched number, its prizes text and its permutation flag.
 */
package com.quabefen.live4dresults.util;

public class WatchedNumber {
    public String number;
    public String prizes;
    public boolean permutations;
}
