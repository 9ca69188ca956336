/*
 * A JUnit rule that copies everything printed to System.out during a test. before() keeps the real
 * stream and installs an autoflushing PrintStream whose write passes each byte on and appends it
 * to a buffer, and after() puts the real stream back. requests() then picks out the lines marked
 * "[ApiServer] ".
 */
package com.calsabex.android.views;

import org.junit.rules.ExternalResource;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The request lines the API server stand-in prints to System.out while a test runs, still
 * printed as before.
 */
class ServerLog extends ExternalResource {

	/**
	 * StringBuffer's appends are synchronized. Each byte becomes one char, so non-ASCII text shows
	 * up as one char per byte.
	 */
	private final StringBuffer mText = new StringBuffer();
	private PrintStream mOut;

	@Override
	protected void before() {
		mOut = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				mOut.write(b);
				mText.append((char) b);
			}
		}, true));
	}

	@Override
	protected void after() {
		// Restoring the saved stream ends the copying; the buffer is dropped with the rule
		// instance.
		System.setOut(mOut);
	}

	/** The requests to the path so far, e.g. "GET /v2/status?appId=...". */
	List<String> requests(String path) {
		List<String> found = new ArrayList<String>();
		// A line matches when it holds the marker and " " + path anywhere. Everything up to and
		// including the marker is cut off, and trim removes a trailing "\r". For example, "…
		// [ApiServer] POST /v2/signin" becomes "POST /v2/signin". A shorter path also matches any
		// longer path that begins with it.
		for (String line : mText.toString().split("\n")) {
			int start = line.indexOf("[ApiServer] ");
			if (start >= 0 && line.contains(" " + path)) {
				found.add(line.substring(start + "[ApiServer] ".length()).trim());
			}
		}
		return found;
	}
}
