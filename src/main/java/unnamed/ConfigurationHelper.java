/*
 * Writes a color mode straight into the given Configuration's colorMode field, changing that
 * object in place.
 */
package unnamed;

import android.content.res.Configuration;

public final class ConfigurationHelper
{
    public static void setColorMode(Configuration self, int colorMode)
    {
        self.colorMode = colorMode;
    }
}
