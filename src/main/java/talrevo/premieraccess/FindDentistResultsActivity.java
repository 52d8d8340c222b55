/*
 * Shows a list of dentists parsed from a JSON string passed in the starting intent, and lets the
 * user re-run the search with a different radius or specialty. onCreate reads the JSON and the
 * initial choice indexes from the extras. It wires two single-choice dialogs to the radius and
 * specialty buttons and draws the list through showNewResults. Picking a new option stores its
 * index in a shared field and starts SearchDentistTask, which builds the query from those fields,
 * the stored login and the original extras, then redraws the list with the reply. Tapping a row
 * opens DentistDetailActivity with that row's provider and office ids.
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
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindDentistResultsActivity extends Activity {
    
    /**
     * Extras from the launching intent. They are kept because SearchDentistTask reads the
     * coordinates and name filters from them on every refresh.
     */
    protected Bundle params;
    /**
     * Indexes into SpecialtyOptions and SearchRadiusOptions, not the values themselves. The
     * dialogs update them, and SearchDentistTask reads them when a refresh runs.
     */
    protected int specialtyOption, searchRadius;
 
    /**
     * Labels shown in the radius dialog. SearchDentistTask strips the unit words from the chosen
     * label to get the numeric Distance parameter.
     */
    protected CharSequence[] SearchRadiusOptions = {"1 mile", "5 miles", "10 miles", "20 miles", "60 miles"};
    /**
     * Labels whose order must match the Specialty index passed in the extras. getSpecialtyCode
     * maps each label to the server code.
     */
    protected CharSequence[] SpecialtyOptions = {"General Practitioner", "Oral Surgeon", "Endodontist", "Orthodontist", "Pedodontist", "Periodontist", "Prosthodontist"};
        
    /**
     * Progress dialog shared between onPreExecute, which creates it, and onPostExecute, which
     * dismisses it.
     */
    protected ProgressDialog loadingDialog;
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.find_dentist_results);                
        
        params = this.getIntent().getExtras();
        
        String providerJSON = params.getString("ProviderJSON");
        // Both default to index 0 ("1 mile", "General Practitioner") when the extra is absent. An
        // index outside the arrays would throw when the button labels are set below.
        searchRadius = params.getInt("Distance", 0);
        specialtyOption = params.getInt("Specialty", 0);
        
        // An empty string is treated as a failed fetch. The return is needed because finish() only
        // schedules closing, and the rest of onCreate would otherwise still run.
        if(providerJSON.equals("")) {
            Toast.makeText(getApplicationContext(), "There was a problem getting Dentist information", Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }
        
        // Set the correct values to the buttons
        ((Button)findViewById(R.id.SearchRadiusBtn2)).setText(SearchRadiusOptions[searchRadius]);
        
        //Create an alert builder
        AlertDialog.Builder radiusBuilder;
        radiusBuilder = new AlertDialog.Builder(this);
        radiusBuilder.setTitle("Search Radius");
        // The second argument pre-selects the current index. Each pick dismisses the dialog, saves
        // the index and starts a fresh search, so every change costs a server round trip.
        radiusBuilder.setSingleChoiceItems(SearchRadiusOptions, searchRadius, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int idxSelected) {
                dialog.dismiss();
                searchRadius = idxSelected;
                ((Button)findViewById(R.id.SearchRadiusBtn2)).setText(SearchRadiusOptions[idxSelected]);
                
                //Query the web server to refresh the providers.        
                new SearchDentistTask().execute();
            }
        });
        // Built once here and shown on each button press, so its listener keeps writing to this
        // activity's fields.
        final AlertDialog radiusAlert = radiusBuilder.create();
        ((Button)findViewById(R.id.SearchRadiusBtn2)).setOnClickListener(new View.OnClickListener()
        { 
            @Override
            public void onClick(View v)
            {
                radiusAlert.show();
            }
        });
        
        ((Button)findViewById(R.id.SpecialtyBtn2)).setText(SpecialtyOptions[specialtyOption]);
        
        //Create an alert builder
        AlertDialog.Builder specialtyBuilder;
        specialtyBuilder = new AlertDialog.Builder(this);
        specialtyBuilder.setTitle("Specialty");
        specialtyBuilder.setSingleChoiceItems(SpecialtyOptions, specialtyOption, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int idxSelected) {
                dialog.dismiss();
                specialtyOption = idxSelected;
                ( (Button) findViewById(R.id.SpecialtyBtn2)).setText(SpecialtyOptions[idxSelected]);
                
                
                //Query the web server to refresh the providers.        
                new SearchDentistTask().execute();
            }
        });
        final AlertDialog specialtyAlert = specialtyBuilder.create();
        ((Button)findViewById(R.id.SpecialtyBtn2)).setOnClickListener(new View.OnClickListener()
        { 
            @Override
            public void onClick(View v)
            {
                specialtyAlert.show();
            }
        });
        
        // Hide Specialty for DHMO products
        SharedPreferences myPrefs = getSharedPreferences("PremierAccessPrefs", Context.MODE_PRIVATE);
        
        // Values written at login. When a value is absent it becomes -1, which matches none of the
        // cases below and leaves the button visible.
        Integer programId = myPrefs.getInt("PROGRAMID", -1);
        Integer groupSubType = myPrefs.getInt("GROUPSUBTYPE", -1);
        
        // The group subtype is checked before the program id. Subtype 12 hides the specialty
        // button whatever the program, and program 6 hides it only when the subtype is neither 7
        // nor 12. In every other case the button stays visible.
        if ( groupSubType == 7 ) {
            // Do nothing for PPO
        } 
        else if ( groupSubType == 12 ) {
            // Disable for DHMO
            ((Button)findViewById(R.id.SpecialtyBtn2)).setVisibility(View.GONE);
        } 
        else if ( programId == 6 ) {
            ((Button)findViewById(R.id.SpecialtyBtn2)).setVisibility(View.GONE);
        } 
        else if ( programId == 12) {
            // Do nothing            
        } 
        else if ( programId == 13) {
            // Do nothing
        }

        // A parse failure here closes the activity through the catch block in showNewResults.
        showNewResults(providerJSON);
    }
    
    /**
     * Converts a SpecialtyOptions index to the server's code by comparing the label text, ignoring
     * case. For example, index 4, "Pedodontist", gives "6", since no label maps to "5". A label
     * not listed falls back to "1", the General Practitioner code.
     */
    private String getSpecialtyCode(int idxSelected) {
        return ((String)this.SpecialtyOptions[idxSelected]).equalsIgnoreCase("General Practitioner") ? "1" :
                   ((String)this.SpecialtyOptions[idxSelected]).equalsIgnoreCase("Oral Surgeon") ? "2" :
                   ((String)this.SpecialtyOptions[idxSelected]).equalsIgnoreCase("Endodontist") ? "3" :
                   ((String)this.SpecialtyOptions[idxSelected]).equalsIgnoreCase("Orthodontist") ? "4" :
                   ((String)this.SpecialtyOptions[idxSelected]).equalsIgnoreCase("Pedodontist") ? "6" :
                   ((String)this.SpecialtyOptions[idxSelected]).equalsIgnoreCase("Periodontist") ? "7" :
                   ((String)this.SpecialtyOptions[idxSelected]).equalsIgnoreCase("Prosthodontist") ? "8" : "1";
    }
    
    /**
     * Rebuilds the provider list from a JSON object whose "Providers" array holds one object per
     * dentist. Each entry needs ProviderId, OfficeId, LastName, FirstName and City; ReviewRate is
     * optional. Any parse error, including an empty string from a failed search, shows a toast and
     * closes the activity.
     */
    protected void showNewResults(String jsonStr) {
        try {
            LinearLayout providerList = (LinearLayout)findViewById(R.id.ProviderList);

            // Clears the previous results so that a refresh replaces the rows instead of appending
            // to them.
            providerList.removeAllViews();
            
            JSONObject jObj = new JSONObject(jsonStr);
            JSONArray providers = jObj.getJSONArray("Providers");  
            
            for(int i = 0; i < providers.length(); i++) {
                RelativeLayout providerRow = new RelativeLayout(this);
                providerRow.setPadding(10, 5, 10, 5);

                String providerId = providers.getJSONObject(i).getString("ProviderId");
                String officeId = providers.getJSONObject(i).getString("OfficeId");

                // Stored as the row's tag so the click listener can read which provider was tapped
                // from the view itself.
                String[] providerIdentifierInfo = {providerId, officeId};
                
                providerRow.setTag(providerIdentifierInfo);

                providerRow.setClickable(true);
                providerRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent dentistDetailIntent = new Intent(v.getContext(), DentistDetailActivity.class);

                        Bundle extras = new Bundle();
                        // The tag array is passed on under "ProviderIdentifierInfo", with the
                        // provider id first and the office id second.
                        extras.putStringArray("ProviderIdentifierInfo", (String[])v.getTag());

                        dentistDetailIntent.putExtras(extras);
                        
                        startActivity(dentistDetailIntent);
                    }

                });

                LinearLayout nameAndCityLayout = new LinearLayout(this);
                nameAndCityLayout.setOrientation(LinearLayout.VERTICAL);
                nameAndCityLayout.setGravity(Gravity.LEFT);

                // This local params holds the row's layout parameters and shadows the Bundle field
                // of the same name inside this loop.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

                nameAndCityLayout.setLayoutParams(params);

                TextView nameText = new TextView(this);
                // Displayed as "LastName, FirstName".
                nameText.setText(providers.getJSONObject(i).getString("LastName") + ", " + providers.getJSONObject(i).getString("FirstName"));
                nameText.setTextSize(15);
                nameText.setTextColor(Color.parseColor("#1B386C"));
                nameText.setTypeface(null, Typeface.BOLD);

                nameAndCityLayout.addView(nameText);

                TextView cityText = new TextView(this);
                cityText.setText(providers.getJSONObject(i).getString("City"));
                cityText.setTextSize(14);
                cityText.setTextColor(Color.GRAY);

                nameAndCityLayout.addView(cityText);

                providerRow.addView(nameAndCityLayout);

                LinearLayout ratingsAndArrow = new LinearLayout(this);
                ratingsAndArrow.setOrientation(LinearLayout.HORIZONTAL);
                ratingsAndArrow.setGravity(Gravity.RIGHT);

                RelativeLayout.LayoutParams ratingsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                ratingsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                ratingsParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

                ratingsAndArrow.setLayoutParams(ratingsParams);

                // A missing or non-numeric ReviewRate becomes 0, which hides the stars and leaves
                // only the arrow.
                Double reviewRate = providers.getJSONObject(i).optDouble("ReviewRate", 0);

                if(reviewRate > 0) {
                    // Draws five stars, green while the star number is at most the rate. A rate of
                    // 3.5 gives three green and two gray, since fractions are not shown as partial
                    // stars.
                    for(int starCnt = 1; starCnt <= 5; starCnt++) {
                        ImageView img = new ImageView(this);
                        
                        if(starCnt <= reviewRate) {
                            img.setImageResource(R.drawable.icn_stargreen);
                        } else {
                            img.setImageResource(R.drawable.icn_stargray);
                        }

                        ratingsAndArrow.addView(img);
                    }
                }

                ImageView img = new ImageView(this);
                img.setImageResource(R.drawable.icn_arrowright);

                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                // left, top, right, bottom
                imageParams.setMargins(15, 0, 0, 0);

                img.setLayoutParams(imageParams);

                ratingsAndArrow.addView(img);

                providerRow.addView(ratingsAndArrow);

                providerList.addView(providerRow);

                View line = new View(this);
                // A one-pixel black divider follows every row, including the last.
                line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                line.setBackgroundColor(Color.BLACK);
                
                providerList.addView(line);
            }
        } catch(Exception ex) {
            Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
            Toast.makeText(getApplicationContext(), "There was a problem getting Dentist information", Toast.LENGTH_LONG).show();
            this.finish();
        }
    }
    
    /**
     * Re-runs the search on a background thread with the current radius and specialty, then hands
     * the reply to showNewResults on the UI thread. It returns an empty string on any failure,
     * which showNewResults treats as an error.
     */
    protected class SearchDentistTask extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
            loadingDialog = ProgressDialog.show(FindDentistResultsActivity.this, "", "Loading. Please wait...", true);
        }
    
        @Override
        protected String doInBackground(String... urls) {
            RESTHandler rest = new RESTHandler();
            String jsonStr = "";
            String baseURL = getString(R.string.rest_url);
        
            SharedPreferences myPrefs = getSharedPreferences("PremierAccessPrefs", Context.MODE_PRIVATE);
            // Defaults to 1 here, unlike the -1 used in onCreate, so a missing program id sends
            // PlanId "1".
            int programId = myPrefs.getInt("PROGRAMID", 1);
        
            try {
                Map<String, String> queryParams = new HashMap<String, String>();
        
                // The credentials saved at login are sent with every search.
                queryParams.put("Username", myPrefs.getString("USERNAME", null));
                queryParams.put("Password", myPrefs.getString("PASSWORD", null));
            
                // The coordinates and name filters come from the original extras, so they do not
                // change between refreshes. A missing LastName or FirstName throws on trim, is
                // caught below and ends in an empty result.
                queryParams.put("Longitude", params.getString("Longitude"));
                queryParams.put("Latitude", params.getString("Latitude"));
            
                // Both Utah programs search with the Utah PPO plan id
                if ( programId == 12 
                        || programId == 13 )
                {
                    queryParams.put("PlanId", Integer.toString(12));
                }
                else 
                {
                    // Every other program sends its own id unchanged.
                    queryParams.put("PlanId", Integer.toString(programId));
                }
            
                queryParams.put("LastName", params.getString("LastName").trim());
                queryParams.put("FirstName", params.getString("FirstName").trim());
                queryParams.put("Speciality", getSpecialtyCode(specialtyOption));
                // Strips the unit from the label. "5 miles" loses "miles" and becomes "5 ". "1
                // mile" is untouched by the first replace but loses "mile" in the second. Trim
                // then gives "5" or "1". Replacing "miles" first matters, since replacing "mile"
                // first would leave "5 s".
                queryParams.put("Distance", SearchRadiusOptions[searchRadius].toString().replace("miles", "").replace("mile", "").trim());
            
                Logger.getLogger(FindDentistActivity.class.getName()).log(Level.INFO, baseURL + "FindDentist");

                // The response body read from the built FindDentist URL becomes the returned JSON
                // string; on an exception it stays empty.
                jsonStr = rest.readUrl(rest.createRESTUrl(baseURL + "FindDentist", queryParams));
            } catch(Exception ex) {
                Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, "Problem receiving data from server", ex);    
            }
        
            return jsonStr;
        }
    
        @Override
        protected void onPostExecute(final String jsonStr) {           
            // Dismissed before redrawing, so the dialog is gone even if showNewResults closes the
            // activity.
            loadingDialog.dismiss();        
        
            showNewResults(jsonStr);
        }
    }
}
