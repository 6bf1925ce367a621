/*
 * Static string helpers: truthiness parsing, literal replacement, splitting that keeps empty
 * fields, URL encoding, and null-aware equality and emptiness checks. Each one is independent and
 * keeps no state.
 */
package unnamed;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

public class StringUtils
{
	private final static char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

	/**
	 * Matching is case-insensitive after trimming, so " Yes " and "ON" are true; any other text,
	 * including null, is false.
	 */
	public final static boolean isTruthy(String val)
	{
		if (val == null) {
			return false;
		}

		val = val.trim().toLowerCase(Locale.getDefault());

		return
			val.equals("true") || val.equals("1") || val.equals("yes") || val.equals("on") || val.equals("y");
	}

	/**
	 * Replaces literal text, not a regex, left to right without overlaps; for example, "aaa" with
	 * key "aa" becomes one replacement followed by "a".
	 */
	public final static String replaceAll(String theString, String key, String replaceWith)
	{
		int idx = theString.indexOf(key, 0);
		if (idx == -1) {
			return theString;    //Just return the original string
		}

		StringBuilder sb = new StringBuilder(theString.length());
		int pos = 0;
		int keyLen = key.length();
		// Each pass copies the text before the match plus the replacement, then resumes after the
		// matched key.
		while (idx != -1) {
			sb.append(theString.substring(pos, idx)).append(replaceWith);
			pos = idx + keyLen;
			idx = theString.indexOf(key, pos);
		}
		sb.append(theString.substring(pos));
		return sb.toString();

	}

	/**
	 * Unlike String.split, this keeps every empty field, including trailing ones, and treats the
	 * delimiter as literal text.
	 */
	public static final String[] split(String text, String delimiter)
	{
		if (text == null) {
			return null;
		}
		else if (delimiter == null) {
			return new String[] {text};
		}

		int delimiterLen = delimiter.length();
		int itemStart = 0;

		int textLen = text.length();
		// Empty text yields a one-element array holding "", not an empty array.
		if (textLen == 0 || delimiterLen == 0) {
			return new String[] {text};
		}

		LinkedList<String> items = new LinkedList<>();
		do {
			int position = text.indexOf(delimiter, itemStart);
			if (position == -1) {
				position = textLen;
			}
			items.add(text.substring(itemStart, position));

			// Example with "a,,b," and ",": the items come out as "a", "", "b", and a final ""
			// when itemStart reaches 5, the text length, before the loop exits.
			itemStart = position + delimiterLen;
		} while (itemStart <= textLen);

		String[] itemArray = new String[items.size()];
		int k = 0;
		Iterator<String> iterator = items.iterator();
		while (iterator.hasNext()) {
			itemArray[k++] = iterator.next();
		}

		return itemArray;
	}

	public static String urlEncode(String text)
	{
		if (text == null) {
			return null;
		}

		try {
			// Form encoding, so spaces become '+'; if encoding throws, the input is returned as
			// given.
			text = URLEncoder.encode(text, "utf-8");
		}
		catch (Throwable ex) {}

		return text;
	}

	public static boolean equalsSafe(String a, String b)
	{
		if (a == null) {
			return b == null;
		}
		else if (b == null) {
			return false;
		}
		else {
			return a.equals(b);
		}
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
