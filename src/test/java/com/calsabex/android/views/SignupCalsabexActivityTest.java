/*
 * Drives the sign-up screen the way a user would. Each test reaches it from the start screen
 * through the login screen, fills the four fields with signUp and presses the button. It then
 * waits with idleUntil before checking field errors, toasts, stored preferences or the next
 * started activity. The success case also asks the test server's status endpoint whether the new
 * account exists. The error case creates a taken account with a direct POST before opening the
 * form, and takes the server down to force a network failure, bringing it back in a finally block.
 */
package com.calsabex.android.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;

import com.calsabex.android.AppTest;
import com.calsabex.android.R;
import com.calsabex.android.utils.Utils;
import com.dd.processbutton.iml.ActionProcessButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class SignupCalsabexActivityTest extends AppTest {

	@Test
	public void successSignsInAndOpensTheDrawer() throws Exception {
		SignupCalsabexActivity signup = openSignup();

		signUp(signup, "signup-ok@mail.example", "signupok", "secret", "secret");
		// The activity finishing is the sign that the request came back; asserting before it would
		// race the request.
		idleUntil(signup::isFinishing);

		String appId = Utils.getAppId(app);
		// The app id saved under "app_id" must equal the one Utils reports, so the saved session
		// is tied to that id.
		assertEquals(appId, app.getSharedPreferences("calsabex", Context.MODE_PRIVATE).getString("app_id", null));
		// Asks the server's status endpoint about that app id; the new username must appear,
		// proving the sign-up reached the server and did not only change local state.
		try (InputStream status = new URL(server.url() + "/v2/status?appId=" + appId).openStream()) {
			assertTrue(new String(status.readAllBytes(), StandardCharsets.UTF_8).contains("\"username\":\"signupok\""));
		}
		assertEquals(DrawerActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void emptyFieldsAnInvalidEmailAndUnequalPasswordsAreRefused() throws Exception {
		SignupCalsabexActivity signup = openSignup();
		EditText email = field(signup, R.id.signup_email);
		EditText confirmation = field(signup, R.id.signup_password_confirmation);
		String required = app.getString(R.string.error_field_required);

		// With all four fields empty, every field gets the required-field error, so validation
		// does not stop at the first bad field.
		signUp(signup, "", "", "", "");
		for (int id : new int[] {R.id.signup_email, R.id.signup_username, R.id.signup_password,
				R.id.signup_password_confirmation}) {
			assertEquals(required, field(signup, id).getError().toString());
		}

		// An address without an at sign fails email validation, while the equal passwords leave
		// the confirmation without an error.
		signUp(signup, "no-at-sign.example", "refused", "secret", "secret");
		assertEquals(app.getString(R.string.error_invalid_email), email.getError().toString());
		assertNull(confirmation.getError());

		// Differing passwords mark only the confirmation, and the email error left by the previous
		// attempt is cleared by this one.
		signUp(signup, "refused@mail.example", "refused", "secret", "other");
		assertEquals(app.getString(R.string.error_passwords_differ), confirmation.getError().toString());
		assertNull(email.getError());
		// A progress of 0 and an open activity show that no request was sent for any of the
		// refused forms.
		assertEquals(0, ((ActionProcessButton) signup.findViewById(R.id.signup_button)).getProgress());
		assertFalse(signup.isFinishing());
	}

	@Test
	public void emailTakenUsernameTakenAndOtherErrorsAreShown() throws Exception {
		// Creates the taken account first, so the form's attempts collide with its email and then
		// with its username.
		post("/v2/signup", "{\"email\":\"taken@mail.example\",\"username\":\"taken\","
				+ "\"new_password\":\"secret\",\"new_password_confirmation\":\"secret\"}");
		SignupCalsabexActivity signup = openSignup();
		EditText email = field(signup, R.id.signup_email);
		EditText username = field(signup, R.id.signup_username);

		signUp(signup, "taken@mail.example", "free", "secret", "secret");
		// Server refusals arrive asynchronously, so the test waits for the error to be set rather
		// than asserting at once.
		idleUntil(() -> email.getError() != null);
		assertEquals(app.getString(R.string.error_email_taken), email.getError().toString());

		signUp(signup, "free@mail.example", "taken", "secret", "secret");
		idleUntil(() -> username.getError() != null);
		assertEquals(app.getString(R.string.error_username_taken), username.getError().toString());
		assertNull(email.getError());

		// With the server down the request fails; serverBack in finally keeps a failed assertion
		// from leaving the server down for later tests.
		serverDown();
		try {
			signUp(signup, "other@mail.example", "other", "secret", "secret");
			idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		} finally {
			serverBack();
		}
		// A network failure shows as a toast rather than a field error, and the form stays open
		// for another try.
		assertEquals(app.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
		assertFalse(signup.isFinishing());
	}

	/** The sign-up form, opened as a user opens it: the start screen, its email account button, the sign-up link. */
	private SignupCalsabexActivity openSignup() throws Exception {
		// The clicks must come in this order, since each button is only reachable from the
		// activity opened before it.
		MainActivity main = launch();
		main.findViewById(R.id.sign_in_calsabex).performClick();
		LoginCalsabexActivity login = startNext();
		login.findViewById(R.id.signup_link).performClick();
		return startNext();
	}

	/**
	 * Sets all four fields before clicking and overwrites whatever an earlier attempt left, so
	 * repeated calls on one activity each test a full new set of inputs.
	 */
	private static void signUp(SignupCalsabexActivity signup, String email, String username, String password,
			String confirmation) {
		field(signup, R.id.signup_email).setText(email);
		field(signup, R.id.signup_username).setText(username);
		field(signup, R.id.signup_password).setText(password);
		field(signup, R.id.signup_password_confirmation).setText(confirmation);
		signup.findViewById(R.id.signup_button).performClick();
	}

	private static EditText field(SignupCalsabexActivity signup, int id) {
		return (EditText) signup.findViewById(id);
	}
}
