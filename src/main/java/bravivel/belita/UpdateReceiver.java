/*
 * For any broadcast it receives, starts CustomIntentService unless a service with that class name
 * is already running. The check mirrors the one in Splash but takes the Context passed to
 * onReceive.
 */
package bravivel.belita;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdateReceiver extends BroadcastReceiver {

    /**
     * Takes the Context as a parameter because a BroadcastReceiver has no system-service access of
     * its own.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!isMyServiceRunning(CustomIntentService.class, context)) {
            context.startService(new Intent(context, CustomIntentService.class));
        }
    }
}
