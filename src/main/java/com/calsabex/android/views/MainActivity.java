/*
 * Routes the user from the entry screen by state. Offline, it shows a dialog whose OK closes the
 * activity; with an app id saved in preferences, it opens DrawerActivity at once. Otherwise it
 * shows Twitter, Instagram and Calsabex sign-in buttons. The Twitter and Instagram buttons start
 * MainActivityController flows, whose results arrive through onActivityResult and then
 * userDataRetrieved, which opens DrawerActivity. The controller and both button fields are
 * assigned only in that last case.
 */
package com.calsabex.android.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.dd.processbutton.iml.ActionProcessButton;
import com.calsabex.android.R;
import com.calsabex.android.controllers.MainActivityController;
import com.calsabex.android.utils.ConstantProvider;
import com.calsabex.android.utils.PreferencesUtils;
import com.calsabex.android.utils.Utils;

public class MainActivity extends Activity {

	private ActionProcessButton signinTwitter;
	private ActionProcessButton signinInstagram;
	private MainActivityController controller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// The connection check runs before any layout is set, so in the offline case only the
		// dialog is shown.
		if (!Utils.isInternetConnected(cm)) {
			Log.w("MainActivity.onCreate", "Not connected");
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.dialog_title_no_connexion)).setMessage(getResources().getString(R.string.dialog_message_no_connexion))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.this.finish();
						}
					});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} else if (PreferencesUtils.canRetrieveAppIdFromPreferences(this)) {
			Log.e("already logged in", "LOGGED IN");
			Intent intent = new Intent(this, DrawerActivity.class);
			startActivity(intent);
			finish();
		} else {
			setContentView(R.layout.activity_main);

			controller = new MainActivityController(this);

			/* Set up the sign-in button for Twitter */
			signinTwitter = (ActionProcessButton) findViewById(R.id.sign_in_twitter);
			// Progress 1 marks the button busy while the sign-in runs; 100 later marks success and
			// 0 returns it to idle.
			signinTwitter.setMode(ActionProcessButton.Mode.ENDLESS);
			signinTwitter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {// Start animation and connect with Twitter
					signinTwitter.setProgress(1);
					controller.connectTwitter();
				}
			});

			/* Set up the sign-in button for Instagram */
			signinInstagram = (ActionProcessButton) findViewById(R.id.sign_in_instagram);
			signinInstagram.setMode(ActionProcessButton.Mode.ENDLESS);
			signinInstagram.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {// Start animation and connect with Instagram
					signinInstagram.setProgress(1);
					controller.connectInstagram();
				}
			});

			/* Set up the sign-in button for Calsabex */
			ActionProcessButton signinCalsabex = (ActionProcessButton) findViewById(R.id.sign_in_calsabex);
			signinCalsabex.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MainActivity.this, LoginCalsabexActivity.class);
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Handles the result of a sign-in activity: either a Twitter token, or the provider whose user data has to be retrieved.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.e("MainActivity.onActivityResult", "resultCode: " + resultCode);
		// A successful result carries either "tk", whose extras go to the controller as Twitter
		// results, or "provider", naming the account whose user data is fetched; results with
		// neither key are ignored.
		if (resultCode == RESULT_OK) {
			Bundle extras = null;
			if (data != null) {
				extras = data.getExtras();
			}
			if (extras != null) {
				if (extras.containsKey("tk")) {
					controller.twitterRetrieveResults(extras);
				} else if (extras.containsKey("provider")) {
					controller.retrieveUserData(extras.getString("provider"));
				}
			}

		} else if (resultCode == RESULT_CANCELED) {
			resetProcessButtons();
		}
	}

	/**
	 * Callback from Controller, when user data has been stored.
	 * 
	 * @param provider provider the user signed in with
	 */
	public void userDataRetrieved(String provider) {

		// The Instagram path completes on the calling thread, while Twitter goes through
		// connectedToTwitter, which runs the same steps on the UI thread.
		if (provider.equals(ConstantProvider.Providers.INSTAGRAM.value)) {
			signinInstagram.setProgress(100);
			connected();
		} else if (provider.equals(ConstantProvider.Providers.TWITTER.value)) {
			connectedToTwitter();
		}
	}

	/**
	 * Callback from controller when the authentication done. Called from external Thread, have to run on UiThread
	 */
	public void connectedToTwitter() {
		// The controller calls this from another thread, and the button update and activity start
		// must happen on the UI thread.
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				signinTwitter.setProgress(100);
				connected();
			}
		});
	}

	private void connected() {
		Intent intent = new Intent(this, DrawerActivity.class);
		startActivity(intent);
		finish();
	}

	private void resetProcessButtons() {
		// Only a button that has left progress 0 is reset.
		if (signinTwitter.getProgress() > 0) {
			signinTwitter.setProgress(0);
		}
		if (signinInstagram.getProgress() > 0) {
			signinInstagram.setProgress(0);
		}
	}

	public void displayError(String error) {
		Toast toast = Toast.makeText(this, error, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show();
		resetProcessButtons();
	}

	@Override
	public void onBackPressed() {
		// Back launches the device home screen instead of finishing this activity.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
