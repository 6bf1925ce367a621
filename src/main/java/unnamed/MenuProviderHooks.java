/*
 * Both methods are empty: they ignore the provider and the menu and change nothing.
 */
package unnamed;

import android.view.Menu;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;

public final class MenuProviderHooks {
    public static void createMenu(MenuProvider provider, @NonNull Menu menu) {
    }

    public static void prepareMenu(MenuProvider provider, @NonNull Menu menu) {
    }
}
