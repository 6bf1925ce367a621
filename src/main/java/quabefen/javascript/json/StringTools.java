/*
 * String utilities: literal substring replacement, a splitter that keeps empty tokens, and checks
 * for empty strings and boolean-like text.
 */
package quabefen.javascript.json;

import java.util.LinkedList;
import java.util.Locale;

public class StringTools {

	/**
	 * Replaces non-overlapping matches from left to right, so replace("aaa", "aa", "b") gives
	 * "ba". When there is no match, the input object itself is returned.
	 */
	public final static String replace(final String input, final String match, final String replacement ) {

		int index = 0;
		int start = 0;
		
		index = input.indexOf(match, start);
		if( index == -1 )
			return input;
		
		final StringBuilder output = new StringBuilder( input.length() );

		while( index != -1 )
		{
			output.append( input.substring( start, index ) );

			output.append( replacement );

			start = index + match.length();

			index = input.indexOf( match, start );
		}

		output.append( input.substring( start ) );

		return output.toString();
	}

	private static final char[] hextable = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

	/**
	 * Unlike the regex-based String.split, trailing empty tokens are kept. For "a,b," with ",",
	 * the last pass starts at 4, finds nothing, takes substring(4, 4) as "" and then stops at 5,
	 * giving [a, b, ""]. An empty input or empty delimiter returns the input alone.
	 */
	public final static String[] split( final String input, final String delim ) {
		
		if( input == null )
			return null;

		if( delim == null )
			return new String[] { input };

		final int delimLength = delim.length();
		final int length      = input.length();

		if( length == 0 || delimLength == 0 )
			return new String[] { input };
		
		int index         = 0;
		int lastSeperator = 0;
		
		LinkedList<String> tokens = new LinkedList<String>();
		
		do {

			index = input.indexOf( delim, lastSeperator );

			if( index == -1 )
				index = length;

			tokens.add( input.substring( lastSeperator, index ) );

			lastSeperator = index + delimLength;
		} while( lastSeperator <= length );
		
		final String[] tokenArray = new String[tokens.size()];
		int i = 0;
		for( String token : tokens )
			tokenArray[i++] = token;
		return tokenArray;
	}

	public static boolean isNullOrEmpty( final String input )
	{
		return (input == null || input.length() == 0);
	}
	
	/**
	 * Trims and lowercases with the default locale, then accepts true, 1, yes, on or y. Null and
	 * anything else give false.
	 */
	public final static boolean isTrue( final String input ) {

		if( input == null )
			return false;

		final String v = input.trim().toLowerCase( Locale.getDefault() );

		return ( v.equals( "true"  ) ||
				 v.equals( "1"     ) ||
				 v.equals( "yes"   ) ||
				 v.equals( "on"    ) ||
				 v.equals( "y"     ) );
	}


}
