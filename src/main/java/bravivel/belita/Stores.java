/*
 * Lists the stores. Each store handler calls openMap with that store's fixed coordinates, and
 * openMap opens them as a geo: URI in whatever app handles ACTION_VIEW.
 */
package bravivel.belita;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.util.Locale;

public class Stores extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.stores);

    }

    public void storeMoncao (View view) {
        openMap(42.075233, -8.495135, view);
    }

    public void storeDelaes (View view) {
        openMap(41.388174, -8.418026, view);
    }

    public void storeLagoa (View view) {
        openMap(41.381619, -8.494991, view);
    }

    public void storeBente (View view) {
        openMap(41.379771, -8.449129, view);
    }

    public void storeRibaDave (View view) {
        openMap(41.389419, -8.394622, view);
    }

    public void storeGuimaraes (View view) {
        openMap(41.447896, -8.302383, view);
    }

    private void openMap (double latitude, double longitude, View view) {
        try  {
            // Locale.ENGLISH keeps "." as the decimal separator. Under a Portuguese locale, %f
            // would write "42,075233" and break the URI; here it gives "geo:42.075233,-8.495135".
            String url = String.format(Locale.ENGLISH, "geo:%f,%f", latitude, longitude);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Uses the view's context to start the map. Any failure, such as no app handling geo:
            // URIs, is caught and ignored, so the tap does nothing.
            view.getContext().startActivity(intent);
        } catch (Exception e) {
        }
    }

}
