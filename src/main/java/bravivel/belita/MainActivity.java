/*
 * Main menu screen whose handlers each start one other activity with an Intent.
 */
package bravivel.belita;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    /** Called when the user clicks the privacy policy button */
    public void privacyPolicy(View view) {
        Intent intent = new Intent(this, PrivacyPolicy.class);

        // The started screen receives the caller's name under the callerActivity key; the other
        // handlers pass no extras.
        Bundle b = new Bundle();
        b.putString("callerActivity", "MainActivity");
        intent.putExtras(b);

        startActivity(intent);
    }

    public void flyer(View view) {
        Intent intent = new Intent(this, Flyer.class);
        startActivity(intent);
    }

    public void claims(View view){
        Intent intent = new Intent(this, Claims.class);
        startActivity(intent);
    }

    public void promotions(View view){

        Intent intent = new Intent(this, Promotions.class);
        startActivity(intent);
    }

    public void stores(View view){

        Intent intent = new Intent(this, Stores.class);
        startActivity(intent);
    }

}
