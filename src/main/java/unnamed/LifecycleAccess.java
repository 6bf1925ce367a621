/*
 * Static accessor that returns a LifecycleRegistryOwner's Lifecycle by calling its getLifecycle.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistryOwner;

public final class LifecycleAccess {
    @NonNull
    public static Lifecycle lifecycleOf(LifecycleRegistryOwner obj) {
        return obj.getLifecycle();
    }
}
