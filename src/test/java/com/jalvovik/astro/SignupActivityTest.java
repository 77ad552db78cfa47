/*
 * Fills the sign-up form and clicks create to check registration. A valid form saves the user and
 * the derived sign in AstroPref and opens the landing screen; each broken field gives its own
 * toast and saves nothing; and a reused email gets the server's refusal. signUp builds a fresh
 * activity on every call, so each case starts from an empty form.
 */
package com.jalvovik.astro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SignupActivityTest extends StubServerTest {

	/** A number and an email no earlier registration on this stub server used. */
	private static final String MOBILE = String.format("9%09d", System.nanoTime() % 1000000000L);
	private static final String EMAIL = "ravi" + System.nanoTime() + "@example.com";

	/** Fills the form, picks 5 November 1990 in the date dialog (when date), and clicks create. */
	private static SignupActivity signUp(String name, String mobile, String email, boolean date) {
		SignupActivity a = Robolectric.buildActivity(SignupActivity.class).setup().get();
		((TextView) a.findViewById(R.id.username)).setText(name);
		((TextView) a.findViewById(R.id.password)).setText(mobile);
		((TextView) a.findViewById(R.id.email)).setText(email);
		if (date) {
			a.findViewById(R.id.pickDate).performClick();
			DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
			// Months are 0-based here, so 10 is November.
			d.updateDate(1990, 10, 5);
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Runs the work that the dialog's click posted to the main looper, so the picked date
			// is set before create is clicked.
			shadowOf(Looper.getMainLooper()).idle();
		}
		a.findViewById(R.id.create_account_button).performClick();
		return a;
	}

	@Test
	public void validFormRegistersAndOpensLanding() {
		SignupActivity a = signUp("Ravi Kumar", MOBILE, EMAIL, true);
		SharedPreferences p = a.getSharedPreferences("AstroPref", 0);
		assertTrue(p.getBoolean("Registered", false));
		assertFalse(p.getString("SUserId", "").isEmpty());
		assertEquals("Ravi Kumar", p.getString("SUserName", null));
		// 5 November falls in Scorpio.
		assertEquals("Scorpio", p.getString("Zodiac", null));
		assertEquals(LandingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void formChecksRefuseWithTheirToasts() {
		// Each case breaks one rule, in the order the rules are checked: a name that is too short,
		// a mobile number that is too short, an email without @, and an otherwise valid form with
		// no date picked.
		String[][] cases = {
				{ "Ram", "9876543210", "ram@example.com", "Name should be atleast 4 characters" },
				{ "Ravi Kumar", "98765", "ravi@example.com", "Mobile Number should be atleast 10 digits" },
				{ "Ravi Kumar", "9876543210", "ravi.example.com", "Please enter valid Email" },
				{ "Ravi Kumar", "9876543210", "ravi@example.com", "Set Date of Birth" } };
		for (String[] c : cases) {
			SignupActivity a = signUp(c[0], c[1], c[2], false);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
			// A refused form must leave AstroPref empty and start no activity.
			assertTrue(a.getSharedPreferences("AstroPref", 0).getAll().isEmpty());
			assertNull(shadowOf(a).getNextStartedActivity());
		}
	}

	@Test
	public void repeatedRegistrationShowsServerMessage() {
		String email = "again" + System.nanoTime() + "@example.com";
		// MOBILE always starts with 9, so replacing that digit with 8 and then 7 gives two new
		// numbers; only the email repeats, so the second refusal comes from the email.
		signUp("Ravi Kumar", MOBILE.replaceFirst("^9", "8"), email, true);
		signUp("Ravi Kumar", MOBILE.replaceFirst("^9", "7"), email, true);
		assertEquals("Registration Failed :Email already registered", ShadowToast.getTextOfLatestToast());
	}
}
