/*
 * Handles any broadcast it receives by stopping the background service and then starting it again
 * when enabled; on boot completion a start also needs launch-on-boot plus either the cached pro
 * flag or the freeload setting.
 */
package eu.chainfire.recently;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Settings settings = Settings.getInstance(context);

        // The stop is queued before any start, so the service handles it first.
        BackgroundService.stop(context);

        boolean start = settings.enabledSetting.getValue();
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            start = start && settings.launchOnBootSetting.getValue();
            start = start && (settings.haveProCachedSetting.getValue() || settings.freeloadSetting.getValue());
        }
        if (start) {
            BackgroundService.start(context);
        }
    }
}
