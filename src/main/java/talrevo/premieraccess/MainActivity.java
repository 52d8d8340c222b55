/*
 * Login screen that shows a splash dialog and authenticates the user against the server. A button
 * press starts a worker thread that calls the Authentication service and saves the returned
 * account details to shared preferences. The thread then reports an outcome code to a Handler on
 * the UI thread, which opens the main menu or shows an error. The splash is dismissed after three
 * seconds. Across a configuration change, its state is carried over through
 * onRetainNonConfigurationInstance so the recreated activity can show it again.
 */
package talrevo.premieraccess;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MainActivity extends Activity {

    protected Dialog mSplashDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Non-null only when the activity is recreated after a configuration change. It then holds
        // the object returned by onRetainNonConfigurationInstance.
        MyStateSaver data = (MyStateSaver) this.getLastNonConfigurationInstance();

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            // On API levels above Gingerbread, this permits every operation on the main thread.
            // The login request itself runs on its own thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy); 
        }
        
        // A fresh start always shows the splash. A recreated activity shows it only if it was
        // still up when the old instance was torn down, and then it runs for another full three
        // seconds.
        if (data != null) {
            if (data.showSplashScreen) {
                showSplashScreen();
            }

            setContentView(R.layout.main);
        } else {
            showSplashScreen();

            setContentView(R.layout.main);
        }
 
        final Button loginBtn = (Button) findViewById(R.id.LoginBtn);
        loginBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {   
                final ProgressDialog loadingDialog = ProgressDialog.show(MainActivity.this, "", "Loading. Please wait...", true);
                
                // Created inside the click handler on the UI thread, so handleMessage runs there
                // and can touch views and the dialog. arg1 carries the result: 1 means success, 2
                // means a connection or parse error, and anything else means invalid credentials.
                final Handler loginResultHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        loadingDialog.dismiss();
                        
                        if(msg.arg1 == 1) {
                            // Login succeeded, open the main menu
                            ((EditText) findViewById(R.id.Username)).setText("");
                            ((EditText) findViewById(R.id.Password)).setText("");
                            Intent mainMenuIntent = new Intent(getApplicationContext(), MainMenuActivity.class);
                            startActivity(mainMenuIntent);
                        } else if(msg.arg1 == 2) {
                            Toast.makeText(getApplicationContext(), "There was a problem connecting to the server", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "Username or Password is invalid", Toast.LENGTH_LONG).show();
                        }
                    }
                };
                
                Thread loginRequest = new Thread() {
                    public void run() {
                        String username = ((EditText) findViewById(R.id.Username)).getText().toString();
                        String password = ((EditText) findViewById(R.id.Password)).getText().toString();
                       
                        String baseURL = getString(R.string.rest_url);
                        
                        Message returnMsg = new Message();
                        // Starts as 0. An empty field or a Status other than "Success" both end in
                        // the invalid-credentials message, and an empty field skips the network
                        // call entirely.
                        returnMsg.arg1 = 0;
                        
                        if(!username.equals("") && !password.equals("")) {
                            // Create handle to the rest application
                            RESTHandler rest = new RESTHandler();
                            try {
                                Map<String, String> queryParams = new HashMap<String, String>();
                        
                                queryParams.put("Username", username);
                                queryParams.put("Password", password);
                                
                                // The Status value is compared ignoring case.
                                String jsonStr = rest.readUrl(rest.createRESTUrl(baseURL + "Authentication", queryParams));
                                JSONObject json = new JSONObject(jsonStr);

                                // Check to make sure that the authentication was successfull
                                if(json.getString("Status").equalsIgnoreCase("Success")) {
                                    // Save the account details
                                    SharedPreferences myPrefs = getSharedPreferences("PremierAccessPrefs", Context.MODE_PRIVATE);
                                    
                                    Editor prefsEditor = myPrefs.edit();
                                    prefsEditor.putString("ENTITYID", json.getString("EntityId"));
                                    // ProgramId and GroupSubType arrive as strings and are stored
                                    // as ints. A non-numeric value throws before commit, so none
                                    // of the edits are saved and the result is 2.
                                    prefsEditor.putInt("PROGRAMID", Integer.parseInt(json.getString("ProgramId")));
                                    prefsEditor.putInt("GROUPSUBTYPE", Integer.parseInt(json.getString("GroupSubType")));                                    
                                    prefsEditor.putString("USERNAME", username);
                                    prefsEditor.putString("PASSWORD", password);

                                    // commit writes synchronously, which this background thread
                                    // can afford. The saved program id and subtype later choose
                                    // the specialty button visibility and the ID card layouts.
                                    prefsEditor.commit();

                                    returnMsg.arg1 = 1;
                                }
                            } catch(Exception ex) {
                                Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
                                returnMsg.arg1 = 2;
                            }
                        }
                        
                        // Sent on every path, so the progress dialog is always dismissed.
                        loginResultHandler.sendMessage(returnMsg);
                    }
                };
                
                loginRequest.start();
            }
        });
        
        final Button regNowBtn = (Button) findViewById(R.id.RegNowBtn);
        regNowBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Opens the registration page in the device's browser.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.registration.example/secure/onlineregistration.html"));
                startActivity(browserIntent);
            }
        });
    }

    /**
     * Called before a configuration change. It dismisses the splash so it is not left attached to
     * the old window, and records that the new instance should show it again.
     */
    @Override
    public Object onRetainNonConfigurationInstance() 
    {	
        MyStateSaver data = new MyStateSaver();
 
        if (mSplashDialog != null) {
            data.showSplashScreen = true;
            removeSplashScreen();
        }
 
        return data;
 
    }

    /**
     * Does nothing when no splash is showing, so both the delayed removal and
     * onRetainNonConfigurationInstance can call it.
     */
    protected void removeSplashScreen() {
        if (mSplashDialog != null) {
            mSplashDialog.dismiss();
            mSplashDialog = null;
        }
    }

    protected void showSplashScreen() {
        mSplashDialog = new Dialog(this, R.style.Splash);
        mSplashDialog.setContentView(R.layout.splash);
        mSplashDialog.setCancelable(false);
        mSplashDialog.show();
 
        // Set Runnable to remove splash screen just in case
        final Handler handler = new Handler();
        // Removes the splash after 3000 ms. If onRetainNonConfigurationInstance already removed
        // it, this call finds the field null and does nothing.
        handler.postDelayed(new Runnable() {
            public void run() {
                removeSplashScreen();
            }
        }, 3000);
    }

    /**
     * Carries the single splash flag across a configuration change.
     */
    private static class MyStateSaver
    {
        public boolean showSplashScreen = false;

        public MyStateSaver()
        {
        }
    }
}
