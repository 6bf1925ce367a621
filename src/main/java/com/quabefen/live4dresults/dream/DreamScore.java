/*
 * Holds one dream search hit: the dream text, its number string and its match score.
 */
package com.quabefen.live4dresults.dream;

public class DreamScore {
	public String dream;
	public String numbers;
	public int score;
}
