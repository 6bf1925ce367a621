/*
 * Passes a content description or tooltip text, null allowed, straight to the SupportMenuItem
 * setter and returns whatever that setter returns.
 */
package unnamed;

import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.internal.view.SupportMenuItem;

public final class MenuItemCompatHelper {
    @NonNull
    public static MenuItem setContentDescriptionCompat(SupportMenuItem item, @Nullable CharSequence description) {
        return item.setContentDescription(description);
    }

    @NonNull
    public static MenuItem setTooltipTextCompat(SupportMenuItem item, @Nullable CharSequence tooltip) {
        return item.setTooltipText(tooltip);
    }
}
