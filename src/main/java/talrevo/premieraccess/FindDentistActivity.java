/*
 * Lets a member search for nearby dentists by a typed address or the device's current location, a
 * search radius and, for some groups or programs, a specialty. A LocationListener registered in
 * onCreate keeps Latitude and Longitude current, and the Get Location button only waits up to 8
 * seconds for the next fix; findCurLocationTimer and locationDialog are shared by the button, the
 * timer task and the listener. The radius and specialty dialogs store indices into the two option
 * arrays, which become request values only when SearchDentistTask runs. That task geocodes a typed
 * address, queries the FindDentist REST endpoint and, when the server reports success with at
 * least one provider, opens the results screen with the raw JSON and the search parameters.
 */
package talrevo.premieraccess;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FindDentistActivity extends Activity {
    protected EditText edit;
    protected LocationManager lm;
    protected SharedPreferences myPrefs;
    protected ProgressDialog  LoadingDialog;
    /**
     * Latitude and Longitude are kept as strings because they go straight into request parameters
     * and the results bundle; they are written by the location listener on each fix or by
     * geocoding in doInBackground, whichever ran last. FirstName and LastName are set in
     * doInBackground and read again in onPostExecute.
     */
    protected String text, Longitude, Latitude, FirstName,LastName;
    protected Button findDentist;
    /**
     * Both are indices into the option arrays below, not values; 0 selects "1 mile" and "General
     * Practitioner".
     */
    protected int SearchRadius = 0,SpecialtyOption=0;
    protected int programId;
    /**
     * Non-null only while the Get Location dialog is showing, which is how the location listener
     * knows the user is waiting for a fix.
     */
    protected ProgressDialog locationDialog=null;
    protected Timer findCurLocationTimer;
    /**
     * The Distance request parameter is derived from this label text in doInBackground, so each
     * label must stay in the form "N mile" or "N miles".
     */
    protected CharSequence[] SearchRadiusOptions = {"1 mile", "5 miles", "10 miles", "20 miles", "60 miles"};
    protected CharSequence[] SpecialtyOptions = {"General Practitioner","Oral Surgeon","Endodontist","Orthodontist","Pedodontist","Periodontist","Prosthodontist"};
    /**
     * Posts the toast to the UI thread because it is called from the Timer's own background thread
     * in the Get Location timeout.
     */
    public void showToast(final String toast) {

        runOnUiThread(new Runnable() {

            public void run() {

                Toast.makeText(FindDentistActivity.this, toast, Toast.LENGTH_LONG).show();

            }

        });

    }
    @Override
    public void onCreate(Bundle icicle) {                
               // Created first so the Get Location button and the location listener both have a
               // timer to schedule on or cancel.
               findCurLocationTimer =new Timer();
        //get saved prefs
        myPrefs = getSharedPreferences("PremierAccessPrefs", MODE_PRIVATE);
        // Falls back to 1 when no program id was saved; this field is what the search and the
        // results bundle use for PlanId.
        programId = myPrefs.getInt("PROGRAMID", 1);
        super.onCreate(icicle);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.find_dentist);
        this.edit = (EditText) findViewById(R.id.FindDentistLocationText);
        text = "";
        this.findDentist = (Button) findViewById(R.id.SearchForDentistBtn);
        ((LinearLayout) this.findViewById(R.id.FindDentistBarBtn)).setBackgroundResource(R.drawable.bg_tabpress9patch); //set active button
        ((ImageView) ((LinearLayout) this.findViewById(R.id.FindDentistBarBtn)).getChildAt(0)).setImageResource(R.drawable.icn_targetwhite);
        ((TextView) ((LinearLayout) this.findViewById(R.id.FindDentistBarBtn)).getChildAt(1)).setTextColor(Color.WHITE);

        //onclick listeners for bottom bar
        ((LinearLayout) this.findViewById(R.id.BenefitsBarBtn)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Each bottom bar button starts its screen and finishes this one, so switching
                // tabs replaces the activity instead of stacking it on the back stack.
                Intent benefitsIntent = new Intent(view.getContext(), MyBenefitsActivity.class);
                startActivity(benefitsIntent);
                finish();
            }
        });
        ((LinearLayout) this.findViewById(R.id.IDCardBarBtn)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                Intent myIDCardIntent = new Intent(view.getContext(), MyIDCardActivity.class);
                startActivity(myIDCardIntent);
                finish();
            }
        });
        ((LinearLayout) this.findViewById(R.id.ContactBarBtn)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                Intent contactIntent = new Intent(view.getContext(), ContactActivity.class);
                startActivity(contactIntent);
                finish();
            }
        });
        //set up location manager
        try {

            lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Criteria crit = new Criteria();
            crit.setAccuracy(Criteria.ACCURACY_FINE);
            crit.setAltitudeRequired(false);
            crit.setBearingRequired(false);
            crit.setCostAllowed(true);
            String bestProvider = lm.getBestProvider(crit, true);
           // Uses the network provider whenever the device lists one, otherwise the best enabled
           // provider for fine accuracy; updates come no more than every 5000 ms or 100 metres.
           // Any failure here is only logged, so a typed address still works without location.
           lm.requestLocationUpdates(lm.getAllProviders().contains("network") ? "network" : bestProvider, 5000, 100.0f, locationListener);
        } catch (Exception ex) {
            Logger.getLogger(FindDentistActivity.class.getName()).log(Level.SEVERE, "LocationManager services not available!", ex);
        }
        ((Button) this.findViewById(R.id.GetLocationBtn)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                 // Does not request a fix itself; it shows a dialog and waits for the next update
                 // from the listener registered above, which cancels this timeout when a fix
                 // arrives first.
                 locationDialog = ProgressDialog.show(FindDentistActivity.this, "", "Getting your location. Please wait...", true);
                        // After 8000 ms without a fix the task closes the dialog and reports
                        // failure through showToast.
                        findCurLocationTimer.schedule(new TimerTask() {
                             @Override
                             public void run() {
                               locationDialog.dismiss();
                               showToast("Sorry, we couldn't find your coordinates");
                               this.cancel();

                             } }, 8000);

                
            }
        });
        //adds text change listener to location text box
        this.edit.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {

                // Restores the default gray once the field is cleared, undoing the blue used for
                // "Current Location".
                if (s.length() == 0) {
                    //change text color back to default color
                    edit.setTextColor(Color.parseColor("#4D4B4B"));
                }
            }
        });
        //advanced search listener
        ((ViewGroup) this.findViewById(R.id.AdvancedSearchLayout)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                //init stuff
                LinearLayout parent = (LinearLayout) FindDentistActivity.this.findViewById(R.id.AdvancedSearchParentLayout);
                ViewGroup.LayoutParams params = parent.getLayoutParams();
                // The collapsed height is 25 dp in pixels; at a density of 2.0 that is 50 px, so a
                // panel taller than 60 px collapses to 50 px and anything smaller expands to wrap
                // its content.
                int heightPixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());
                if (parent.getHeight() > (heightPixel + 10)) {
                    params.height = heightPixel;
                    ((ImageView) FindDentistActivity.this.findViewById(R.id.AdvSearchArrow)).setImageResource(R.drawable.icn_arrowdown);
                } else {
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    ((ImageView) FindDentistActivity.this.findViewById(R.id.AdvSearchArrow)).setImageResource(R.drawable.icn_arrowup);
                }
                parent.setLayoutParams(params);
            }
        });
        //set up search radius button listener
        ((Button) this.findViewById(R.id.SearchRadiusBtn)).setText(SearchRadiusOptions[SearchRadius]);
        AlertDialog.Builder radiusBuilder = new AlertDialog.Builder(this);
        radiusBuilder.setTitle("Search Radius");
        // The checked item starts at the current SearchRadius index; picking one stores the index
        // and relabels the button.
        radiusBuilder.setSingleChoiceItems(SearchRadiusOptions, SearchRadius, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int idxSelected) {
                dialog.dismiss();
                SearchRadius = idxSelected;
                ((Button) FindDentistActivity.this.findViewById(R.id.SearchRadiusBtn)).setText(SearchRadiusOptions[idxSelected]);
            }
        });
        // Built once and reused on every click, so the checked radius persists between openings.
        final AlertDialog radiusAlert = radiusBuilder.create();
        ((Button) this.findViewById(R.id.SearchRadiusBtn)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                radiusAlert.show();
            }
        });
        //get prefs
        SharedPreferences myPrefs = getSharedPreferences("PremierAccessPrefs", MODE_PRIVATE);
        // These locals hide the fields of the same name and default to -1; only the specialty
        // visibility decision below uses them.
        Integer programId = myPrefs.getInt("PROGRAMID", -1);
        Integer groupSubType = myPrefs.getInt("GROUPSUBTYPE", -1);
        //decide whether the specialty option is shown for this group/program
        boolean showSpecialty = true;
        // Group subtype is checked before program id, so for example subtype 12 with program 13
        // hides the specialty, and subtype 7 shows it whatever the program.
        if (groupSubType == 7) {
            showSpecialty = true;
        } else if (groupSubType == 12) {
            showSpecialty = false;
        } else if (programId == 6) {
            showSpecialty = false;
        } else if (programId == 12) {
            showSpecialty = true;
        } else if (programId == 13) {
            showSpecialty = true;
        } else {
            showSpecialty = true;
        }

        //show speciatly layout
        if (showSpecialty) {
             //set up Specialty button listener
        ((Button) this.findViewById(R.id.SpecialtyBtn)).setText(SpecialtyOptions[SpecialtyOption]);
        AlertDialog.Builder specialtyBuilder = new AlertDialog.Builder(this);
        specialtyBuilder.setTitle("Specialty");
        specialtyBuilder.setSingleChoiceItems(SpecialtyOptions, 0, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int idxSelected) {
                dialog.dismiss();
                SpecialtyOption = idxSelected;
                ((Button) FindDentistActivity.this.findViewById(R.id.SpecialtyBtn)).setText(SpecialtyOptions[idxSelected]);
            }
        });
        final AlertDialog specialtyAlert = specialtyBuilder.create();
        ((Button) this.findViewById(R.id.SpecialtyBtn)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                specialtyAlert.show();
            }
        });
        } else{
        // With the option hidden, SpecialtyOption stays 0 and the search still sends the General
        // Practitioner code.
        findViewById(R.id.SpecialtyLabel).setVisibility(View.GONE); 
        findViewById(R.id.SpecialtyBtn).setVisibility(View.GONE); 
        }
        //search for dentist button listener
        this.findDentist.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                
                // A new task is created on every click because an AsyncTask instance can be
                // executed only once.
                new SearchDentistTask().execute();

            }
        });
    }
    @Override
    protected void onDestroy() {
        // Stops location callbacks and any pending timeout so neither touches this activity after
        // it is destroyed.
        lm.removeUpdates(locationListener);
        findCurLocationTimer.cancel();
        super.onDestroy();
    }
      private String getSpecialtyCode(int idxSelected) {
          
           // Maps by label text rather than by index, so reordering the array keeps codes stable;
           // no label yields "5", and for example index 4, "Pedodontist", gives "6". An unmatched
           // label falls through to "1".
           return ((String)(SpecialtyOptions[idxSelected])).equalsIgnoreCase("General Practitioner") ? "1"  :
                  ((String)(SpecialtyOptions[idxSelected])).equalsIgnoreCase("Oral Surgeon") ? "2" :
                  ((String)(SpecialtyOptions[idxSelected])).equalsIgnoreCase("Endodontist") ? "3" :
                  ((String)(SpecialtyOptions[idxSelected])).equalsIgnoreCase("Orthodontist") ? "4":
                  ((String)(SpecialtyOptions[idxSelected])).equalsIgnoreCase("Pedodontist") ? "6" :
                  ((String)(SpecialtyOptions[idxSelected])).equalsIgnoreCase("Periodontist") ? "7" :
                  ((String)(SpecialtyOptions[idxSelected])).equalsIgnoreCase("Prosthodontist") ? "8" :
                "1" ; // default
       
    }
    // Define a listener that responds to location updates
    private final LocationListener locationListener = new LocationListener() {

        public void onLocationChanged(Location loc) {
            // Called when a new location is found by the network location provider.
            Longitude = String.valueOf(loc.getLongitude());
            Latitude =  String.valueOf(loc.getLatitude());
            // The dialog and text field are only changed when the user pressed Get Location and is
            // still waiting.
            if(locationDialog!=null){
               findCurLocationTimer.cancel();
               // a cancelled Timer cannot schedule again
               findCurLocationTimer = new Timer();
            locationDialog.dismiss();
            locationDialog = null;
         // This exact text is what doInBackground compares against to skip geocoding and use these
         // coordinates.
         FindDentistActivity.this.edit.setText("Current Location");
        FindDentistActivity.this.edit.setTextColor(Color.BLUE);}
            Logger.getLogger(FindDentistActivity.class.getName()).log(Level.SEVERE,"Location Changed : Long("+Longitude+") Lat("+Latitude+")");
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            Logger.getLogger(FindDentistActivity.class.getName()).log(Level.SEVERE, "Status Changed");
        }

        public void onProviderEnabled(String provider) {
             Logger.getLogger(FindDentistActivity.class.getName()).log(Level.SEVERE, "Provider Enabled");
        }

        public void onProviderDisabled(String provider) {
            // Shown whenever the provider in use is switched off; the screen still accepts a typed
            // address.
            Toast.makeText(getApplicationContext(), "Could not get location information", Toast.LENGTH_LONG).show();
             Logger.getLogger(FindDentistActivity.class.getName()).log(Level.SEVERE, "Provider Disabled");
        }
    };

    protected class SearchDentistTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

            // Dismissed in onPostExecute whatever the search outcome.
            LoadingDialog = ProgressDialog.show(FindDentistActivity.this, "", "Loading. Please wait...", true);
        }

        @Override
        protected String doInBackground(String... params) {
            RESTHandler geocodeRest = new RESTHandler();
            String findDentistLocationText = edit.getText().toString();
            FirstName = "\""+((EditText)FindDentistActivity.this.findViewById(R.id.DentistFirstNameText)).getText().toString()+"\"";//keep the double quotes
            LastName = "\""+((EditText)FindDentistActivity.this.findViewById(R.id.DentistLastNameText)).getText().toString()+"\"";//keep the double quotes
        
            String result = "";
            // An empty field leaves result as "", which makes the JSON parse in onPostExecute
            // throw and show the "Please enter a Zip Code or Address" prompt.
            if (findDentistLocationText.equals("")) { //enter an address, or current location
                result = "";
            } else {
                // Compared case-insensitively, so typing "current location" also reuses the
                // listener's coordinates instead of geocoding.
                if (!findDentistLocationText.equalsIgnoreCase("Current Location")) {
                    try {
                        //change address to lat and long
                        Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, "Looking up address with Google");
                        //create JSON string
                        Map<String, String> mp = new HashMap<String, String>();
                        //add params to hash map
                        mp.put("sensor", "false");
                        mp.put("address", findDentistLocationText);
                        String jsonStr = geocodeRest.readUrl(geocodeRest.createRESTUrl("http://maps.google.com/maps/api/geocode/json", mp), "GET");
                        //parse through JSON string into lat and long
                        org.json.JSONObject jObj = new org.json.JSONObject(jsonStr);
                        // Only the first geocoding result is used, and its lat and lng are read as
                        // strings to overwrite the listener's coordinates.
                        Latitude = jObj.getJSONArray("results").getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getString("lat");
                        Longitude = jObj.getJSONArray("results").getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getString("lng");
                    } //catch exception
                    catch (Exception ex) {
                        Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
                        // Returning the empty result sends onPostExecute down the same address
                        // prompt as an empty field.
                        return result; // no coordinates for this address
                    }
                }

                RESTHandler dentistRest = new RESTHandler();
                String baseURL = FindDentistActivity.this.getString(R.string.rest_url);
                //get credentials
                SharedPreferences myPrefs = getSharedPreferences("PremierAccessPrefs", MODE_PRIVATE);
                String username = myPrefs.getString("USERNAME", null);
                String password = myPrefs.getString("PASSWORD", null);
                Logger.getLogger(FindDentistActivity.class.getName()).log(Level.SEVERE, "Program ID: " + programId);
                //Send rest request to search for dentist
                try {
                    Map<String, String> mp = new HashMap<String, String>();
                    mp.put("Username", username);
                    mp.put("Password", password);
                    mp.put("Longitude", Longitude);
                    mp.put("Latitude", Latitude);
                    // Programs 12 and 13 are both sent as plan 12; onPostExecute applies the same
                    // rule when building the results bundle.
                    if (programId == 12 || programId == 13) {
                        mp.put("PlanId", Integer.toString(12));
                    } else {
                        mp.put("PlanId", Integer.toString(programId));
                    }
                    mp.put("LastName",  LastName.trim());
                    mp.put("FirstName",  FirstName.trim());
                    mp.put("Speciality",  getSpecialtyCode(SpecialtyOption));
                    // The label becomes a bare number: "20 miles" turns into "20 s" after removing
                    // "mile", then "20 " after removing "s", then "20" after trim; "1 mile" gives
                    // "1".
                    mp.put("Distance", ((String) SearchRadiusOptions[SearchRadius]).replace("mile", "").replace("s", "").trim());
                    // On success result holds the raw JSON reply; if the request throws, result
                    // stays "" and the user sees the address prompt.
                    result = dentistRest.readUrl(dentistRest.createRESTUrl(baseURL + "FindDentist", mp));
                } catch (Exception ex) {
                    Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, "Problem receiving data from server", ex);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String jsonStr) {
            LoadingDialog.dismiss();
            try {


                org.json.JSONObject jObj = new org.json.JSONObject(jsonStr);
                // Both a success status and a non-empty Providers array are needed to open the
                // results; anything else is treated as no match.
                if (jObj.getString("Status").equalsIgnoreCase("success") && jObj.getJSONArray("Providers").length()>0) {
                    
                    Intent findDentistResultsIntent = new Intent(FindDentistActivity.this, FindDentistResultsActivity.class);
                     
                    Bundle b = new Bundle();
                    b.putString("ProviderJSON", jsonStr);
                    b.putString("Longitude",Longitude);
                    b.putString("Latitude",Latitude);
                    b.putString("LastName",  LastName.trim());
                    b.putString("FirstName",  FirstName.trim());
                    if (programId == 12 || programId == 13) {
                    b.putString("PlanId",Integer.toString(12));
                    } else {
                    b.putString("PlanId", Integer.toString(programId));
                    
                    }
                    // Distance and Specialty are passed as the selected indices, not as miles or
                    // specialty codes.
                    b.putInt("Distance",SearchRadius);
                    b.putInt("Specialty",SpecialtyOption);
                    findDentistResultsIntent.putExtras(b);
                    startActivity(findDentistResultsIntent);
                } //check for error
                else {
                    Toast.makeText(getApplicationContext(), "Could not find a Dentist.", Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                // Any parse failure lands here, including the empty result from a blank field or a
                // failed geocode or request.
                Toast.makeText(getApplicationContext(), "Please enter a Zip Code or Address", Toast.LENGTH_LONG).show();
                Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
