/*
 * Syncs promotion images and texts from a server into the app's private storage, running as a
 * background task whose Boolean result is true only when a full download finished. doInBackground
 * reads a check line of dates and file types and compares the dates with those saved under
 * PromotionsDates. When the count or any value differs, it wipes local data through deleteFolder,
 * fetches each image with downloadFile, then fetches and packs the texts. The PromotionsComplete
 * flag is set only after all images and the texts are stored, and a false flag makes the next run
 * wipe first. All three methods share one preferences file and the promotions directory.
 */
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
import java.util.Locale;
import java.util.Scanner;

public class CustomServiceAsyncTaskPromotions extends AsyncTask<String, Integer, Boolean> {

    /**
     * Used for the shared preferences file and the private promotions directory throughout the
     * task.
     */
    private Context context;

    public CustomServiceAsyncTaskPromotions(Context context){
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(String... sUrl) {

        // result stays false unless the texts step completes, so false also means nothing changed.
        // criticalError records that old data was already wiped, so an exception after that point
        // wipes again.
        Boolean result = false;
        Boolean criticalError = false;
        try {

            SharedPreferences complete_settings = this.context.getSharedPreferences(
                    "bravivel.belita.BraviVelBelitaSupermercados", Context.MODE_PRIVATE);
            Boolean promotionsComplete = complete_settings.getBoolean("PromotionsComplete", false);
            // An earlier run that did not finish leaves PromotionsComplete false. Wiping here also
            // empties PromotionsDates, so the count check below sees zero local dates and forces a
            // full download.
            if ( promotionsComplete == false ){

                this.deleteFolder();

            }

            String language = Locale.getDefault().getLanguage();

            // read dates from server and convert to an array of integers
            String promotions_app_check_url = "";
            // A Spanish locale selects the es check endpoint; any other language uses the default
            // one.
            if ( language.equalsIgnoreCase("es") ){
                promotions_app_check_url = "http://www.supermarket.example/promotions-app-check-es/";
            }
            else{
                promotions_app_check_url = "http://www.supermarket.example/promotions-app-check/";
            }
            URL url = new URL(promotions_app_check_url);
            // Only the first line of the response is read. A response with no lines makes nextLine
            // throw into the outer catch, which returns false.
            Scanner s = new Scanner(url.openStream());
            String server_dates_types;
            try {
                server_dates_types = s.nextLine();
            } finally {
                s.close();
            }
            // The line holds comma-separated integer dates, a hyphen, then comma-separated file
            // extensions. For example "3,5-jpg,png" gives dates [3,5] and types [jpg,png]. A
            // non-integer date or a missing hyphen throws into the outer catch.
            String server_dates_string = server_dates_types.split("-")[0];
            String[] server_dates_array_string = server_dates_string.split(",");
            int[] server_dates_array_integer = new int[server_dates_array_string.length];
            for ( int i = 0; i < server_dates_array_string.length; i++ ){

                server_dates_array_integer[i] = Integer.parseInt(server_dates_array_string[i]);
            }
            // Types are matched to dates by index, so each date needs an extension at the same
            // position for its image URL.
            String server_types_string = server_dates_types.split("-")[1];
            String[] server_types_array_string = server_types_string.split(",");

            // read content of local storage
            SharedPreferences settings = this.context.getSharedPreferences(
                    "bravivel.belita.BraviVelBelitaSupermercados", Context.MODE_PRIVATE);
            String local_dates_string = settings.getString("PromotionsDates", "");

            // convert to array of integers
            int[] local_dates_array_integer;
            // An empty stored string maps to zero dates, because splitting it would give one empty
            // element that parseInt rejects.
            if ( local_dates_string.isEmpty() ){
                local_dates_array_integer = new int[0];
            }
            else{
                String[] local_dates_array_string = local_dates_string.split(",");
                local_dates_array_integer = new int[local_dates_array_string.length];
                if ( local_dates_array_integer.length > 0 ){
                    for ( int i = 0; i < local_dates_array_string.length; i++ ){

                        local_dates_array_integer[i] = Integer.parseInt(local_dates_array_string[i]);
                    }
                }
            }

            // different number of dates
            if ( server_dates_array_integer.length != local_dates_array_integer.length ){

                this.deleteFolder();

                criticalError = true;

                // then it should download every image
                // save the string of server dates in the settings
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("PromotionsDates", server_dates_string);
                editor.commit();

                // now existing photos in local storage were deleted and shared preferences was updated.

                boolean sucessDownload = false;
                // Image i is fetched from a URL numbered i+1 with extension types[i] and saved as
                // promocoes<i+1>.<type>. For example, index 0 with type jpg becomes
                // promocoes1.jpg.
                for ( int i = 0; i < server_dates_array_integer.length; i++ ){

                    int i_plus_1 = i + 1;
                    if ( language.equalsIgnoreCase("es") ){

                        sucessDownload = this.downloadFile("http://www.supermarket.example/resources/img/promocoes_es" + i_plus_1 + "." + server_types_array_string[i],
                                "promocoes" + i_plus_1 + "." + server_types_array_string[i]);
                    }
                    else{

                        sucessDownload = this.downloadFile("http://www.supermarket.example/resources/img/promocoes" + i_plus_1 + "." + server_types_array_string[i],
                                "promocoes" + i_plus_1 + "." + server_types_array_string[i]);
                    }
                    // The first failed image wipes everything and stops the loop. sucessDownload
                    // stays false, so the texts step below is skipped.
                    if ( sucessDownload == false ){

                        // something went wrong downloading the images
                        this.deleteFolder();

                        // leave here, do not continue unnecessarily
                        break;
                    }
                }

                // only download text if every image was downloaded
                if ( sucessDownload == true ){

                    try{
                        String url_texts_promocoes = "";
                        if ( language.equalsIgnoreCase("es") ){
                            url_texts_promocoes = "http://www.supermarket.example/resources/texts/promocoes_es.txt";
                        }
                        else{
                            url_texts_promocoes = "http://www.supermarket.example/resources/texts/promocoes.txt";
                        }
                        URL url_texts = new URL(url_texts_promocoes);
                        // Any £ and § are stripped from each line so the two can act as
                        // separators. A £ follows the first and second line of each group of three
                        // and a § follows the third, so lines A, B, C, D become A£B£C§D£.
                        Scanner s_texts = new Scanner(url_texts.openStream());
                        int counter_texts = 1;
                        StringBuilder concat_texts = new StringBuilder();
                        while (s_texts.hasNext()) {
                            String text_temp = s_texts.nextLine();
                            text_temp = text_temp.replace("£", "");
                            text_temp = text_temp.replace("§", "");
                            concat_texts.append(text_temp);
                            // every third line closes a record, the others are separated by fields
                            if ( counter_texts % 3 == 0 ){
                                concat_texts.append("§");
                            }
                            else{
                                concat_texts.append("£");
                            }
                            counter_texts++;
                        }
                        s_texts.close();
                        String texts_promocoes = concat_texts.toString();
                        SharedPreferences.Editor editor_texts = settings.edit();
                        // The packed texts go under PromotionsText, replacing the value that
                        // deleteFolder cleared.
                        editor_texts.putString("PromotionsText", texts_promocoes);
                        editor_texts.commit();

                        // IMPORTANT! Set the promotions download complete
                        String preference = "PromotionsComplete";
                        // The flag is written last, so any exception earlier leaves it false and
                        // the next run wipes and starts over.
                        SharedPreferences complete_settings_2 = this.context.getSharedPreferences("bravivel.belita.BraviVelBelitaSupermercados", Context.MODE_PRIVATE);
                        SharedPreferences.Editor complete_editor_2 = complete_settings_2.edit();
                        complete_editor_2.putBoolean(preference, true);
                        complete_editor_2.commit();

                        result = true;
                    }
                    catch (Exception u){

                        // something went wrong downloading the texts
                        this.deleteFolder();
                    }
                }
            }
            else{ // same number of dates

                // Reached only when both lists have the same length, so reading the local list by
                // the server index stays in bounds.
                int different_dates = 0;
                for ( int i = 0; i < server_dates_array_integer.length; i++ ){

                    if ( server_dates_array_integer[i] != local_dates_array_integer[i] ){

                        different_dates = different_dates + 1;
                    }
                }

                // there are different dates
                if ( different_dates > 0 ){

                    this.deleteFolder();

                    criticalError = true;

                    // then it should download every image
                    // save the string of server dates in the settings
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("PromotionsDates", server_dates_string);
                    editor.commit();

                    // now existing photos in local storage were deleted and shared preferences was updated.

                    boolean sucessDownload = false;
                    for ( int i = 0; i < server_dates_array_integer.length; i++ ){

                        int i_plus_1 = i + 1;
                        if ( language.equalsIgnoreCase("es") ){

                            sucessDownload = this.downloadFile("http://www.supermarket.example/resources/img/promocoes_es" + i_plus_1 + "." + server_types_array_string[i],
                                    "promocoes" + i_plus_1 + "." + server_types_array_string[i]);
                        }
                        else{

                            sucessDownload = this.downloadFile("http://www.supermarket.example/resources/img/promocoes" + i_plus_1 + "." + server_types_array_string[i],
                                    "promocoes" + i_plus_1 + "." + server_types_array_string[i]);
                        }
                        if ( sucessDownload == false ){

                            // something went wrong downloading the images
                            this.deleteFolder();

                            // leave here, do not continue unnecessarily
                            break;
                        }
                    }

                    // only download text if every image was downloaded
                    if ( sucessDownload == true ){

                        try{
                            String url_texts_promocoes = "";
                            if ( language.equalsIgnoreCase("es") ){
                                url_texts_promocoes = "http://www.supermarket.example/resources/texts/promocoes_es.txt";
                            }
                            else{
                                url_texts_promocoes = "http://www.supermarket.example/resources/texts/promocoes.txt";
                            }
                            URL url_texts = new URL(url_texts_promocoes);
                            Scanner s_texts = new Scanner(url_texts.openStream());
                            int counter_texts = 1;
                            StringBuilder concat_texts = new StringBuilder();
                            while (s_texts.hasNext()) {
                                String text_temp = s_texts.nextLine();
                                text_temp = text_temp.replace("£", "");
                                text_temp = text_temp.replace("§", "");
                                concat_texts.append(text_temp);
                                // every third line closes a record, the others are separated by fields
                                if ( counter_texts % 3 == 0 ){
                                    concat_texts.append("§");
                                }
                                else{
                                    concat_texts.append("£");
                                }
                                counter_texts++;
                            }
                            s_texts.close();
                            String texts_promocoes = concat_texts.toString();
                            SharedPreferences.Editor editor_texts = settings.edit();
                            editor_texts.putString("PromotionsText", texts_promocoes);
                            editor_texts.commit();

                            // IMPORTANT! Set the promotions download complete
                            String preference = "PromotionsComplete";
                            SharedPreferences complete_settings_2 = this.context.getSharedPreferences("bravivel.belita.BraviVelBelitaSupermercados", Context.MODE_PRIVATE);
                            SharedPreferences.Editor complete_editor_2 = complete_settings_2.edit();
                            complete_editor_2.putBoolean(preference, true);
                            complete_editor_2.commit();

                            result = true;
                        }
                        catch (Exception u){

                            // something went wrong downloading the texts
                            this.deleteFolder();
                        }
                    }
                }
            }
        }
        catch (Exception e) {

            // An exception after a wipe, in either branch, wipes again so partial files and the
            // freshly saved PromotionsDates are removed. Before any wipe, local data is left as it
            // was.
            if ( criticalError == true ){

                this.deleteFolder();
            }
        }
        return result;
    }

    /**
     * Streams one URL into the private promotions directory under fileName and reports the outcome
     * as a boolean instead of throwing.
     */
    private boolean downloadFile(String fileURL, String fileName) {

        String prefolder = "promotions";

        boolean sucessDownload;
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(fileURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                sucessDownload = false;
                return sucessDownload;
            }
            // download the file
            input = connection.getInputStream();

            // getDir creates the directory if it does not exist yet.
            File mydir = this.context.getDir(prefolder, Context.MODE_PRIVATE);
            File fileWithinMyDir = new File(mydir, fileName);
            String mydirPath = mydir.getCanonicalPath() + File.separator;
            // Comparing canonical paths rejects a fileName that resolves outside the directory,
            // for example one containing ../ segments, because its path would not start with the
            // directory path plus the separator.
            if (!fileWithinMyDir.getCanonicalPath().startsWith(mydirPath)) {
                sucessDownload = false;
                return sucessDownload;
            }

            output = new FileOutputStream(fileWithinMyDir);
            // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
            byte data[] = new byte[4096];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

        } catch (Exception e) {
            sucessDownload = false;
            return sucessDownload;
        } finally {
            // The finally block runs on every return path, including the early false returns.
            // Errors while closing are ignored.
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (Exception ex) {

            }

            if (connection != null) {
                connection.disconnect();
            }
        }

        // Reached only after the whole body was copied without an exception.
        sucessDownload = true;
        return sucessDownload;
    }

    /**
     * Resets everything to a nothing-downloaded state: clears PromotionsDates and PromotionsText,
     * sets PromotionsComplete to false, then deletes each entry in the promotions directory.
     */
    private void deleteFolder() {

        // empty local storage to start download
        String preference = "PromotionsDates";
        String value = "";
        String prefolder = "promotions";
        SharedPreferences settings = this.context.getSharedPreferences(
                "bravivel.belita.BraviVelBelitaSupermercados", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(preference, value);
        // commit writes synchronously, so later reads in doInBackground see the cleared value.
        editor.commit();

        // empty local storage to start download
        preference = "PromotionsText";
        SharedPreferences settings_texts_promotions = this.context.getSharedPreferences(
                "bravivel.belita.BraviVelBelitaSupermercados", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor_texts_promotions = settings_texts_promotions.edit();
        editor_texts_promotions.putString(preference, value);
        editor_texts_promotions.commit();

        // empty local storage to start download
        preference = "PromotionsComplete";
        SharedPreferences complete_settings = this.context.getSharedPreferences("bravivel.belita.BraviVelBelitaSupermercados", Context.MODE_PRIVATE);
        SharedPreferences.Editor complete_editor = complete_settings.edit();
        complete_editor.putBoolean(preference, false);
        complete_editor.commit();

        File mydir = this.context.getDir(prefolder, Context.MODE_PRIVATE);
        String[] children = mydir.list();
        // Only direct entries are deleted; File.delete does not remove a non-empty subdirectory.
        for (int i = 0; i < children.length; i++) {
            new File(mydir, children[i]).delete();
        }
    }
}
