package unnamed;

/**
 * One dictionary hit. dream holds the text after the first ':' and number the text before it.
 * matchCount is the number of search tokens found in the line.
 */
public class DreamResult
{
	public String dream;
	public String number;
	public int matchCount;
}
