/*
 * Asks for the action bar window feature, which Android accepts only before the content view is
 * set.
 */
package com.zenriza.turnierplan6;

import android.app.Activity;
import android.view.Window;

/**
 * Common window setup, called first in onCreate before setContentView.
 */
public class ActivityHelper {

	public static void initialize(Activity activity) {
		activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
	}
}
