/*
 * Searches a dream dictionary held in an app asset for lines containing words from free text,
 * ranked by how many words hit. findMatches tokenizes with splitTerms and filters with
 * isSearchable. It then loads the asset once into the static dictionaryCache and scans every
 * cached line. Once the cache is filled, later calls ignore the lang argument, so clearCache must
 * run before a different asset can be loaded.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class DreamMatcher
{
	private static String[] dictionaryCache;
	
	public static List<DreamResult> findMatches(Context ctx, String lang, String dreamText)
	{
		long t0 = System.currentTimeMillis();

		// split into words and query for each word
		ArrayList<String> tokens0 = new ArrayList<String>();
		splitTerms(dreamText, tokens0);

		String[] tokens = tokens0.toArray(new String[0]);
		ArrayList<String> stokens = new ArrayList<String>(tokens.length);
		for (int i = 0, cnt = tokens.length; i < cnt; ++i)
		{
			String s = tokens[i];
			if (isSearchable(s)){
				// Tokens are capitalized, first char upper and rest lower. Matching below is
				// case-sensitive, so "snake" finds "Snake" in a line but not "snake".
				String foo = Character.toUpperCase(s.charAt(0)) + s.substring(1).toLowerCase(Locale.getDefault());
				stokens.add(foo);
			}
		}
		if (stokens.isEmpty())
		{
			// nothing valid to search
			return new ArrayList<DreamResult>();
		}
		tokens = stokens.toArray(new String[0]);

        // A failed load returns before the cache is set, so the next call retries the asset.
        if (dictionaryCache == null){
            // build from asset
            ArrayList<String> memDict = new ArrayList<String>(10000);
            try
            {
                InputStream is = ctx.getAssets().open(lang);
                BufferedReader br = new BufferedReader(IoUtils.openReader(is, "UTF-8"));
                String line;
                boolean noColon = false;
                StringBuilder sb = new StringBuilder(200);
                // counts non-empty lines only
                int ln = 0;
                while ((line = br.readLine()) != null)
                {
                    line = line.trim();
                    if (line.length() == 0)
                    {
                        continue;
                    }
                    // Only the first non-empty line decides the format. Without a ':' every line
                    // gets a generated key. With one, lines are kept as they are, and any line
                    // lacking ':' is skipped when matching.
                    if ((ln == 0) && (line.indexOf(':') == -1))
                    {
                        noColon = true;
                    }
                    if (noColon)
                    {
                        // The key is the line's index among non-empty lines, zero-padded to four
                        // digits: 7 gives "0007:", 42 gives "0042:" and 1234 stays "1234:". From
                        // 10000 on, keys are longer than four digits.
                        if (ln < 10)
                        {
                            sb.append("000");
                        }
                        else if (ln < 100)
                        {
                            sb.append("00");
                        }
                        else if (ln < 1000)
                        {
                            sb.append("0");
                        }
                        sb.append(ln);
                        sb.append(':');
                        sb.append(line);
                        memDict.add(sb.toString());
                        sb.setLength(0);
                    }
                    else
                    {
                        memDict.add(line);
                    }
                    ln++;
                }

                br.close();
            }
            catch (Throwable t)
            {
                Log.e("DreamNumbers", "Failed to scan dream file " + lang );
                return new ArrayList<DreamResult>();
            }
            dictionaryCache = memDict.toArray(new String[0]);
        }
		
		ArrayList<DreamResult> matches = new ArrayList<DreamResult>(1000);
		for (String line : dictionaryCache)
		{
			int count = 0;
			for (String token : tokens)
			{
				// This is a plain substring test over the whole line, key included. "Cat" also
				// hits "Catch", a numeric token such as "123" can hit the key, and a word repeated
				// in the query counts once per repeat.
				if (line.indexOf(token) != -1)
				{
					++count;
				}
			}
			if (count > 0)
			{
				int ix = line.indexOf(':');
				if (ix != -1)
				{
					DreamResult dr = new DreamResult();
					dr.dream = line.substring(ix + 1);
					dr.number = line.substring(0, ix);
					dr.matchCount = count;
					matches.add(dr);
				}
			}
		}
		
		// Most hits come first; ties fall back to case-sensitive ordering of the dream text.
		Collections.sort(matches, new Comparator<DreamResult>() {
			@Override
			public int compare(DreamResult a, DreamResult b)
			{
				int aa = a.matchCount;
				int bb = b.matchCount;
				if (aa > bb)
				{
					return -1;
				}
				else if (aa < bb)
				{
					return 1;
				}
				else
				{
                    return a.dream.compareTo(b.dream);
				}
			}
		});
		
		long t1 = System.currentTimeMillis();
		
		Log.d("DreamNumbers", "Find matches took " + (t1 - t0) + " ms");
		return matches;
	}
	
	private static boolean isSearchable(String t)
	{
		int length = t.length();
		for (int i = 0; i < length; ++i)
		{
			char c = t.charAt(i);
			// Any character outside printable ASCII makes the token searchable, so single
			// non-ASCII characters from splitTerms are kept. Pure ASCII tokens need three or more
			// chars: "of" is dropped and "cat" kept.
			if (c < 32 || c > 127)
			{
				return true;
			}
		}
		return length >= 3;
	}
	
	public static void splitTerms(String dream, ArrayList<String> terms)
	{
		// Splits on runs of whitespace, commas and hyphens. A leading separator yields an empty
		// first piece, which is skipped below.
		String[] tokens = dream.split("[\\s,-]+");
		for (String w : tokens)
		{
			int len = w.length();
			if (len == 0)
			{
				continue;
			}
			int j = 0;
			int i;
			for (i = 0; i < len; ++i)
			{
				char c = w.charAt(i);
				// char is unsigned, so this keeps ASCII runs together and emits every other
				// character as its own term: "caféx" gives "caf", "é", "x".
				if (c >= 0 && c <= 127)
				{
					continue;
				}
				if (i > j)
				{
					terms.add(w.substring(j, i));
				}
				terms.add(Character.toString(c));
				j = i + 1;
			}
			if (i > j)
			{
				terms.add(w.substring(j, i));
			}
		}
	}
	
	public static void clearCache()
	{
		dictionaryCache = null;
	}
}
