/*
 * Two main-thread static hooks, each taking a back-stack listener, a fragment and a flag. Both
 * methods have empty bodies, so calling them changes nothing.
 */
package unnamed;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public final class FragmentBackStackListeners {
    @MainThread
    public static void onBackStackPushed(FragmentManager.OnBackStackChangedListener obj,
            @NonNull Fragment f, boolean canBeHandled) {
    }

    @MainThread
    public static void onBackStackPopped(FragmentManager.OnBackStackChangedListener obj,
            @NonNull Fragment f, boolean hasPop) {
    }
}
