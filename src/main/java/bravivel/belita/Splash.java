/*
 * Shows the splash layout and starts CustomIntentService unless it is already among the running
 * services. A background thread then waits three seconds and opens PrivacyPolicy with
 * callerActivity "Splash", so the policy screen takes its first-run path. The splash activity
 * finishes after that.
 */
package bravivel.belita;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Splash extends Activity {

    /**
     * Matches by fully qualified class name across every running service; Integer.MAX_VALUE sets
     * no limit on how many are listed.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        if (!isMyServiceRunning(CustomIntentService.class)) {
            startService(new Intent(this, CustomIntentService.class));
        }
        // thread for displaying the SplashScreen
        Thread timerThread = new Thread(){
            public void run(){
                try{
                    sleep(3000);
                }catch(Exception e){
                } finally {
                    Intent intent = new Intent(Splash.this,PrivacyPolicy.class);
                    Bundle b = new Bundle();
                    // Any value other than "MainActivity" makes PrivacyPolicy check for a saved
                    // postal code before showing the policy.
                    b.putString("callerActivity", "Splash");
                    intent.putExtras(b);
                    startActivity(intent);
                    finish();
                }
            }
        };
        timerThread.start();
    }
}
