/*
 * Collects the sign-up fields, checks them locally and passes them to
 * SignupController.performSignup. The ActionProcessButton shows progress: attemptSignup sets it to
 * 1 in endless mode before checking. A failed check or a controller error sets it back to 0.
 * loadSuccess sets it to 100 with the success text, opens DrawerActivity and finishes. Field
 * errors are reset on each attempt, and only the top-most invalid field gets the focus.
 */
package com.calsabex.android.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.dd.processbutton.iml.ActionProcessButton;
import com.calsabex.android.R;
import com.calsabex.android.controllers.SignupController;
import com.calsabex.android.utils.ConstantProvider;

/**
 * Sign-up form: email, username, password and its confirmation. The controller reports the
 * outcome through the load* callbacks, which reset or complete the button.
 */
public class SignupCalsabexActivity extends Activity {

	// UI Elements
	private EditText mEmailView;
	private EditText mUsernameView;
	private EditText mPasswordView;
	private EditText mConfirmationView;
	private ActionProcessButton mSignupButton;

	// Utils
	private int mSigninColor;
	private SignupController mController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup_calsabex);

		// Resolved once here and used to tint the four field icons.
		mSigninColor = getResources().getColor(R.color.signin_color);

		// Created before the views are looked up; the controller reports back through the load*
		// methods.
		mController = new SignupController(this);

		mEmailView = (EditText) findViewById(R.id.signup_email);
		mUsernameView = (EditText) findViewById(R.id.signup_username);
		mPasswordView = (EditText) findViewById(R.id.signup_password);
		mConfirmationView = (EditText) findViewById(R.id.signup_password_confirmation);

		// Set up the sign-up button
		mSignupButton = (ActionProcessButton) findViewById(R.id.signup_button);
		mSignupButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptSignup();
			}
		});

		// Color Drawable: index 0 is the left drawable, which the layout must set
		mEmailView.getCompoundDrawables()[0].mutate().setColorFilter(mSigninColor, PorterDuff.Mode.SRC_ATOP);
		// mutate() gives each field its own drawable state, so the tint doesn't spread to other
		// users of the same drawable resource.
		mUsernameView.getCompoundDrawables()[0].mutate().setColorFilter(mSigninColor, PorterDuff.Mode.SRC_ATOP);
		mPasswordView.getCompoundDrawables()[0].mutate().setColorFilter(mSigninColor, PorterDuff.Mode.SRC_ATOP);
		mConfirmationView.getCompoundDrawables()[0].mutate().setColorFilter(mSigninColor, PorterDuff.Mode.SRC_ATOP);

		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// ScreensColors holds resource ids, so the colour is resolved here before it becomes the
		// action bar background.
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(ConstantProvider.ScreensColors.SIGNIN.color)));
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow only closes this screen and returns to whatever started it.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	// Controller callbacks

	public void loadSuccess() {
		// 100 shows the button as complete, and its label becomes the success text before the
		// drawer opens.
		setSignupButton(100, getResources().getString(R.string.success));
		Intent intent = new Intent(this, DrawerActivity.class);
		startActivity(intent);
		// Finished, so going back from the drawer doesn't return to the form.
		this.finish();
	}

	public void loadEmailTakenError() {
		// 0 puts the button back to idle, so the user can try again.
		setSignupButton(0);
		mEmailView.setError(getString(R.string.error_email_taken));
		mEmailView.requestFocus();
	}

	public void loadUsernameTakenError() {
		setSignupButton(0);
		mUsernameView.setError(getString(R.string.error_username_taken));
		mUsernameView.requestFocus();
	}

	public void loadUnexpectedError() {
		setSignupButton(0);
		Toast toast = Toast.makeText(this, getString(R.string.error_network), Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show();
	}

	// Utils

	/**
	 * Attempts to create the account specified by the sign-up form.
	 * If there are form errors (invalid email, missing fields, different
	 * passwords), the errors are presented and no request is made.
	 */
	private void attemptSignup() {

		// Endless mode animates without a real percentage. Any progress from 1 to 99 shows the
		// button as working, while 0 is idle and 100 is complete.
		mSignupButton.setMode(ActionProcessButton.Mode.ENDLESS);
		setSignupButton(1);

		// Reset errors
		mEmailView.setError(null);
		mUsernameView.setError(null);
		mPasswordView.setError(null);
		mConfirmationView.setError(null);

		String email = mEmailView.getText().toString();
		String username = mUsernameView.getText().toString();
		String password = mPasswordView.getText().toString();
		String confirmation = mConfirmationView.getText().toString();

		// cancel stops the request. Because of the checking order, focusView ends on the last
		// field flagged, which is the top-most one.
		boolean cancel = false;
		View focusView = null;

		// Checked from the bottom up, so the first field with an error gets the focus
		if (TextUtils.isEmpty(confirmation)) {
			mConfirmationView.setError(getString(R.string.error_field_required));
			focusView = mConfirmationView;
			cancel = true;
		} else if (!confirmation.equals(password)) {
			mConfirmationView.setError(getString(R.string.error_passwords_differ));
			focusView = mConfirmationView;
			cancel = true;
		}

		if (TextUtils.isEmpty(password)) {
			mPasswordView.setError(getString(R.string.error_field_required));
			focusView = mPasswordView;
			cancel = true;
		}

		if (TextUtils.isEmpty(username)) {
			mUsernameView.setError(getString(R.string.error_field_required));
			focusView = mUsernameView;
			cancel = true;
		}

		// Same rule as the sign-in form
		if (TextUtils.isEmpty(email)) {
			mEmailView.setError(getString(R.string.error_field_required));
			focusView = mEmailView;
			cancel = true;
		} else if (!email.contains("@") || email.contains(" ")) {
			mEmailView.setError(getString(R.string.error_invalid_email));
			focusView = mEmailView;
			cancel = true;
		}

		if (cancel) {
			// focusView can't be null here, since every branch that sets cancel also sets it.
			focusView.requestFocus();
			setSignupButton(0);
		} else {
			// The button is left in progress here; after this, only the load* callbacks change it.
			mController.performSignup(email, username, password, confirmation);
		}
	}

	/**
	 * Set the progression of the ProcessButton
	 * 
	 * @param progress progression to display
	 */
	private void setSignupButton(int progress) {
		mSignupButton.setProgress(progress);
	}

	/**
	 * Set the progression and display text of the ProcessButton
	 * 
	 * @param progress progression to display
	 * @param text text to display
	 */
	private void setSignupButton(int progress, String text) {
		mSignupButton.setProgress(progress);
		mSignupButton.setText(text);
	}
}
