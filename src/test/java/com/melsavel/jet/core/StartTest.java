/*
 * Builds a JetNativeActivity and checks that creating it registers it with JetNativeActivity and
 * ContextHolder, with the application context, and keeps the screen on when the manifest does not
 * allow screen off.
 */
package com.melsavel.jet.core;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void hostStartsTheActivity() {
		JetNativeActivity activity = Robolectric.buildActivity(JetNativeActivity.class).setup().get();

		assertSame(activity, JetNativeActivity.getInstance());
		assertSame(activity, ContextHolder.getInstance().GetContext());
		assertSame(activity.getApplicationContext(), ContextHolder.getInstance().GetApplicationContext());
		// FLAG_KEEP_SCREEN_ON is the default; JetNativeActivityTest shows AllowScreenOff clearing
		// it.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}
}
