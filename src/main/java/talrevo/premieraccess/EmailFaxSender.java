package talrevo.premieraccess;

import android.app.Activity;
import android.widget.Toast;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/** Sends an Email/Fax request away from the UI thread and shows its outcome on the UI thread. */
public class EmailFaxSender {

    public static void send(final Activity activity, final String url, final Runnable onSent) {
        new Thread() {
            public void run() {
                boolean sent = false;
                try {
                    // Confirm only when the server reports the message as sent
                    sent = new JSONObject(new RESTHandler().readUrl(url)).getString("Status").equalsIgnoreCase("Success");
                } catch (Exception ex) {
                    Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
                }
                activity.runOnUiThread(sent ? onSent : new Runnable() {
                    public void run() {
                        Toast.makeText(activity.getApplicationContext(), "Email/Fax was not sent", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }.start();
    }
}
