package unnamed;

import com.quabefen.live4dresults.Initializer;
import com.quabefen.live4dresults.Native;

/**
 * Wraps a char table obtained from Native.bmap for one key. It needs
 * Initializer.getApplicationContext() to be ready both at construction and at every transform
 * call.
 */
public class NativeCipher
{
	private char[] table;
	
	public NativeCipher(int key)
	{
		this.table = Native.bmap(Initializer.getApplicationContext(), key);
	}
	
	public static String decrypt(int key, String in)
	{
		// toCharArray gives a fresh array, so the in-place transform never touches the caller's
		// string. The result is read back from that same array.
		char[] a = in.toCharArray();
		NativeCipher c = new NativeCipher(key);
		c.transform(a);
		return new String(a);
	}

    /**
     * Parses a string as a {@code long} in base 36.
     * <p/>
     * The characters 0-9 are the digits 0 - 9 and the characters a-z the digits 10 - 35; any other
     * character is skipped. If the first character is the ASCII minus sign ('-'), the result is negated.
     *
     * @param string a base 36 representation of a {@code long}.
     * @return the {@code long} value represented by the string.
     */
	public static long parseBase36(CharSequence string) {
	    // For example, "z" gives 35, "10" gives 36 and "-1a" gives -46. An empty string gives 0.
	    final int naturalRadix = 36;    // 0-9 and a-z
	    final int asciiOffset = '0';
	    // This equals -87, so 'a' maps to 10 and 'z' maps to 35. Upper-case letters fall into the
	    // skip branch.
	    final int letterOffset = 10 - 'a';
	    
	    boolean negative = false;
	    long result = 0;
	    for (int i = 0, length = string.length(); i < length; i++) {
	      int digit = string.charAt(i);
	      // Long multiplication wraps silently, so more than about 12 significant digits overflow
	      // without an error.
	      long next = result * naturalRadix;
	      if (digit >= '0' && digit <= '9') {
	        next += digit - asciiOffset;
	      } else if (digit >= 'a' && digit <= 'z') {
	        next += digit + letterOffset;
	      } else {
	        // A '-' only negates in the first position. Anywhere else it is skipped like any other
	        // character.
	        if (i == 0 && digit == '-') {
	          negative = true;
	          continue;
	        } else {
	          continue;
	        }
	      }

	      result = next;
	    }

	    return negative ? 0 - result : result;
	  }
	
	public final void transform(char[] buf)
	{
		Native.cry(Initializer.getApplicationContext(), buf, this.table);
	}
}
