/*
 * Reports whether the app can currently show notifications, using a different check per Android
 * version. On API 33 and above only the POST_NOTIFICATIONS runtime permission is checked. On API
 * 26 to 32 notifications must be enabled for the app and no channel may be blocked. Older versions
 * use the compat app-level check.
 */
package unnamed;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public class NotificationPermissions
{
	public static boolean isNotificationEnabled(Context ctx)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Anything other than PERMISSION_DENIED counts as allowed; channel blocking is not
			// examined on this path.
			return ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_DENIED;
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			if (!notificationManager.areNotificationsEnabled()) {
				return false;
			}

			for (NotificationChannel channel : notificationManager.getNotificationChannels()) {
				// A single blocked channel makes the whole result false, even when other channels
				// are active.
				if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
					return false;
				}
			}

			return true;
		}
		else {
			return NotificationManagerCompat.from(ctx).areNotificationsEnabled();
		}
	}
}
