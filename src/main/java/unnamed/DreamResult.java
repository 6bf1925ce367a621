package unnamed;

/**
 * One dictionary hit. numbers holds the text after the first ':' and id the text before it.
 * matchCount is the number of search tokens found in the line.
 */
public class DreamResult
{
	public String numbers;
	public String id;
	public int matchCount;
}
