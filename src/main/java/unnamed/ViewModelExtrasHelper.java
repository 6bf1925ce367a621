/*
 * Returns the shared empty CreationExtras instance for any factory, ignoring the argument, so the
 * result never holds any extras.
 */
package unnamed;

import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.viewmodel.CreationExtras;

import org.jetbrains.annotations.NotNull;

public final class ViewModelExtrasHelper {
    @NotNull
    public static CreationExtras defaultCreationExtras(HasDefaultViewModelProviderFactory factory) {
        return CreationExtras.Empty.INSTANCE;
    }
}
