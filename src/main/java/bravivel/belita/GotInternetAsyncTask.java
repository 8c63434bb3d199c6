/*
 * Reports in the background whether the device is online and the check endpoint answers with a
 * non-empty first line. It first asks ConnectivityManager for an active, connected network and
 * returns false without any request if there is none. Otherwise it reads one line from the server
 * and returns true only if that line is non-empty.
 */
package bravivel.belita;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.net.URL;
import java.util.Scanner;

public class GotInternetAsyncTask extends AsyncTask<String, Integer, Boolean> {
    private Context context;

    public GotInternetAsyncTask(Context context){
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(String... sUrl) {

        Boolean result = false; // presumed offline

        // validate internet connection
        Boolean gotInternet = false;

        ConnectivityManager cm =
                (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so the null test comes
        // before isConnected.
        boolean isConnected = (activeNetwork != null && activeNetwork.isConnected());
        try {

            if ( isConnected == false ){

                gotInternet = false;
            }
            else{

                gotInternet = true;
            }
        }
        catch (Exception e){

            result = false;
            return result;
        }

        if ( gotInternet == false ){

            result = false;
            return result;
        }
        else{ // device is connected to internet

            try {

                // read the first line from the server
                String promotions_app_check_url = "http://www.supermarket.example/promotions-app-check/";
                URL url = new URL(promotions_app_check_url);
                Scanner s = new Scanner(url.openStream());
                String server_dates_types;
                try {
                    server_dates_types = s.nextLine();
                } finally {
                    s.close();
                }

                // An empty first line counts as offline. A response with no lines at all makes
                // nextLine throw, which also gives false.
                if ( server_dates_types.equals("") ){

                    // website is offline
                    result = false;
                    return result;
                }
                else{
                    result = true;
                }
            }
            catch (Exception e){

                result = false;
                return result;
            }
        }
        return result;
    }
}
