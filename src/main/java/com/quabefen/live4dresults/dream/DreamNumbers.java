package com.quabefen.live4dresults.dream;

import android.content.Context;
import android.util.Log;

import com.quabefen.live4dresults.util.IOTools;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class DreamNumbers {
	private static String[] lines;

	private static boolean isAcceptableSearchWord(String s) {
		int len = s.length();
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			if (c < 0x20 || c > 0x7F) {
				// Non-ASCII (e.g. CJK) or control character
				return true;
			}
		}
		return len >= 3;
	}

	// Split the given text into words; every non-ASCII character becomes a
	// word of its own
	public static void splitIntoWords(String input, ArrayList<String> words) {
		for (String s : input.split("")) {
			int len = s.length();
			if (len == 0) {
				continue;
			}
			int start = 0;
			int i;
			for (i = 0; i < len; i++) {
				char c = s.charAt(i);
				if (c < 0 || c > 127) {
					// Not usually English, split it into words
					if (i > start) {
						words.add(s.substring(start, i));
					}
					words.add(Character.toString(c));
					start = i + 1;
				}
			}
			if (i > start) {
				words.add(s.substring(start, i));
			}
		}
	}

	public static void clearCache() {
		lines = null;
	}

	public static List<DreamScore> findMatches(Context context, String filename, String inputWord) {
		long t1 = System.currentTimeMillis();
		ArrayList<String> words = new ArrayList<String>();
		splitIntoWords(inputWord, words);
		String[] searchWords = words.toArray(new String[0]);

		// Filter out short words that could be useless
		ArrayList<String> acceptableSearchWords = new ArrayList<String>(searchWords.length);
		for (String searchWord : searchWords) {
			if (isAcceptableSearchWord(searchWord)) {
				// Make it have only first letter capitalized
				char fl = Character.toUpperCase(searchWord.charAt(0));
				String rest = searchWord.substring(1).toLowerCase(Locale.getDefault());
				acceptableSearchWords.add(fl + rest);
			}
		}
		if (acceptableSearchWords.isEmpty()) {
			// No words to search for
			return new ArrayList<DreamScore>();
		}
		searchWords = acceptableSearchWords.toArray(new String[0]);

		if (lines == null) {
			ArrayList<String> al = new ArrayList<String>(10000);
			try {
				BufferedReader br = new BufferedReader(
						IOTools.getTextReader(context.getAssets().open(filename), "UTF-8"));
				String line;
				int header = 0;
				// If the first line has no colon, the lines carry no number
				// prefix and the row number is used instead
				boolean hasnoheader = false;
				StringBuilder sb = new StringBuilder(200);
				for (;;) {
					line = br.readLine();
					if (line == null) {
						break;
					}
					line = line.trim();
					if (line.length() == 0) {
						continue;
					}
					// Check for header on first line
					if (header == 0 && line.indexOf(':') == -1) {
						// No header
						hasnoheader = true;
					}
					if (hasnoheader) {
						// Prefix row number, zero-padded to 4 digits
						if (header < 10) {
							sb.append("000");
						} else if (header < 100) {
							sb.append("00");
						} else if (header < 1000) {
							sb.append("0");
						}
						sb.append(header);
						sb.append(':');
						sb.append(line);
						al.add(sb.toString());
						sb.setLength(0);
					} else {
						al.add(line);
					}
					header++;
				}
				br.close();
			} catch (Throwable e) {
				// Failed to read the file. Will return empty matches
				Log.e("DreamNumbers", "Failed to scan dream file " + filename);
				return new ArrayList<DreamScore>();
			}
			lines = al.toArray(new String[0]);
		}

		// Go through each line counting up how many matches it has for the list
		// of search words given

		ArrayList<DreamScore> matches = new ArrayList<DreamScore>(1000);
		for (String line : lines) {
			int match = 0;
			for (String searchWord : searchWords) {
				if (line.indexOf(searchWord) != -1) {
					match++;
				}
			}
			if (match > 0) {
				int j = line.indexOf(':');
				if (j != -1) {
					DreamScore ds = new DreamScore();
					ds.dream = line.substring(j + 1);
					ds.numbers = line.substring(0, j);
					ds.score = match;
					matches.add(ds);
				}
			}
		}

		Collections.sort(matches, new Comparator<DreamScore>() {
			@Override
			public int compare(DreamScore lhs, DreamScore rhs) {
				if (lhs.score > rhs.score) {
					return -1;
				}
				if (lhs.score < rhs.score) {
					return 1;
				}
				return lhs.dream.compareTo(rhs.dream);
			}
		});
		Log.d("DreamNumbers", "Find matches took " + (System.currentTimeMillis() - t1) + "");
		return matches;
	}

}
