package bravivel.belita;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CustomServiceAsyncTaskFlyer extends AsyncTask<String, Integer, Boolean> {
    private Context context;

    public CustomServiceAsyncTaskFlyer(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(String... sUrl) {

        Boolean serviceReturn = false;
        Boolean foundError = false;

        try {

            // To check if is necessary to erase the flyer files
            SharedPreferences settings = context.getSharedPreferences("bravivel.belita.BraviVelBelitaSupermercados", Context.MODE_PRIVATE);
            Boolean physicalFlyerFinished = settings.getBoolean("FlyerComplete",false);
            if(!physicalFlyerFinished)
                deleteFolder(); // remove all files and update the shared preferences

            // Read the server flyer dates
            java.net.URL url = new java.net.URL("http://www.shop.example/flyer-app-check/");
            java.util.Scanner s = new java.util.Scanner(url.openStream());

            // Read the server flyer dates and the types of files
            String serverDatesTypes;
            try {
                serverDatesTypes = s.nextLine();
            } finally {
                s.close();
            }

            // Read the server flyer dates
            String serverDatesString = serverDatesTypes.split("-")[0];

            // Put the server flyer dates into an array of string
            String[] serverDatesArrayString = serverDatesString.split(",");

            // Put the server flyer dates into an array
            int[] serverDatesArrayInteger = new int[serverDatesArrayString.length];
            for(int i = 0;i< serverDatesArrayString.length;i++)
            {
                serverDatesArrayInteger[i] = Integer.parseInt(serverDatesArrayString[i]);
            }

            // Read the server flyer types
            String serverTypesString = serverDatesTypes.split("-")[1];

            // Put the server flyer types into an array of string
            String[] serverTypesArrayString = serverTypesString.split(",");

            // Open the shared preferences, to get the local flyer dates
            settings = context.getSharedPreferences("bravivel.belita.BraviVelBelitaSupermercados", Context.MODE_PRIVATE);

            // Get the flyer dates
            String localDatesString = settings.getString("FlyerDates",""); // if key doesnt exists, return empty string

            // Put the local flyer dates into an array
            int[] localDatesArrayInteger;
            if(!localDatesString.equals(""))
            {
                String[] localDatesArrayString = localDatesString.split(",");
                localDatesArrayInteger = new int[localDatesArrayString.length];
                if(localDatesArrayInteger.length>0)
                    for(int i=0; i < localDatesArrayString.length;i++)
                {
                    localDatesArrayInteger[i] =  Integer.parseInt(localDatesArrayString[i]);
                }
            }
            else // shared preference key did not exist
            {
                localDatesArrayInteger = new int[0]; // nothing in the array
            }

            // See if the dates changed
            // whether the number of dates have changed
            if(serverDatesArrayInteger.length != localDatesArrayInteger.length)
            {
                // Delete the previous files
                deleteFolder();
                foundError = true; // for deleteFolder

                // Update the local dates
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("FlyerDates", serverDatesString);
                editor.commit();

                // set the flyer complete flag
                boolean flyerCompleted = false;

                // download the necessary files
                for(int i=0; i<serverDatesArrayInteger.length;i++)
                {
                    flyerCompleted = downloadFile("http://www.shop.example/resources/img/folheto" + (i + 1) + "." + serverTypesArrayString[i], "folheto" + (i + 1) + "." + serverTypesArrayString[i]);
                    if(!flyerCompleted) {
                        deleteFolder();
                        break;
                    }
                }

                // see if needs to set the flyer complete flag
                if(flyerCompleted)
                {
                    // update the sharedpreferences
                    settings = context.getSharedPreferences("bravivel.belita.BraviVelBelitaSupermercados", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor2 = settings.edit();
                    editor2.putBoolean("FlyerComplete", true);
                    editor2.commit();

                    serviceReturn = true;
                } /* end inside if */

            } /* end most outside if */

            // whether the number of dates have not changed
            // need to compare each single date
            else {

                // Compare each date
                int numDatesDif = 0;
                for(int i=0; i<serverDatesArrayInteger.length;i++)
                {
                    if(serverDatesArrayInteger[i] != localDatesArrayInteger[i])
                    {
                        numDatesDif++;
                    } /* end if */
                } /* end for loop */

                // if any date is different
                if(numDatesDif>0)
                {
                    // Delete the previous files
                    deleteFolder();
                    foundError = true; // for deleteFolder

                    // Update the local dates
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("FlyerDates", serverDatesString);
                    editor.commit();

                    // set the flyer complete flag
                    boolean flyerCompleted = false;

                    // download the necessary files
                    for(int i=0; i<serverDatesArrayInteger.length;i++)
                    {
                        flyerCompleted = downloadFile("http://www.shop.example/resources/img/folheto" + (i + 1) + "." + serverTypesArrayString[i], "folheto" + (i + 1) + "." + serverTypesArrayString[i]);
                        if(!flyerCompleted) {
                            deleteFolder();
                            break;
                        }
                    }

                    // see if needs to set the flyer complete flag
                    if(flyerCompleted)
                    {
                        // update the sharedpreferences
                        settings = context.getSharedPreferences("bravivel.belita.BraviVelBelitaSupermercados", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor2 = settings.edit();
                        editor2.putBoolean("FlyerComplete", true);
                        editor2.commit();

                        serviceReturn = true;
                    } /* end inside if */

                } /* end if */

            } /* end else */

        }
        catch(Exception e)
        {
            if(foundError)
                deleteFolder();
        }

        return serviceReturn;

    } /* end doInBackground */

    // methods to download the necessary files from the server, with given name
    private boolean downloadFile(String urlToDownload, String fileName)
    {
        String folder = "flyer";

        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        boolean result = true;
        try {
            File mydir = context.getDir(folder, Context.MODE_PRIVATE);
            File outFile = new File(mydir, fileName);
            File outParent = outFile.getCanonicalFile().getParentFile();
            if (outParent == null || !outParent.equals(mydir.getCanonicalFile()))
                return false;

            URL url = new URL(urlToDownload);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return false;

            // download the file
            input = connection.getInputStream();
            output = new FileOutputStream(outFile);

            byte data[] = new byte[4096];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            result = false;
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (Exception ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }
        return result;

    } /* end downloadFile */

    // methods to delete all flyer files in the folder 'folder' and to reset the local dates
    private void deleteFolder()
    {
        String folder = "flyer";

        // Reset the "FlyerDates" to no dates
        // Update the local dates
        SharedPreferences settings = context.getSharedPreferences("bravivel.belita.BraviVelBelitaSupermercados", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("FlyerDates", "");
        editor.commit();

        // update the flyer complete flag
        SharedPreferences settings2 = context.getSharedPreferences("bravivel.belita.BraviVelBelitaSupermercados", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor3 = settings2.edit();
        editor3.putBoolean("FlyerComplete",false);
        editor3.commit();

        File mydir = context.getDir(folder, Context.MODE_PRIVATE);
        String[] children = mydir.list();
        for (int i = 0; i < children.length; i++)
        {

            // delete all internal related files
            File f = new File(mydir,children[i]);
            f.delete();

        } /* end for loop */
    } /* end deleteFolder */

} /* end CustomServiceAsyncTask class */
