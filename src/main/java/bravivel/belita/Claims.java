/*
 * Holds a form where the user enters a name, phone, email and suggestion, and emails it with a
 * block of device details appended. validateClaims reads the fields, rejects a blank name or
 * suggestion with a toast, and otherwise hands subject, body and recipient to SendMailAsyncTask,
 * whose onPostExecute reports the outcome. The isProcessing flag is shared by validateClaims and
 * that callback. Every message is in Spanish when the default locale language is "es" and in
 * Portuguese otherwise.
 */
package bravivel.belita;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;

public class Claims extends Activity {

    /**
     * Re-entry guard: true from the moment validation starts until a check fails or a send fails;
     * after a successful send it stays true, so later calls on this activity instance do nothing.
     */
    private boolean isProcessing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.claims);
    }

    public void validateClaims(View view) {
        // While a send is pending, repeated calls fall through without reading the form or
        // starting a second task.
        if(isProcessing==false) {
            isProcessing = true;

            // Get the name value
            EditText editText2 = (EditText) findViewById(R.id.editText2);
            String name = editText2.getText().toString();

            // Get the claim value
            EditText editText5 = (EditText) findViewById(R.id.editText5);
            String claim = editText5.getText().toString();

            // Get the language
            String language = Locale.getDefault().getLanguage();

            // ////////////////////////////////// Verifications

            // Case the name is null or empty
            if ((name == null) || (name.trim().equals(""))) {
                // Cleared here so the user can fill in the name and call again.
                isProcessing = false;
                // Only the language code "es" selects Spanish; any other code, such as "pt" or
                // "en", gets the Portuguese text.
                if (language.equalsIgnoreCase("es"))
                    Toast.makeText(getApplicationContext(), "Debe introducir su nombre.", Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(getApplicationContext(), "Tem de indicar o seu nome.", Toast.LENGTH_LONG).show();
            } /* end if */

            // Case the claim is null or empty
            else if ((claim == null) || (claim.trim().equals(""))) {
                // Checked only after the name passes, so at most one toast appears per call, and
                // it names the first missing field.
                isProcessing = false;
                if (language.equalsIgnoreCase("es"))
                    Toast.makeText(getApplicationContext(), "Se debe indicar su sugerencia.", Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(getApplicationContext(), "Tem de indicar a sua sugestão.", Toast.LENGTH_LONG).show();
            } /* end else if */

            // Case it is all ok
            else {

                // get the device information
                String deviceInfo = getDeviceInfo();

                // Get the phone and email values
                EditText editText3 = (EditText) findViewById(R.id.editText3);
                String phone = editText3.getText().toString();
                EditText editText4 = (EditText) findViewById(R.id.editText4);
                String email = editText4.getText().toString();

                // Build the email body and subject
                final String mail_subject = "Sugestão recebida através da App Android Belita";
                // Each field sits on its own line using the platform line separator, then a blank
                // line, a header and the multi-line block from getDeviceInfo.
                final String mail_body = "Nome: " + name + System.getProperty("line.separator") + "Telefone: " + phone + System.getProperty("line.separator") + "Email: " + email + System.getProperty("line.separator") + "Sugestão: " + claim + System.getProperty("line.separator") + System.getProperty("line.separator") + "======Informações sobre o equipamento======" + System.getProperty("line.separator") +  deviceInfo;

                // Send the email in the background; the result comes back in onPostExecute
                new SendMailAsyncTask(getApplicationContext()) {
                    @Override
                    protected void onPostExecute(Boolean sent) {
                        // AsyncTask delivers this on the main thread, so showing toasts here is
                        // allowed.
                        if (sent) {

                            // Show the success message
                            if (language.equalsIgnoreCase("es"))
                                Toast.makeText(getApplicationContext(), "Su sugerencia ha sido enviada. Gracias.", Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(getApplicationContext(), "A sua sugestão foi enviada. Obrigado.", Toast.LENGTH_LONG).show();

                        } /* end inside if */

                                    /* case it fails to send the email */
                        else {
                            // Only this failure path releases the guard, letting the user press
                            // again to retry.
                            isProcessing = false;
                            if (language.equalsIgnoreCase("es"))
                                Toast.makeText(getApplicationContext(), "Su sugerencia no fue enviado. Inténtalo de nuevo.", Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(getApplicationContext(), "A sua sugestão não foi enviada. Tente novamente.", Toast.LENGTH_LONG).show();
                        } /* end else */
                    }
                }.execute(new String[]{mail_subject, mail_body, "sugestoes@shop.example"});
            } /* end else */
        }
    } /* end validate */

    // To get the device info
    private String getDeviceInfo() {

        String android_version = android.os.Build.VERSION.RELEASE;
        String model = android.os.Build.MODEL;
        String brand = android.os.Build.BRAND;
        String language = Locale.getDefault().getLanguage();

        // get the device id
        String deviceId="";
        // On API 23 (M) and later the ANDROID_ID setting is used. Older devices first try the
        // TelephonyManager device id and fall back to ANDROID_ID when it returns null.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            deviceId=Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        else {
            TelephonyManager mngr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if(mngr.getDeviceId()!=null)
                deviceId=mngr.getDeviceId();
            else
                deviceId=Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        // Five labelled lines in this order: brand, model, Android release string, device id, and
        // the two-letter locale language code, e.g. "Língua: pt".
        String deviceInfo = "Marca: " + brand + System.getProperty("line.separator") + "Modelo: " + model + System.getProperty("line.separator") + "Android: " + android_version + System.getProperty("line.separator") + "ID: " + deviceId + System.getProperty("line.separator") + "Língua: " + language;

        return deviceInfo;

    } /* end getDeviceInfo */

} /* end class Claims */
