/*
 * Drives the email sign-in screen through Robolectric against the test server, reaching it the way
 * a user does, from the start screen's email button. Tests that need a known address first create
 * it with a sign-up POST, then fill both fields, click the sign-in button and idle until the
 * asynchronous outcome appears: the screen finishing, a field error or a toast. The ServerLog rule
 * captures the server's request lines, so the success test can check how the sign-in request was
 * sent. An account must exist before sign-in, so account is always called before openLogin.
 */
package com.calsabex.android.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.calsabex.android.AppTest;
import com.calsabex.android.R;
import com.calsabex.android.utils.Utils;
import com.dd.processbutton.iml.ActionProcessButton;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginCalsabexActivityTest extends AppTest {

	/**
	 * A new rule instance swaps System.out around each test, so only this test's requests are in
	 * the log.
	 */
	@Rule
	public ServerLog log = new ServerLog();

	@Test
	public void successStoresTheAppIdOpensTheDrawerAndRemembersTheEmailOnly() throws Exception {
		account("login-ok");
		LoginCalsabexActivity login = openLogin();

		signIn(login, "login-ok@mail.example", "secret");
		// Sign-in answers asynchronously; waiting for the screen to finish ensures the stored id
		// and the next activity exist before the assertions.
		idleUntil(login::isFinishing);

		// The id kept under "app_id" in the private "calsabex" preferences must equal the one
		// Utils.getAppId reports.
		assertEquals(Utils.getAppId(app), app.getSharedPreferences("calsabex", Context.MODE_PRIVATE)
				.getString("app_id", null));
		assertEquals(DrawerActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// A freshly built screen shows what was remembered: the email is prefilled and the
		// password field is empty.
		LoginCalsabexActivity again = Robolectric.buildActivity(LoginCalsabexActivity.class).setup().get();
		assertEquals("login-ok@mail.example", field(again, R.id.calsabex_login_email).getText().toString());
		assertEquals("", field(again, R.id.calsabex_login_password).getText().toString());
		// No stored preference value, under any key, equals the password.
		assertFalse(app.getSharedPreferences("calsabex", Context.MODE_PRIVATE).getAll().containsValue("secret"));
		// Only the first /v2/signin line is checked. It must start with "POST " and must not
		// contain the password, so the password is not in the request line.
		String signin = log.requests("/v2/signin").get(0);
		assertTrue(signin, signin.startsWith("POST ") && !signin.contains("secret"));
	}

	@Test
	public void emptyAndInvalidFieldsAreMarked() throws Exception {
		LoginCalsabexActivity login = openLogin();
		EditText email = field(login, R.id.calsabex_login_email);
		EditText password = field(login, R.id.calsabex_login_password);

		// With both fields empty, both are marked as required.
		signIn(login, "", "");
		assertEquals(app.getString(R.string.error_field_required), email.getError().toString());
		assertEquals(app.getString(R.string.error_field_required), password.getError().toString());

		// An address without "@" is invalid, while a non-empty password gets no error, so each
		// attempt resets the previous errors.
		signIn(login, "no-at-sign.example", "secret");
		assertEquals(app.getString(R.string.error_invalid_email), email.getError().toString());
		assertNull(password.getError());

		// A space in the address is also rejected, and the button never shows progress and the
		// screen stays open.
		signIn(login, "a b@mail.example", "secret");
		assertEquals(app.getString(R.string.error_invalid_email), email.getError().toString());
		assertEquals(0, ((ActionProcessButton) login.findViewById(R.id.calsabex_sign_in_button)).getProgress());
		assertFalse(login.isFinishing());
	}

	@Test
	public void wrongEmailWrongPasswordAndNetworkErrorsAreShown() throws Exception {
		account("login-wrong");
		LoginCalsabexActivity login = openLogin();
		EditText email = field(login, R.id.calsabex_login_email);
		EditText password = field(login, R.id.calsabex_login_password);

		signIn(login, "nobody@mail.example", "secret");
		// The server's reply is asynchronous, so the test idles until the error is set.
		idleUntil(() -> email.getError() != null);
		assertEquals(app.getString(R.string.error_incorrect_email), email.getError().toString());

		// With the right address but the wrong password, only the password is marked and the
		// earlier email error is cleared.
		signIn(login, "login-wrong@mail.example", "other");
		idleUntil(() -> password.getError() != null);
		assertEquals(app.getString(R.string.error_incorrect_password), password.getError().toString());
		assertNull(email.getError());

		serverDown();
		// The finally block brings the server back even if the wait fails, so later tests do not
		// run against a down server.
		try {
			signIn(login, "login-wrong@mail.example", "secret");
			idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		} finally {
			serverBack();
		}
		assertEquals(app.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
	}

	@Test
	public void forgotPasswordDialogIsPrefilledAndAnswersKnownAndUnknownEmails() throws Exception {
		account("forgot");
		LoginCalsabexActivity login = openLogin();
		EditText email = field(login, R.id.calsabex_login_email);

		// The email is typed before the link is clicked, so the dialog opens prefilled with it.
		email.setText("forgot@mail.example");
		AlertDialog dialog = forgotPasswordDialog(login);
		assertEquals("forgot@mail.example", field(dialog, R.id.dialog_simple_edit_text_field).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waiting on the toast count rather than the latest text keeps the second reply from being
		// confused with the first toast, which would still be the latest.
		idleUntil(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(app.getString(R.string.succes_forgot_password), ShadowToast.getTextOfLatestToast());

		// The second dialog is prefilled with an address the server doesn't know, and the reply is
		// the incorrect-email message.
		email.setText("unknown@mail.example");
		forgotPasswordDialog(login).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> ShadowToast.shownToastCount() == 2);
		assertEquals(app.getString(R.string.error_incorrect_email), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void upReturnsToTheSignInScreen() throws Exception {
		LoginCalsabexActivity login = openLogin();
		// The home (Up) item finishes the sign-in screen.
		shadowOf(login).clickMenuItem(android.R.id.home);
		assertTrue(login.isFinishing());
	}

	/** An email account on the server, NAME@mail.example with password "secret". */
	private static void account(String name) throws Exception {
		// The JSON is built by concatenation, so the name must not contain quotes or backslashes;
		// the username is the bare name.
		post("/v2/signup", "{\"email\":\"" + name + "@mail.example\",\"username\":\"" + name
				+ "\",\"new_password\":\"secret\",\"new_password_confirmation\":\"secret\"}");
	}

	/** The sign-in screen, opened as a user opens it: from the start screen's email account button. */
	private LoginCalsabexActivity openLogin() throws Exception {
		MainActivity main = launch();
		main.findViewById(R.id.sign_in_calsabex).performClick();
		// startNext returns the activity that the click just started.
		return startNext();
	}

	/**
	 * Both fields are overwritten on every call, so values from an earlier attempt never carry
	 * over.
	 */
	private static void signIn(LoginCalsabexActivity login, String email, String password) {
		field(login, R.id.calsabex_login_email).setText(email);
		field(login, R.id.calsabex_login_password).setText(password);
		login.findViewById(R.id.calsabex_sign_in_button).performClick();
	}

	private static AlertDialog forgotPasswordDialog(LoginCalsabexActivity login) {
		login.findViewById(R.id.forgot_password_link).performClick();
		// The latest alert dialog is the one this click has just opened.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static EditText field(LoginCalsabexActivity activity, int id) {
		return (EditText) activity.findViewById(id);
	}

	private static EditText field(AlertDialog dialog, int id) {
		return (EditText) dialog.findViewById(id);
	}
}
