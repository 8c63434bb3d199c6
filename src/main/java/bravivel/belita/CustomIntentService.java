package bravivel.belita;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import java.util.Calendar;
import java.util.Locale;

public class CustomIntentService extends IntentService
{

    public CustomIntentService() {
        super(CustomIntentService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Got Internet?
        if(gotInternet())
        {
            // Update work
            updateWork();
        } /* end if */

        // Restart timer
       setAlarm();

    } /* end onHandleIntent */

    // To update what wes need
    private void updateWork()
    {

        ///////////////// To send the postal code to the server

        try {
            SharedPreferences settings = getApplicationContext().getSharedPreferences("bravivel.belita.BraviVelBelitaSupermercados", Context.MODE_PRIVATE);

            // Get the postal code
            String postalCode = settings.getString("PostalCode", "");

            // Check if the postal code is blank
            if(!postalCode.equals(""))
            {

                // Check if email was already sent
                boolean emailSent = settings.getBoolean("EmailSent", false);
                if(!emailSent) {

                    // Build the email body and subject
                    final String mail_subject = "Código Postal inserido na App Android Belita";
                    final String mail_body = "Código Postal: " + postalCode + System.getProperty("line.separator") + System.getProperty("line.separator") + "======Informações sobre o equipamento======" + System.getProperty("line.separator") + getDeviceInfo();

                    // Send the email
                    boolean result = new SendMailAsyncTask(getApplicationContext()).execute(new String[]{mail_subject, mail_body, "codigopostal@shop.example"}).get();

                    if(result) {
                        // Update the sharedpreferences so that it dont send the email more than once
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("EmailSent", true);
                        editor.commit();
                    } /* end if */

                } /* end if */
            }
        }
        catch (Exception e){}

        ///////////////// To check if there is a new promotion

        // Check flyer updates
        try{
            Boolean returnValue = new CustomServiceAsyncTaskFlyer(getApplicationContext()).execute(new String[]{""}).get();
            if(returnValue)
            {
                // Display notification to update
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("es")) {
                    notification("Nuevo folleto disponible!" + System.getProperty("line.separator") + "Verlo ahora!");
                } /* end if */
                else {
                    notification("Novo folheto disponível!" + System.getProperty("line.separator") + "Consulte-o já!");
                } /* end else */
            } /* end if */
        }
        catch(Exception e){
            // Do nothing
        }

        // Check promotions updates
        try{
            Boolean returnValue = new CustomServiceAsyncTaskPromotions(getApplicationContext()).execute(new String[]{""}).get();
            if(returnValue)
            {
                // Display notification to update
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("es")) {
                    notification("Nuevas promociones disponibles!" + System.getProperty("line.separator") + "Ver ahora!");
                } /* end if */
                else {
                    notification("Novas promoções disponíveis!" + System.getProperty("line.separator") + "Consulte já!");
                } /* end else */
            } /* end if */
        }
        catch(Exception e){
            // Do nothing
        }

    } /* end updateWork */

    // To get the device info
    private String getDeviceInfo() {

        String android_version = android.os.Build.VERSION.RELEASE;
        String model = android.os.Build.MODEL;
        String brand = android.os.Build.BRAND;
        String language = Locale.getDefault().getLanguage();

        // get the device id
        String deviceId="";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            deviceId=Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        else {
            TelephonyManager mngr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if(mngr.getDeviceId()!=null)
                deviceId=mngr.getDeviceId();
            else
                deviceId=Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        String deviceInfo = "Marca: " + brand + System.getProperty("line.separator") + "Modelo: " + model + System.getProperty("line.separator") + "Android: " + android_version + System.getProperty("line.separator") + "ID: " + deviceId + System.getProperty("line.separator") + "Língua: " + language;

        return deviceInfo;

    } /* end getDeviceInfo */

    // To show a notification
    private void notification(String message) {

        int uniqueId = (int) System.currentTimeMillis();

        Intent intent = new Intent(this, Splash.class); //Return activity
        PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, 0);

        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle("Belita Supermercados")
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pIntent)
                .setAutoCancel(true).build();

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(uniqueId, notification);

    } /* end notification */

    // To restart the service
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent restartService = new Intent(getApplicationContext(), this.getClass());
        restartService.setPackage(getPackageName());
        PendingIntent restartServicePI = PendingIntent.getService(getApplicationContext(), 1, restartService, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePI);
    }

    // To see if needs Internet
    private boolean gotInternet() {

        // Verify that is connected to internet
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean isConnected = netInfo != null && netInfo.isConnected();

        // Verify that is connected to the servers
        boolean connectedToServer = false;
        if(isConnected)
        {
            try {

                java.net.URL url = new java.net.URL("http://www.shop.example/promotions-app-check/");
                java.util.Scanner s = new java.util.Scanner(url.openStream());

                // Read the server promotion and flyer dates, and the types of files
                String serverDatesTypes;
                try {
                    serverDatesTypes = s.nextLine();
                } finally {
                    s.close();
                }

                if(!serverDatesTypes.equals(""))
                {
                    connectedToServer = true;
                } /* end if */

            }
            catch(Exception e)
            {
                // Do nothing
            } /* end catch */
        }

        return connectedToServer;

    }

    // Set the new alarm timer
    private void setAlarm()
    {

        // To change timer time here
        // Get the AlarmManager Service
        Intent myIntent = new Intent(getApplicationContext(), UpdateReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, myIntent, 0);
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        // For repeat alarms
        Calendar cal = Calendar.getInstance();

        // start 4 hours from now
        cal.add(Calendar.SECOND, 4 * 3600);
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);


    } /* end setAlarm */

} /* end intentService */
