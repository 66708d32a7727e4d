/*
 * Stand-in for the analytics SDK, which no registry here serves. The app reports when a screen
 * resumes and pauses; this stand-in records nothing and sends nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
