/*
 * Main menu shown after login. It routes each of four buttons to its own activity and enforces an
 * idle logout. onCreate starts LogoutIntentService, which schedules a LOGOUT_INTENT broadcast, and
 * registers a receiver for that action. When the broadcast arrives, the receiver returns to
 * MainActivity. The receiver stays active from onCreate until onDestroy unregisters it.
 */
package talrevo.premieraccess;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class MainMenuActivity extends Activity {
    
    protected LocationManager lm;
    protected BroadcastReceiver receiver;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_menu);
        
        Intent intent = new Intent(this, LogoutIntentService.class);
        
        // The service cancels its previous timer before scheduling a new 15-minute one. Each start
        // therefore restarts the countdown, so recreating this menu resets the logout time.
        startService(intent);
        
        final Button benefitsBtn = (Button) findViewById(R.id.BenefitsBtn);
        benefitsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent benefitsIntent = new Intent(v.getContext(), MyBenefitsActivity.class);
                startActivity(benefitsIntent);
            }
        });
        
        final Button fadBtn = (Button) findViewById(R.id.FindDentistBtn);
        fadBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent findDentistIntent = new Intent(v.getContext(), FindDentistActivity.class);
                startActivity(findDentistIntent);
            }
        });

        final Button myIDBtn = (Button) findViewById(R.id.IDCardBtn);
        myIDBtn.setOnClickListener(new View.OnClickListener()
        { 
            public void onClick(View v)
            {
                Intent myIDCardIntent = new Intent(v.getContext(), MyIDCardActivity.class);
                startActivity(myIDCardIntent);
            }
        });
        
        final Button contactBtn = (Button) findViewById(R.id.ContactBtn);
        contactBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent contactIntent = new Intent(v.getContext(), ContactActivity.class);
                startActivity(contactIntent);
            }
        });
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(LogoutIntentService.LOGOUT_INTENT);
        
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(LogoutIntentService.LOGOUT_INTENT)) {
                    Intent logoutIntent = new Intent(getApplicationContext(), MainActivity.class);
                    // Clear the top of the stack so that it can't be navigated back to.
                    logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(logoutIntent);
                }
            }
        };
        
        registerReceiver(receiver, filter);
    }
    
    @Override
    protected void onDestroy() {
        // Paired with the registration in onCreate. After this, the menu no longer reacts to the
        // logout broadcast.
        unregisterReceiver(receiver);
        
        super.onDestroy();
    }    
}
