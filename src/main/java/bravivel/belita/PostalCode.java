/*
 * Collects a postal code, checks its shape according to the device language, and saves it under
 * PostalCode before opening MainActivity and finishing. In Spanish the code must be exactly 5
 * characters. Otherwise it must be four digits, a hyphen and three digits, and a TextWatcher
 * appends the hyphen once four digits are typed. isProcessing blocks repeated taps during one
 * validation. It is reset only on failure, since success finishes the activity.
 */
package bravivel.belita;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;

public class PostalCode extends Activity {

    private boolean isProcessing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.postal_code);

        EditText editText = (EditText) findViewById(R.id.editText);
        editText.addTextChangedListener(filterTextWatcher);
    }

    public void validatePostalCode(View view) {

        if ( this.isProcessing == false ){
            this.isProcessing = true;

            EditText editText = (EditText) findViewById(R.id.editText);
            String postalCode = editText.getText().toString();

            String language = Locale.getDefault().getLanguage();
            if ( language.equalsIgnoreCase("es") ){

                // only postal codes with length of 5
                try{
                    // A 5-character input such as 28001 passes; any other length throws into the
                    // catch, which re-enables the button and shows the error toast.
                    if ( postalCode.length() != 5 ){
                        throw new Exception();
                    }

                    // save postal code in local storage
                    SharedPreferences settings = getApplicationContext().getSharedPreferences(
                            "bravivel.belita.BraviVelBelitaSupermercados", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("PostalCode", postalCode);
                    editor.commit();

                    Intent myIntent = new Intent(PostalCode.this, MainActivity.class);
                    startActivity(myIntent);
                    finish();
                }
                catch (Exception e){
                    this.isProcessing = false;
                    Toast.makeText(getApplicationContext(), "Introduzca un código postal válido.", Toast.LENGTH_LONG).show();
                }
            }
            else{ // portuguese
                try{

                    String regular_expression = "-";
                    // "1000-100" splits into "1000" and "100". Without a hyphen there is only one
                    // part, so index 1 throws, and non-digit parts fail parseInt.
                    String[] part_postal_code_array = postalCode.split(regular_expression);
                    // convert to integer.
                    // if it is not possible to convert to an integer, there will be an exception
                    Integer.parseInt(part_postal_code_array[0]);
                    Integer.parseInt(part_postal_code_array[1]);
                    // The parts must then be exactly 4 and 3 characters long, so 100-100 fails on
                    // the first part.
                    if ( part_postal_code_array[0].length() != 4 || part_postal_code_array[1].length() != 3 ){
                        throw new Exception();
                    }

                    // save postal code in local storage
                    SharedPreferences settings = getApplicationContext().getSharedPreferences(
                            "bravivel.belita.BraviVelBelitaSupermercados", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("PostalCode", postalCode);
                    editor.commit();

                    // finish removes this screen, so pressing back from MainActivity does not
                    // return to it.
                    Intent myIntent = new Intent(PostalCode.this, MainActivity.class);
                    startActivity(myIntent);
                    finish();
                }
                catch (Exception e){

                    this.isProcessing = false;
                    Toast.makeText(getApplicationContext(), "Insira um código postal válido.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private TextWatcher filterTextWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count){

            String language = Locale.getDefault().getLanguage();
            if ( !language.equalsIgnoreCase("es") ){
                // count is the number of characters just inserted, and 0 means a deletion. Erasing
                // the hyphen from 1000- therefore leaves 1000 without adding it back.
                if ( count != 0 ){

                    try{

                        // Only all-digit text of length 4 gets the hyphen. Typing the fourth digit
                        // of 1000 gives 1000-. The nested change that append causes contains "-",
                        // so parseInt fails and the empty catch ignores it.
                        Integer.parseInt(s.toString());
                        if ( s.toString().length() == 4 ){
                            EditText editText = (EditText) findViewById(R.id.editText);
                            editText.append("-");
                        }
                    }
                    catch(Exception e){

                    }
                }
            }

        }

        // Required by TextWatcher; no work is needed before or after a change.
        public void beforeTextChanged(CharSequence s, int start, int count, int after){

        }

        public void afterTextChanged(Editable s){

        }

    };
}
