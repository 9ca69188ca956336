package com.calsabex.android.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.processbutton.iml.ActionProcessButton;
import com.calsabex.android.R;
import com.calsabex.android.controllers.LoginCalsabexController;
import com.calsabex.android.utils.ConstantProvider;

/**
 * Email and password sign-in. The controller reports the outcome through the load* callbacks,
 * which reset or complete the button.
 */
public class LoginCalsabexActivity extends Activity {

	// UI Elements
	private EditText mEmailView;
	private EditText mPasswordView;
	private EditText mDialogEmailView;
	private ActionProcessButton mSigninButton;

	// Utils
	private int mSigninColor;
	private String mEmail;
	private String mPassword;
	private String mDialogEmail;
	private LoginCalsabexController mController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_calsabex);

		mSigninColor = getResources().getColor(R.color.signin_color);

		mController = new LoginCalsabexController(this);

		// Set up the email UI elements
		mEmail = mController.getSavedEmail();
		mEmailView = (EditText) findViewById(R.id.calsabex_login_email);
		mEmailView.setText(mEmail);

		// Set up the password UI elements
		mPassword = mController.getSavedPassword();
		mPasswordView = (EditText) findViewById(R.id.calsabex_login_password);
		mPasswordView.setText(mPassword);
		mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// R.id.login is the keyboard action of the password field, and IME_NULL comes from
				// the Enter key. Both submit the form.
				if (id == R.id.login || id == EditorInfo.IME_NULL) {
					attemptLogin();
					return true;
				}
				return false;
			}
		});

		// Set up the sign-in button
		mSigninButton = (ActionProcessButton) findViewById(R.id.calsabex_sign_in_button);
		mSigninButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptLogin();
			}
		});

		// Set up the forgot password link
		findViewById(R.id.forgot_password_link).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				retrievePassword();
			}
		});

		// Set up the sign-up link
		findViewById(R.id.signup_link).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginCalsabexActivity.this, SignupCalsabexActivity.class);
				startActivity(intent);
			}
		});

		// Color Drawable
		mEmailView.getCompoundDrawables()[0].mutate().setColorFilter(mSigninColor, PorterDuff.Mode.SRC_ATOP);
		// mutate() gives this view its own drawable state, so the tint does not spread to other
		// users of the same drawable. Index 0 is the left drawable, which the layout must set.
		mPasswordView.getCompoundDrawables()[0].mutate().setColorFilter(mSigninColor, PorterDuff.Mode.SRC_ATOP);

		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Reapplied on each menu preparation, so the action bar keeps the sign-in color.
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(ConstantProvider.ScreensColors.SIGNIN.color)));
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up returns to the sign-in screen, which started this one.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// Controller callbacks

	public void loadSigninSuccess() {
		setSigninButton(100, getResources().getString(R.string.success));
		Intent intent = new Intent(this, DrawerActivity.class);
		startActivity(intent);
		this.finish();
	}

	public void loadForgotPasswordSuccess() {
		Toast toast = Toast.makeText(this, getString(R.string.succes_forgot_password), Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show();
	}

	public void loadEmailError() {
		setSigninButton(0);
		mEmailView.setError(getString(R.string.error_incorrect_email));
		mEmailView.requestFocus();
	}

	public void loadPasswordError() {
		setSigninButton(0);
		mPasswordView.setError(getString(R.string.error_incorrect_password));
		mPasswordView.requestFocus();
	}

	public void loadForgotPasswordEmailError() {
		Toast toast = Toast.makeText(this, getString(R.string.error_incorrect_email), Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show();
	}

	public void loadUnexpectedError() {
		setSigninButton(0);
		Toast toast = Toast.makeText(this, getString(R.string.error_network), Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show();
	}

	// Utils

	/**
	 * Attempts to sign in the account specified by the login form.
	 * If there are form errors (invalid email, missing fields, etc.), the
	 * errors are presented and no actual login attempt is made.
	 */
	private void attemptLogin() {

		// ENDLESS must be set before progress 1 so the button loops its animation while the
		// request runs.
		mSigninButton.setMode(ActionProcessButton.Mode.ENDLESS);
		setSigninButton(1);

		// Reset errors
		mEmailView.setError(null);
		mPasswordView.setError(null);

		// Retrieve the entered email and password
		mEmail = mEmailView.getText().toString();
		mPassword = mPasswordView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// TextUtils.isEmpty can test for nulls
		// Check that a password was entered
		if (TextUtils.isEmpty(mPassword)) {
			mPasswordView.setError(getString(R.string.error_field_required));
			focusView = mPasswordView;
			cancel = true;
		}

		// Check for a valid email address
		if (TextUtils.isEmpty(mEmail)) {
			mEmailView.setError(getString(R.string.error_field_required));
			focusView = mEmailView;
			cancel = true;
		} else if (!mEmail.contains("@") || mEmail.contains(" ")) {
			mEmailView.setError(getString(R.string.error_invalid_email));
			focusView = mEmailView;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt login and focus the first
			// form field with an error.
			focusView.requestFocus();
			// Progress 0 returns the button to its normal state, since no request was sent.
			setSigninButton(0);
		} else {
			// Perform the user login attempt
			mController.performSignin(mEmail, mPassword);
		}
	}

	/**
	 * Display a dialog to retrieve password
	 */
	@SuppressLint("InflateParams")
	private void retrievePassword() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// The null parent is allowed because the dialog supplies the container.
		builder.setView(getLayoutInflater().inflate(R.layout.dialog_simple_edit_text, null));

		builder.setMessage(R.string.dialog_message_forgot_password);
		builder.setTitle(R.string.dialog_title_forgot_password);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mDialogEmail = mDialogEmailView.getText().toString();
				mController.performRetrievePassword(mDialogEmail);
			}
		});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// Create the AlertDialog object and show it
		AlertDialog dialog = builder.create();

		// The custom view exists only after show(), so the lookup must follow it. The positive
		// button reads mDialogEmailView, which is assigned here.
		dialog.show();
		mDialogEmailView = (EditText) dialog.findViewById(R.id.dialog_simple_edit_text_field);
		// Prefills the dialog with the email already typed.
		if (mEmailView.getText() != null) {
			mDialogEmailView.setText(mEmailView.getText().toString());
		}
	}

	/**
	 * Set the progression of the ProcessButton
	 * 
	 * @param progress progression to display
	 */
	private void setSigninButton(int progress) {
		mSigninButton.setProgress(progress);
	}

	/**
	 * Set the progression and display text of the ProcessButton
	 * 
	 * @param progress progression to display
	 * @param text text to display
	 */
	private void setSigninButton(int progress, String text) {
		// As used here, 0 is the normal state, 1 runs the endless animation and 100 is complete.
		mSigninButton.setProgress(progress);
		mSigninButton.setText(text);
	}
}
