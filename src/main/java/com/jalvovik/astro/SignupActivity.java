/*
 * Collects a name, mobile number, email and date of birth, checks them one at a time, and
 * registers the user by sending them as query parameters to a remote service whose XML reply is
 * parsed for a uid. The date lives in mYear, mMonth and mDay: onCreate seeds them with today, only
 * the date picker's listener changes them, and both the request builder and MapZodiac read them.
 * On a reply without "Error", the uid, name, date and sign are saved to the "AstroPref"
 * preferences and the landing screen is started. Any exception in the click handler is printed and
 * passed to ReportError.
 */
package com.jalvovik.astro;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.jalvovik.util.LogSnap;
import com.jalvovik.util.ProxyUrlUtil;
import com.jalvovik.util.ReportError;
import com.jalvovik.util.XMLUtil;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SignupActivity extends Activity
{
	protected TextView mUsername;
	protected TextView mMobile;
	protected TextView mEmail;
	protected Button mSignUpButton;
	/**
	 * These hold the chosen date of birth; mMonth is zero-based as in Calendar and DatePicker, so
	 * every output adds 1 to it.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	/**
	 * Created once in onCreateDialog and reused by onPrepareDialog, which resets it to the stored
	 * date each time it is shown.
	 */
	private DatePickerDialog dpckr;
	private TextView mDateDisplay;
	static final int TIME_DIALOG_ID = 0;
	static final int DATE_DIALOG_ID = 1;

	public static final int INVALID_TEXT_COLOR=Color.RED;
	public static final int VALID_TEXT_COLOR=Color.BLACK;
	/**
	 * SplashActivity reads the same file name, so the "Registered" flag written here decides its
	 * routing on the next launch.
	 */
	public static final String PREFS_NAME = "AstroPref";

	@Override
	public void onStart()
	{
	    super.onStart();
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	@Override
	public void onStop()
	{
	  super.onStop();
	  FlurryAgent.onEndSession(this);
	}

	/**
	 * Checks stop at the first field that fails, colouring it and showing a toast, and the request
	 * is only sent when all pass. The order is: name of at least 4 characters, mobile of at least
	 * 10 characters (length only), email by regex, then a date display of at least 5 characters.
	 */
	protected View.OnClickListener mOnSignUpClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View view)
		{
			try{
				String username=mUsername.getText().toString();
				String Mobileno=mMobile.getText().toString();
				String email=mEmail.getText().toString();

				if (username.length() < 4)
				{
					mUsername.setTextColor(INVALID_TEXT_COLOR);
					Toast.makeText(SignupActivity.this, "Name should be atleast 4 characters", Toast.LENGTH_SHORT).show();
				}
				else
				{
					mUsername.setTextColor(VALID_TEXT_COLOR);
					if (Mobileno.length() < 10 )
					{
						mMobile.setTextColor(INVALID_TEXT_COLOR);
						Toast.makeText(SignupActivity.this, "Mobile Number should be atleast 10 digits", Toast.LENGTH_SHORT).show();
					}
					else
					{
						mMobile.setTextColor(VALID_TEXT_COLOR);
						if(!isEmailAddress((EditText) mEmail,true))
						{
							Toast.makeText(SignupActivity.this, "Please enter valid Email", Toast.LENGTH_SHORT).show();
						}
						else
						{
							// updateDisplay always writes at least 9 characters, e.g. "1-1-2000 ",
							// so a date picked through the dialog always passes this check.
							if(mDateDisplay.getText()==null || mDateDisplay.getText().length() < 5 )
							{
								mDateDisplay.setTextColor(INVALID_TEXT_COLOR);
								Toast.makeText(SignupActivity.this, "Set Date of Birth", Toast.LENGTH_SHORT).show();
							}
							else
							{
								// Builds the request date as zero-padded dd-mm-yyyy with a
								// trailing space; e.g. 5 March 1990 (mMonth 2) gives "05-03-1990
								// ".
								String dt,mm,ADob;
								dt = Integer.toString(mDay);
								mm = Integer.toString(mMonth + 1);
								if (mDay < 10)
								{
									dt ="0"+Integer.toString(mDay);
								}
								if ( (mMonth + 1) < 10)
								{
									mm ="0"+Integer.toString(mMonth + 1);
								}
								ADob = dt+"-"+mm+"-"+mYear+" ";

								URL SignUrl =new URL("https://auth.signup.example/register.php?action=signup&name="+URLEncoder.encode(username,"UTF-8")+"&email="+URLEncoder.encode(email,"UTF-8")+"&service=astrspks&mobile="+URLEncoder.encode(Mobileno,"UTF-8")+"&dob="+ADob);
								ProxyUrlUtil pU= new ProxyUrlUtil();
								String response=pU.getProxyXML(SignUrl, SignupActivity.this);

								Document responseXML = null;
								// A parse failure leaves responseXML null, which sends control to
								// the failure branch below instead of leaving the handler.
								try {
									responseXML = XMLUtil.stringToDocument(response);
								} catch (Exception e) {
									Toast.makeText(SignupActivity.this, "Error to Document", Toast.LENGTH_SHORT).show();
									e.printStackTrace();
								}
								// Success needs both a parsed document and no occurrence of
								// "Error" anywhere in the raw reply text.
								if ( responseXML != null && response.indexOf("Error") == -1 ) //Registration Successful
								{
									Node ENode =XMLUtil.findNamedElementNodeR(responseXML, "uid");
									String Uid = XMLUtil.getChildTextNodes(ENode);
									Toast.makeText(SignupActivity.this, "You have been successfully registered! ", Toast.LENGTH_SHORT).show();
									SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
									SharedPreferences.Editor editor = settings.edit();
									// The stored date is unpadded month-day-year, unlike the
									// request format; e.g. 5 March 1990 is stored as "3-5-1990 ".
									String Dob = (mMonth + 1) + "-" + mDay + "-" + mYear +" ";
									String Zodiac=MapZodiac();
									LogSnap.d("Zodiac",Zodiac) ;
									LogSnap.d("Register","true") ;
									editor.putBoolean("Registered", true);
									editor.putString("SUserId", Uid);
									editor.putString("SUserName", username);
									editor.putString("SUserDob", Dob);
									editor.putString("Zodiac", Zodiac);
									LogSnap.d("Register",Uid) ;
									// commit writes synchronously, so the registration keys are
									// saved before the landing screen starts.
									editor.commit();		

									// The result is set before finish so that an activity which
									// started this one for a result receives the entered values
									// and the uid.
									setResult(RESULT_OK, new Intent().putExtra("username", username)
											.putExtra("password", Mobileno)
											.putExtra("userid", Uid));
									Intent intent = new Intent(SignupActivity.this, LandingActivity.class);
									startActivity(intent);
									finish();							
								}
								else
								{
									// If a document was parsed, the text of its "M" element is
									// appended to the failure toast; a null document or a missing
									// element gives the bare message.
									Node ENode = responseXML == null ? null : XMLUtil.findNamedElementNodeR(responseXML, "M");
									if (ENode != null) {
										Toast.makeText(SignupActivity.this, "Registration Failed :"+XMLUtil.getChildTextNodes(ENode), Toast.LENGTH_SHORT).show();
									}else{
										Toast.makeText(SignupActivity.this, "Registration Failed :", Toast.LENGTH_SHORT).show();
									}
								}
							}
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				ReportError.OnErr("SignupActivity", e.getMessage(),e.getClass().toString());
			}
		}
	};
	/**
	 * Maps the stored date to a sun sign using one cutoff day per month: days up to the cutoff get
	 * the sign that began the previous month, and later days get the next one. E.g. mMonth 0 with
	 * mDay 20 is case 1, and 20 > 19 gives "Aquarius". A month outside 1..12 returns the empty
	 * string.
	 */
	public String MapZodiac()
	{
		String Zodiac="";
		switch(mMonth+1)
		{
		case 1 :
			if(mDay <= 19)
				Zodiac = "Capricorn";
			else
				Zodiac = "Aquarius";
			break;
		case 2:
			if(mDay <= 18)
				Zodiac = "Aquarius";
			else
				Zodiac = "Pisces";
			break;
		case 3:
			if(mDay <= 20)
				Zodiac = "Pisces";
			else
				Zodiac = "Aries";
			break;
		case 4:
			if(mDay <= 19)
				Zodiac = "Aries";
			else
				Zodiac = "Taurus";
			break;
		case 5:
			if(mDay <= 20)
				Zodiac = "Taurus";
			else 
				Zodiac = "Gemini";
			break;
		case 6:
			if(mDay <= 20)
				Zodiac = "Gemini";
				else 
				Zodiac = "Cancer";
			break;
		case 7:
			if(mDay <= 22)
				Zodiac = "Cancer";
			else 
				Zodiac = "Leo";
			break;
		case 8:
			if(mDay <= 22)
				Zodiac = "Leo";
			else 
				Zodiac = "Virgo";
			break;
		case 9:
			if(mDay <= 22)
				Zodiac = "Virgo";
			else 
				Zodiac = "Libra";
			break;
		case 10:
			if(mDay <= 22)
				Zodiac = "Libra";
			else 
				Zodiac = "Scorpio";
			break;
		case 11:
			if(mDay <= 21)
				Zodiac = "Scorpio";
			else 
				Zodiac = "Sagittarius";
			break;
		case 12:
			if(mDay <= 21)
				Zodiac = "Sagittarius";
			else 
				Zodiac = "Capricorn";
			break;
		}

		return Zodiac;
	}
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		// The window feature must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.signup);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Find Views
		mUsername= (TextView) findViewById(R.id.username);
		// The mobile number is read from the view whose layout id is password.
		mMobile= (TextView) findViewById(R.id.password);
		mEmail= (TextView) findViewById(R.id.email);

		mSignUpButton= (Button) findViewById(R.id.create_account_button);
		mSignUpButton.setOnClickListener(mOnSignUpClickListener);

		// Capture our View elements
		mDateDisplay = (TextView) findViewById(R.id.dateDisplay); //Initiilize Date TextView
		// The date text cannot be edited; it changes only through the picker.
		mDateDisplay.setEnabled(false);
		Button pickDate = (Button) findViewById(R.id.pickDate); // Initiazlize calendar button

		// Add a click listener to the button
		pickDate.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showDialog(DATE_DIALOG_ID);
			}
		}); 
		// Get the current date
		final Calendar c = Calendar.getInstance();
		// The date starts as today, so the picker first opens on the current date.
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * The managed-dialog mechanism calls this only once per id; later calls to showDialog reuse
	 * the returned dialog and pass through onPrepareDialog.
	 */
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case DATE_DIALOG_ID:
			// set date picker as current date
			dpckr=new DatePickerDialog(this,
					mDateSetListener, mYear, mMonth, mDay);
			// The negative button has an empty listener, so pressing it only dismisses the dialog
			// and leaves the date fields unchanged.
			dpckr.setButton(DialogInterface.BUTTON_NEGATIVE
					, getString(android.R.string.cancel), new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
				}
			});
			{
				TextView titleV = new TextView(this);
				titleV.setPadding(10, 5, 5, 5);
				titleV.setTextSize(17);
				titleV.setText(Html.fromHtml("<b>  Enter your Date of Birth</b>"));
				dpckr.setCustomTitle(titleV);
			}

			return dpckr;

		}
		return null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch(id)
		{
		case DATE_DIALOG_ID:
			// Resets the picker to the last confirmed date, so a date spun to and then cancelled
			// is not kept.
			dpckr.updateDate(mYear, mMonth, mDay);
		{
			TextView titleV = new TextView(this);
			titleV.setPadding(10, 5, 5, 5);
			titleV.setTextSize(17);
			titleV.setText(Html.fromHtml("<b>  Enter your Date of Birth</b>"));
			dpckr.setCustomTitle(titleV);
		}
		break;
		}
	}

	private void updateDisplay()
	{
		// Writes unpadded month-day-year plus a trailing space, the same shape as the date later
		// stored in preferences.
		this.mDateDisplay.setText(
				new StringBuilder()
				// Month is 0 based so add 1
				.append(mMonth + 1).append("-")
				.append(mDay).append("-")
				.append(mYear).append(" "));
	}

	private static String pad(int c)
	{
		// Zero-pads to two digits, e.g. 7 gives "07"; values of 10 and above are returned
		// unchanged.
		return c >= 10 ? String.valueOf(c) : "0" + String.valueOf(c);
	}

	private DatePickerDialog.OnDateSetListener mDateSetListener =
		new DatePickerDialog.OnDateSetListener()
	{
		// Runs only when a date is confirmed; it overwrites all three fields and refreshes the
		// display.
		public void onDateSet(DatePicker view, int year,
				int monthOfYear, int dayOfMonth)
		{
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDisplay();
		}
	};

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Returns false for empty or whitespace-only text, and in that case rewrites the field with
	 * the trimmed, now empty, text.
	 */
	boolean hasText(EditText editText)
	{
		boolean validated = true;
		String text = editText.getText().toString().trim();
		if(text.length() == 0)
		{
			editText.setText(text);
			validated = false;
		}
		return validated;
	}
	
	boolean isEmailAddress(EditText editText, boolean required)
	{
		String regex = "^([^@\\s]+)@((?:[-a-zA-Z0-9]+\\.)+[a-zA-Z]{2,})$";
		return isValid(editText, regex, required);
	}
	
	boolean isValid(EditText editText, String regex, boolean required)
	{
		boolean validated = true;
		String text = editText.getText().toString().trim();
		boolean hasText = hasText(editText);
		// The colour is reset first, so a field that was red turns black again; only a non-empty
		// value that fails the pattern is painted red, and an empty required field stays black.
		editText.setTextColor(VALID_TEXT_COLOR);
		if(required && !hasText)
		{
			validated = false;
		}
		
		// Validate the contents of the field not if it's empty and not required
		if(validated && hasText)
		{
			// Pattern.matches requires the whole trimmed text to match, not just a part of it.
			if(!Pattern.matches(regex, text))
			{
				editText.setTextColor(INVALID_TEXT_COLOR);
				validated = false;
			}
		}
		return validated;
	}
}
