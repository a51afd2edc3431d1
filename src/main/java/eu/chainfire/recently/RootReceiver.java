/*
 * On ACTION_PING, which Root's PingThread sends every five minutes, logs the ping and calls
 * BackgroundService.ping with the receiving context.
 */
package eu.chainfire.recently;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import eu.chainfire.logging.Logger;

public class RootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("eu.chainfire.recently.ACTION_PING")) {
            Logger.log("PING received");
            BackgroundService.ping(context);
        }
    }
}
