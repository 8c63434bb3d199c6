/*
 * Shows the privacy policy in a WebView, picking the Spanish page when the default locale language
 * is "es" and the Portuguese page for every other language. If the connectivity check fails, it
 * shows a toast and finishes instead. The "callerActivity" extra picks the path. "MainActivity"
 * always shows the page. Any other caller sees it only while no postal code is saved; otherwise it
 * goes straight to MainActivity. The same field later tells acceptAgreement whether to just close
 * or to continue to PostalCode.
 */
package bravivel.belita;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.Locale;

public class PrivacyPolicy extends Activity {

    /**
     * Set in onCreate and read again in acceptAgreement, so both methods agree on which flow is
     * active.
     */
    private String callerActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getIntent().getExtras();
        // Default used when the activity is started without extras.
        callerActivity = "MainActivity"; // or other values
        if(b != null){
            callerActivity = b.getString("callerActivity");
        }

        boolean gotInternetResult = false;
        if (callerActivity.equals("MainActivity")) {
            setContentView(R.layout.privacy_policy);

            final WebView webView = (WebView)findViewById(R.id.webview1);

            String language = Locale.getDefault().getLanguage();

            try {
                // execute().get() waits for the task and takes its boolean result. Any exception
                // leaves gotInternetResult false, which is treated the same as no connection.
                gotInternetResult = new GotInternetAsyncTask(getApplicationContext()).execute().get();
            } catch (Exception e) {}

            // Only "es" gets Spanish text; every other language, English included, gets the
            // Portuguese message and page.
            if (!gotInternetResult) {
                if (language.equalsIgnoreCase("es")) {
                    Toast.makeText(getApplicationContext(), "Necesita una conexión a Internet para ver nuestra Política de Privacidad.", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), "Precisa de uma ligação à Internet para ver a nossa Política de Privacidade.", Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                if (language.equalsIgnoreCase("es")){
                    webView.loadUrl("http://www.shop.example/es/politica-de-privacidad/");
                } else {
                    webView.loadUrl("http://www.shop.example/politica-de-privacidade/");
                }
            }

        } else {
            // The same preferences file that Promotions reads. A missing "PostalCode" key comes
            // back as the empty-string default, so first run and a never-saved code look alike.
            SharedPreferences settings = getApplicationContext().getSharedPreferences("bravivel.belita.BraviVelBelitaSupermercados", Context.MODE_PRIVATE);
            String postalCode = settings.getString("PostalCode", "");
            if (postalCode.equals("")) {
                setContentView(R.layout.privacy_policy);

                final WebView webView = (WebView)findViewById(R.id.webview1);
                String language = Locale.getDefault().getLanguage();

                try {
                    gotInternetResult = new GotInternetAsyncTask(getApplicationContext()).execute().get();
                } catch (Exception e) {}

                if (!gotInternetResult) {
                    if (language.equalsIgnoreCase("es")) {
                        Toast.makeText(getApplicationContext(), "Necesita una conexión a Internet para ver nuestra Política de Privacidad.", Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), "Precisa de uma ligação à Internet para ver a nossa Política de Privacidade.", Toast.LENGTH_LONG).show();
                        finish();
                    }
                } else {
                    if (language.equalsIgnoreCase("es")){
                        webView.loadUrl("http://www.shop.example/es/politica-de-privacidad/");
                    } else {
                        webView.loadUrl("http://www.shop.example/politica-de-privacidade/");
                    }
                }
            } else {
                // A postal code is already stored, so the policy is skipped and this activity
                // closes right after launching MainActivity.
                Intent myIntent = new Intent(PrivacyPolicy.this, MainActivity.class);
                PrivacyPolicy.this.startActivity(myIntent);
                finish();
            }
        }
    }

    /**
     * Closes the policy screen. From MainActivity it just returns; from any other caller it opens
     * PostalCode and finishes, so Back does not return here.
     */
    public void acceptAgreement (View view) {

        if (callerActivity.equals("MainActivity")) {
            finish();
        } else {
            Intent intent = new Intent(this, PostalCode.class);
            startActivity(intent);
            finish();
        }

    }

}
