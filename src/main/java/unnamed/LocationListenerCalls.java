/*
 * Static helpers that forward events to a LocationListenerCompat. Only notifyLocationsChanged does
 * anything: it passes each location on in list order. The provider-enabled, provider-disabled,
 * status and status-code methods have empty bodies, so calling them has no effect.
 */
package unnamed;

import android.location.Location;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.location.LocationListenerCompat;

import java.util.List;

public final class LocationListenerCalls {
    /**
     * Delivers each location of the list to the listener, one at a time.
     */
    public static void notifyLocationsChanged(LocationListenerCompat locationListenerCompat,
            @NonNull List locations) {
        // The size is read once, so the list must not change during the loop. Each element is cast
        // to Location, so any other type throws ClassCastException.
        int size = locations.size();
        for (int i = 0; i < size; i++) {
            locationListenerCompat.onLocationChanged((Location) locations.get(i));
        }
    }

    public static void notifyProviderEnabled(LocationListenerCompat locationListenerCompat,
            @NonNull String provider) {
    }

    public static void notifyProviderDisabled(LocationListenerCompat receiver,
            @NonNull String provider) {
    }

    public static void notifyStatusChanged(LocationListenerCompat locationListenerCompat,
            @NonNull String provider, int status, @Nullable Bundle extras) {
    }

    public static void notifyStatusCode(LocationListenerCompat receiver, int what) {
    }
}
