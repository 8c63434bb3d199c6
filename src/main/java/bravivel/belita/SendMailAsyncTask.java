/*
 * Sends one email on a background thread through Mail. The parameters are subject, body and a
 * single recipient, in that order. The result is true only when send() returns true; a false
 * return or any exception gives false.
 */
package bravivel.belita;

import android.content.Context;
import android.os.AsyncTask;

public class SendMailAsyncTask extends AsyncTask<String, Integer, Boolean> {

    private Context context;

    public SendMailAsyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(String... par) {

        Boolean flag = false;

        Mail m = new Mail("mailer@shop.example", "YOUR_MAIL_PASSWORD");

        // The third parameter is the only recipient.
        String[] toArr = { par[2] };
        m.setTo(toArr);
        m.setFrom("mailer@shop.example");
        m.setSubject(par[0]);
        m.setBody(par[1]);

        try {
            if(m.send()) {
                flag = true;
            } else {
                flag = false;
            }
        } catch(Exception e) {
            flag = false;
        }

        return flag;
    }

}
