/*
 * One watch-list entry: a key, its comma-separated values and a sortKeys flag.
 */
package unnamed;

public class WatchEntry {
    public String key;
    public String values;
    public boolean sortKeys;
}
