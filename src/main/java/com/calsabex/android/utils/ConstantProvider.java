/*
 * Groups two enums: the provider names sent to the login screen, and each screen's action bar
 * colour as a resource id. Callers turn that id into a colour with getResources().getColor.
 */
package com.calsabex.android.utils;

import com.calsabex.android.R;

/**
 * Constants shared by the screens.
 */
public class ConstantProvider {
	
	/**
	 * The media providers; value is the lower-case name the API sends in api_name.
	 */
	public enum Providers {
		INSTAGRAM("instagram"),
		TWITTER("twitter"),
		CALSABEX("calsabex");
		
		/**
		 * Sent as the "provider" extra when a provider login is started.
		 */
		public String value;
		
		Providers(String value) {
			this.value = value;
		}
	}
	
	/**
	 * The action bar colour resource of each screen.
	 */
	public enum ScreensColors {
		SIGNIN(R.color.signin_color),
		SIGNIN_PROVIDER(R.color.signin_provider_color),
		HOME(R.color.home_color),
		SEARCH(R.color.search_color),
		FEEDBACK(R.color.feedback_color);
		
		public int color;
		
		ScreensColors(int color) {
			this.color = color;
		}
	}
}
