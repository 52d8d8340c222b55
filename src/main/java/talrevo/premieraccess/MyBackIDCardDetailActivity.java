/*
 * Picks the layout for the back of the ID card from the program id and group subtype saved at
 * login. The subtype is checked first, so 7 gives the PPO back and 12 the DHMO back, whatever the
 * program. Only after that do programs 6, 12 and 13 choose their own layouts. Missing values
 * default to -1 and fall through to the PPO layout.
 */
package talrevo.premieraccess;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;

public class MyBackIDCardDetailActivity extends Activity {

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        SharedPreferences myPrefs = getSharedPreferences("PremierAccessPrefs", Context.MODE_PRIVATE);
        
        Integer programId = myPrefs.getInt("PROGRAMID", -1);
        Integer groupSubType = myPrefs.getInt("GROUPSUBTYPE", -1);
        
        if ( groupSubType == 7 ) {
            setContentView(R.layout.id_card_back_ppo);
        } 
        else if ( groupSubType == 12 ) {
            setContentView(R.layout.id_card_back_dhmo);
        } 
        else if ( programId == 6 ) {
            setContentView(R.layout.id_card_back_dhmo);
        } 
        else if ( programId == 12) {
            setContentView(R.layout.utah_id_card_back_ppo);
        } 
        else if ( programId == 13) {
            setContentView(R.layout.utah_id_card_back_dhmo);
        } else {
            setContentView(R.layout.id_card_back_ppo);
        }
    }    
}
