package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

/**
 * Gives an activity a base context whose resources use the app's chosen language.
 */
public class LocaleHelper {
    /**
     * Returns a context whose configuration carries the given language, built the way
     * AppUtils.setLocale builds its configuration. A null or empty language leaves the context
     * as it is.
     */
    public static Context wrapContext(Context base, String language) {
        if (language == null || language.isEmpty()) {
            return base;
        }
        Configuration config = new Configuration(base.getResources().getConfiguration());
        Locale locale = new Locale(language);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            AppUtils.setConfigLocale(config, locale);
        } else {
            AppUtils.setLegacyLocale(config, locale);
        }
        return base.createConfigurationContext(config);
    }
}
