/*
 * Static helper that returns the values view of a Guava BiMap, untyped.
 */
package unnamed;

import com.google.common.collect.BiMap;

import java.util.Collection;

public final class BiMaps<K, V> {

    public static  Collection valuesOf(BiMap map) {
        return map.values();
    }
}
