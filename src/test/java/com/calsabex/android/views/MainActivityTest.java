/*
 * Checks the start screen's two launch branches. Without a network it shows a no-connection dialog
 * whose OK button finishes the app. With a stored app id it finishes at once and starts the
 * drawer, which holds its "home" fragment.
 */
package com.calsabex.android.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.calsabex.android.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppTest {

	@Test
	public void withoutNetworkADialogSaysSoAndOkClosesTheApp() throws Exception {
		// The network is set before launch because the check runs when the screen starts.
		setNetwork(-1);
		MainActivity main = launch();

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(com.calsabex.android.R.string.dialog_message_no_connexion),
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Finishing after the click may be posted, so the test idles until it happens.
		idleUntil(main::isFinishing);
		assertTrue(main.isFinishing());
	}

	@Test
	public void aStoredAppIdSkipsTheSignInScreenAndOpensTheDrawer() throws Exception {
		signedIn("stay");
		MainActivity main = launch();

		assertTrue(main.isFinishing());
		// startNext gives the drawer that the finishing start screen launched.
		DrawerActivity drawer = startNext();
		assertTrue(drawer.getSupportFragmentManager().findFragmentByTag("home") != null);
	}
}
