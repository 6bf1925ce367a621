package unnamed;

import com.google.common.collect.RowSortedTable;

import java.util.Map;
import java.util.Set;

/**
 * Utility methods for {@link RowSortedTable}.
 */
public final class TableViews<R, C, V> {

    /**
     * Returns the set of row keys in the given table.
     */
    public static Set rowKeys(RowSortedTable table) {
        // Both methods return live views of the table, so later changes to the table show through.
        return table.rowKeySet();
    }

    /**
     * Returns a view that associates each row key with the corresponding map from column keys to values.
     */
    public static Map rowMap(RowSortedTable table) {
        return table.rowMap();
    }
}
