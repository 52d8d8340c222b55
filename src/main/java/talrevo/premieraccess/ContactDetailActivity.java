/*
 * Shows one contact's details from the string extras set by ContactActivity's row click. The name
 * goes into a fixed TextView. Up to five sections follow in a fixed order: phone, fax, email,
 * mailing address and note. Each is built as a small grey title over a larger coloured value and
 * appended to ContactContentLayout only when its value is non-empty. The phone value opens the
 * dialer and the email value an email chooser; fax, address and note are plain text.
 */
package talrevo.premieraccess;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ContactDetailActivity extends Activity {

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.contact_detail);
        
        // Every key read below must be present. Bundle.getString returns null for a missing key,
        // and the equals and trim checks would then throw.
        Bundle b = this.getIntent().getExtras();
		((TextView)findViewById(R.id.ContactNameText)).setText(b.getString("ContactName"));
        
		// These values are shared styling for every section: smaller grey titles over larger
		// coloured values.
		final float titleTextSize = 14;
		final int titleColor = Color.GRAY;
		final float contentTextSize = 17;
		final int contentColor = Color.parseColor("#2D5081");
		
		LinearLayout contactContent = (LinearLayout)findViewById(R.id.ContactContentLayout);
		
		// Phone
		String PhoneNumber = b.getString("PhoneNumber");
		// The value is trimmed because the sender joins phone and extension with a space; an entry
		// with neither arrives as " " and gets no phone section.
		if(!PhoneNumber.trim().equals("")){
	        LinearLayout contactContentRow = new LinearLayout(this);
	        contactContentRow.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
	        contactContentRow.setOrientation(LinearLayout.VERTICAL);
	        contactContentRow.setPadding(10, 5, 5, 10);
	
	        // Title
	        TextView tv = new TextView(this);
	        tv.setText("Main Phone");
	        tv.setTextSize(titleTextSize);
	        tv.setTextColor(titleColor);
	        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	        contactContentRow.addView(tv);
	        
	        // Content
	        TextView tv1 = new TextView(this);
	        tv1.setText(PhoneNumber);
	        tv1.setTextSize(contentTextSize);
	        tv1.setTextColor(contentColor);
	        tv1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	        tv1.setClickable(true);
	        tv1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					// Handle phone call
		       		Intent callPhone = new Intent("android.intent.action.DIAL");
		       		// The number is read back from the displayed text, which still holds the
		       		// joined extension.
		       		String phoneNumber = ((TextView)v).getText().toString();
		       		// Text containing the label checked here, in any letter case, is replaced by a
		       		// fixed number. Otherwise only the part before the first space is kept:
		       		// "866-555-0102 (toll free)" becomes "866-555-0102" and then tel:8665550102.
		       		if(phoneNumber.toUpperCase().contains("CALPERS")) {
		       			phoneNumber = "888-225-7377";
		       		} else {
		       			phoneNumber = phoneNumber.split(" ")[0];
		       		}
		       		callPhone.setData(Uri.parse("tel:" + getOnlyNumerics(phoneNumber)));
		            startActivity(callPhone);
				}
	        });
	        contactContentRow.addView(tv1);
	        
	        contactContent.addView(contactContentRow);
		}
        
        // Fax
        if(!b.getString("FaxNumber").equals("")){
	        // The fax is display-only; its value gets no click listener.
	        LinearLayout contactContentRow = new LinearLayout(this);
	        contactContentRow.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
	        contactContentRow.setOrientation(LinearLayout.VERTICAL);
	        contactContentRow.setPadding(10, 5, 5, 10);
	
	        // Title
	        TextView tv = new TextView(this);
	        tv.setText("Main Fax");
	        tv.setTextSize(titleTextSize);
	        tv.setTextColor(Color.GRAY);
	        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	        contactContentRow.addView(tv);
	        
	        // Content
	        TextView tv1 = new TextView(this);
	        tv1.setText(b.getString("FaxNumber"));
	        tv1.setTextSize(contentTextSize);
	        tv1.setTextColor(contentColor);
	        tv1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	        contactContentRow.addView(tv1);
	        
	        contactContent.addView(contactContentRow);
        }
        
        // Email
        if(!b.getString("EmailAddress").equals("")){
	        LinearLayout contactContentRow = new LinearLayout(this);
	        contactContentRow.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
	        contactContentRow.setOrientation(LinearLayout.VERTICAL);
	        contactContentRow.setPadding(10, 5, 5, 10);
	
	        // Title
	        TextView tv = new TextView(this);
	        tv.setText("General Email");
	        tv.setTextSize(titleTextSize);
	        tv.setTextColor(Color.GRAY);
	        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	        contactContentRow.addView(tv);
	        
	        // Content
	        TextView tv1 = new TextView(this);
	        tv1.setText(b.getString("EmailAddress"));
	        tv1.setTextSize(contentTextSize);
	        tv1.setTextColor(contentColor);
	        tv1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	        tv1.setClickable(true);
	        tv1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					try {
						Intent sendEmail = new Intent(android.content.Intent.ACTION_SEND);
						// Takes the address from the tapped view's text. As in ContactActivity,
						// the recipient array has an empty second entry.
						String aEmailList[] = { ((TextView)v).getText().toString(), "" };
						sendEmail.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
						sendEmail.setType("text/plain");
						startActivity(Intent.createChooser(sendEmail, "Send Email..."));
					} catch (Exception ignore) {
			        	// Any exception while starting the chooser only shows a toast.
			        	Toast.makeText(v.getContext(), "Cannot send email", Toast.LENGTH_LONG).show();
					}
				}
            });
	        contactContentRow.addView(tv1);
	        
	        contactContent.addView(contactContentRow);
        }
        
        // Mailing Address
        if(!b.getString("MailingAddress").replaceAll(",", "").trim().equals("")){
	        // The check above removes commas and trims because the sender always joins street,
	        // city, state and ZIP with separators. An entry without an address arrives as ", ,  "
	        // and gets no section.
	        LinearLayout contactContentRow = new LinearLayout(this);
	        contactContentRow.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
	        contactContentRow.setOrientation(LinearLayout.VERTICAL);
	        contactContentRow.setPadding(10, 5, 5, 10);
	
	        // Title
	        TextView tv = new TextView(this);
	        tv.setText("Mailing Address");
	        tv.setTextSize(titleTextSize);
	        tv.setTextColor(Color.GRAY);
	        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	        contactContentRow.addView(tv);
	        
	        // Content
	        TextView tv1 = new TextView(this);
	        tv1.setText(b.getString("MailingAddress"));
	        tv1.setTextSize(contentTextSize);
	        tv1.setTextColor(contentColor);
	        tv1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	        contactContentRow.addView(tv1);
	        
	        contactContent.addView(contactContentRow);
        }
        
        // Note
        if(!b.getString("Notes").equals("")){
	        LinearLayout contactContentRow = new LinearLayout(this);
	        contactContentRow.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
	        contactContentRow.setOrientation(LinearLayout.VERTICAL);
	        contactContentRow.setPadding(10, 5, 5, 10);
	
	        // Title
	        TextView tv = new TextView(this);
	        tv.setText("Note");
	        tv.setTextSize(titleTextSize);
	        tv.setTextColor(Color.GRAY);
	        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	        tv.setGravity(Gravity.LEFT);
	        // A 10-pixel bottom padding separates the note title from the note body, which may be
	        // long.
	        tv.setPadding(0,0,0,10);
	        contactContentRow.addView(tv);
	        
	        // Content
	        TextView tv1 = new TextView(this);
	        tv1.setText(b.getString("Notes"));
	        tv1.setTextSize(contentTextSize);
	        tv1.setTextColor(contentColor);
	        tv1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	        tv1.setGravity(Gravity.LEFT);
	        contactContentRow.addView(tv1);
	        
	        contactContent.addView(contactContentRow);
        }
    }
	
	/**
	 * This is the same digit filter as in ContactActivity: it keeps Character.isDigit characters
	 * in order, returns null for null input and returns "" when there are no digits.
	 */
	public static String getOnlyNumerics(String str) {
		String res = null;
		if (str != null) {
			final StringBuilder strBuff = new StringBuilder();
			char c;
			for (int i = 0; i < str.length(); i++) {
				c = str.charAt(i);
				if (Character.isDigit(c))
					strBuff.append(c);
			}
			res = strBuff.toString();
		}
		return res;
	}
	
}
