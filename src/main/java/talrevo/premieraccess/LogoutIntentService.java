package talrevo.premieraccess;

import android.app.IntentService;
import android.content.Intent;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogoutIntentService extends IntentService {
    public static final String LOGOUT_INTENT = "com.talrevo.custom.intent.action.LOGOUT";
    
    protected static Timer timer;	// shared by each start of the service, so a new start replaces it
    protected TimerTask timerTask;
    
    public LogoutIntentService() {
	super("LogoutIntentService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {            
        // Cancel the running timer and set up a new one.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        this.timerTask = new TimerTask() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setAction(LOGOUT_INTENT);
                sendBroadcast(intent);   
                Logger.getLogger(LogoutIntentService.class.getName()).log(Level.SEVERE, "Time has elapsed");
            }
        }; 
        
        // Trigger the time out after 15 minutes
        // 15 minutes in ms
        final long logoutTime = 900000;
        timer.schedule(this.timerTask, logoutTime);
        Logger.getLogger(LogoutIntentService.class.getName()).log(Level.SEVERE, "Started timer");
    }   
}
