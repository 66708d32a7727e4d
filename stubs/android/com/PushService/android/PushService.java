/*
 * Stand-in for the push service SDK, which no registry here serves. The app only starts it; this
 * stand-in connects nowhere and delivers no messages.
 */
package com.PushService.android;

import android.content.Context;

public class PushService {
	public static void onStart(Context context) {
	}
}
