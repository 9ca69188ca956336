/*
 * Opens the feedback screen from the drawer and checks each outcome of the send button. Blank text
 * is refused with a field error and no request. Sent text gets a thank-you toast, is cleared and
 * reaches the server. With the server unreachable, the network error toast shows and the text
 * stays.
 */
package com.calsabex.android.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.calsabex.android.AppTest;
import com.calsabex.android.R;
import com.calsabex.android.views.DrawerActivity.DrawerItems;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FeedbackFragmentTest extends AppTest {

	@Rule
	public ServerLog log = new ServerLog();

	@Test
	public void emptyTextIsRefusedAndSentTextIsThankedAndCleared() throws Exception {
		DrawerActivity drawer = feedback("feedback");
		EditText text = (EditText) drawer.findViewById(R.id.feedback_content);

		// Whitespace only must count as empty.
		text.setText("   ");
		drawer.findViewById(R.id.feedback_button).performClick();
		assertEquals(app.getString(R.string.error_field_required), text.getError().toString());
		// Waits 300 ms so that any request sent anyway would show in the log.
		idleFor(300);
		assertTrue(log.requests("/feedback/set").isEmpty());

		text.setText("The map is great");
		drawer.findViewById(R.id.feedback_button).performClick();
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.success_feedback_send), ShadowToast.getTextOfLatestToast());
		assertEquals("", text.getText().toString());
		assertTrue(server.feedbackMessages().contains("The map is great"));
	}

	@Test
	public void aFailedSendShowsTheFailureToastAndKeepsTheText() throws Exception {
		DrawerActivity drawer = feedback("unsent");
		EditText text = (EditText) drawer.findViewById(R.id.feedback_content);
		serverDown();
		try {
			text.setText("Lost message");
			drawer.findViewById(R.id.feedback_button).performClick();
			idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		} finally {
			serverBack();
		}
		assertEquals(app.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
		assertEquals("Lost message", text.getText().toString());
	}

	private DrawerActivity feedback(String username) throws Exception {
		DrawerActivity drawer = openDrawer(username);
		select(drawer, DrawerItems.FEEDBACK.position);
		return drawer;
	}
}
